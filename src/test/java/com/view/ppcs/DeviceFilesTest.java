/*
 * Robolectric tests of the main screen's SD-card files tab against a camera holding recordings.
 * openTab switches the first seeded camera on with a given number of recordings and starts the
 * main screen. It then waits for the camera to come online, selects the files tab and waits for
 * the first page. The tests act through a row's menu dialog (menuOf), the edit bar and the refresh
 * layout's listeners. Results are checked in both the list rows and the camera's sdCard. Downloads
 * are checked in the local-file database and on disk, and device playback through the camera's
 * playback flags and the play screen. tearDown's reset keeps tests apart.
 */
package com.view.ppcs;

import static com.view.ppcs.AppHarness.online;
import static com.view.ppcs.AppHarness.p2pId;
import static com.view.ppcs.AppHarness.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.view.ppcs.DataCenter.LuLocalFileModel;
import com.view.ppcs.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.view.ppcs.activity.LuDeviceFilePlayActivity;
import com.view.ppcs.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.Camera;

/** The SD-card files tab: list, delete, download, play on the device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeededApplication.class)
public class DeviceFilesTest {
    /**
     * The first two seeded IDs, so both appear in the device picker without being added.
     */
    private static final String A = SeededApplication.SAVED[0], B = SeededApplication.SAVED[1];
    /**
     * Set by openTab to the camera serving A, so tests can compare its sdCard and playback state
     * with the screen.
     */
    private Camera camera;
    private MainActivity main;
    /**
     * Kept so a test can pause and resume the main screen as if returning to it.
     */
    private ActivityController<MainActivity> mainController;

    @After
    public void tearDown() {
        AppHarness.reset();
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.listview);
    }

    /**
     * Builds a fresh row view from the adapter instead of reading a visible child, so any index
     * can be read.
     */
    private String nameAt(int i) {
        return ((TextView) list().getAdapter().getView(i, null, list()).findViewById(R.id.filename_textview)).getText().toString();
    }

    /** The first camera is on with the given recordings; the Files tab opens. */
    private void openTab(int recordings) {
        openTab(recordings, 2);
    }

    /**
     * The %02d index gives 00, 01, 02 and so on, so names sort in recording order. Each recording
     * time is 3600 seconds after the one before, and each recording has the given length in
     * seconds.
     */
    private void openTab(int recordings, int seconds) {
        camera = Camera.switchOn(p2pId(A), "123456", false);
        for (int i = 0; i < recordings; i++) camera.record(String.format("20261212_%02d0000.mp4", i), seconds, 1765526400L + i * 3600);
        mainController = AppHarness.startMain();
        main = mainController.get();
        waitUntil("online", 10000, () -> online(A));
        ((RadioGroup) main.findViewById(R.id.main_tab_bar)).check(R.id.tab_files);
        // A page holds at most 30 rows: 35 recordings show 30 at first, while 4 recordings show
        // all 4.
        waitUntil("the first page", 10000, () -> list().getAdapter().getCount() == Math.min(recordings, 30));
    }

    /**
     * Tapping a row opens its menu dialog. The latest dialog is returned, so call this right after
     * the tap.
     */
    private Dialog menuOf(int i) {
        list().performItemClick(null, i, 0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theCamerasRecordingsListAPageAtATimeAndThePickerSwitchesCamera() {
        Camera b = Camera.switchOn(p2pId(B), "123456", false);
        b.record("20261211_230000.mp4", 2, 1765494000L);
        openTab(35);
        assertEquals("20261212_000000.mp4", nameAt(0));
        SmartRefreshLayout refresh = (SmartRefreshLayout) main.findViewById(R.id.refreshLayout);
        // Calls the load-more listener read from SmartRefreshLayout's private field, as a finished
        // pull-up would. It loads the remaining 5 rows (35 minus 30).
        AppHarness.<OnLoadMoreListener>listener(refresh, SmartRefreshLayout.class, "mLoadMoreListener").onLoadMore(refresh);
        waitUntil("the second page", 10000, () -> list().getAdapter().getCount() == 35);

        waitUntil("B online", 10000, () -> online(B));
        // B must be online first. Picking it reloads the list with B's single recording and shows
        // B's ID in the title field.
        AppHarness.pickDevice(main, B);
        waitUntil("B's recordings", 10000, () -> list().getAdapter().getCount() == 1);
        assertEquals("20261211_230000.mp4", nameAt(0));
        assertTrue(((TextView) main.findViewById(R.id.filename_tv)).getText().toString().contains(B));

        b.switchOff();
        // attemptEnded waits for a finished connect attempt, not just a state change, before the
        // refresh is tried.
        waitUntil("B offline", 10000, () -> AppHarness.attemptEnded(B) && !online(B));
        SmartRefreshLayout layout = (SmartRefreshLayout) main.findViewById(R.id.refreshLayout);
        // A pull-to-refresh while the picked camera is offline must show the Offline toast.
        AppHarness.<com.scwang.smart.refresh.layout.listener.OnRefreshListener>listener(layout, SmartRefreshLayout.class, "mRefreshListener").onRefresh(layout);
        assertEquals("Offline", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingOneFromTheMenuAndSeveralInEditModeRemovesThemFromTheCamera() {
        openTab(4);
        // Deleting from the row menu asks for confirmation, and the positive button confirms it.
        menuOf(0).findViewById(R.id.delete_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted before waiting on the list.
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil("deleted", 10000, () -> list().getAdapter().getCount() == 3);
        assertEquals(3, camera.sdCard.size());

        // left_tv enters edit mode, where taps select rows. After the first delete the rows are
        // recordings 01, 02 and 03. Selecting rows 0 and 2 picks 01 and 03, and right_tv deletes
        // them, leaving recording 02.
        main.findViewById(R.id.left_tv).performClick();
        list().performItemClick(null, 0, 0);
        list().performItemClick(null, 2, 0);
        main.findViewById(R.id.right_tv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil("two deleted", 10000, () -> list().getAdapter().getCount() == 1);
        assertEquals(1, camera.sdCard.size());
        assertEquals("20261212_020000.mp4", camera.sdCard.get(0).name);
        assertEquals("20261212_020000.mp4", nameAt(0));
    }

    private List<LuLocalFileModel> downloaded() {
        // Local-file records for camera A with type 1, where these tests expect finished mp4
        // downloads.
        return LuLocalFileSQLiteOpenHelper.getInstance(main).queryAll(A, 1);
    }

    private String stateOf(int i) {
        // The size field also carries the download state, so it is checked by its ending.
        return ((TextView) list().getAdapter().getView(i, null, list()).findViewById(R.id.filesize_textview)).getText().toString();
    }

    @Test
    public void downloadsQueueOneAfterTheOtherCanBeCancelledAndLandInTheVideoFolder() throws Exception {
        // Sixty-second recordings make each transfer long enough to see progress and the waiting
        // state.
        openTab(3, 60);
        menuOf(0).findViewById(R.id.download_btn).performClick();
        menuOf(1).findViewById(R.id.download_btn).performClick();
        menuOf(2).findViewById(R.id.download_btn).performClick();
        // Downloads run one at a time, so the second waits while the first runs.
        assertTrue(stateOf(1).endsWith("Waiting"));
        Dialog third = menuOf(2);
        assertEquals("Cancel download", ((TextView) third.findViewById(R.id.download_btn)).getText().toString());
        // The third row's menu now offers cancel instead of download. Pressing it drops that item,
        // so only two files should arrive.
        third.findViewById(R.id.download_btn).performClick();
        // Progress strictly between 0 and 100 shows the first download in mid-transfer while the
        // second is still waiting.
        waitUntil("the first one's progress", 5000, () -> {
            ProgressBar bar = (ProgressBar) list().getChildAt(0).findViewById(R.id.progressbar);
            return bar.getVisibility() == View.VISIBLE && bar.getProgress() > 0 && bar.getProgress() < 100;
        });
        assertTrue(stateOf(1).endsWith("Waiting"));
        waitUntil("two downloaded", 20000, () -> downloaded().size() == 2);
        // Half a second more shows the cancelled third did not arrive late.
        AppHarness.pause(500);
        assertEquals(2, downloaded().size());
        assertTrue(stateOf(0).endsWith("Downloaded") && stateOf(1).endsWith("Downloaded"));
        assertTrue(stateOf(2).endsWith("Not downloaded"));
        // Stored in the Video folder under the app's external files directory, named as camera ID,
        // dash, file name. It must be byte for byte the camera's file.
        File file = new File(main.getExternalFilesDir(null), "Video/" + A + "-20261212_000000.mp4");
        assertArrayEquals(camera.sdCard.get(0).bytes(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void playingOnTheDeviceDrawsFramesPausesResumesSeeksAndEnds() {
        openTab(1, 20);
        menuOf(0).findViewById(R.id.play_btn).performClick();
        // Built from the intent the tab started, so it receives the same extras the tab passed.
        ActivityController<LuDeviceFilePlayActivity> screen = Robolectric.buildActivity(LuDeviceFilePlayActivity.class,
                AppHarness.nextStarted(main, LuDeviceFilePlayActivity.class)).setup();
        LuDeviceFilePlayActivity play = screen.get();
        View spinner = play.findViewById(R.id.loading_view);
        // The loading view hides once frames are drawn.
        waitUntil("frames shown", 10000, () -> spinner.getVisibility() != View.VISIBLE);
        // Pausing and resuming the screen must resume playback without starting it again, so
        // playbackStarts stays 1.
        screen.pause().resume();
        waitUntil("resumed where it was", 5000, () -> !camera.playbackPaused());
        assertEquals(1, camera.playbackStarts);
        play.findViewById(R.id.play_btn).performClick();
        waitUntil("paused", 5000, () -> camera.playbackPaused());
        play.findViewById(R.id.play_btn).performClick();
        waitUntil("resumed", 5000, () -> !camera.playbackPaused());
        SeekBar bar = (SeekBar) play.findViewById(R.id.seekbar);
        // The bar's maximum is the length in milliseconds: 20 seconds gives 20000.
        waitUntil("the length shown", 5000, () -> bar.getMax() == 20000);
        // Seeks to 19000 ms, one second before the end, and calls the stop-tracking callback as a
        // finished drag would. The end dialog should follow.
        bar.setProgress(19000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitUntil("the end", 10000, () -> "Playback finished".equals(AppHarness.messageOf(ShadowDialog.getLatestDialog())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the end dialog must finish the play screen.
        assertTrue(play.isFinishing());
    }

    @Test
    public void afterPlayingAndComingBackDownloadsStillArriveAndTheFilePlaysLocally() {
        openTab(1);
        menuOf(0).findViewById(R.id.play_btn).performClick();
        ActivityController<LuDeviceFilePlayActivity> play = Robolectric.buildActivity(LuDeviceFilePlayActivity.class,
                AppHarness.nextStarted(main, LuDeviceFilePlayActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Going back, tearing the play screen down and resuming the main screen act out a return
        // from playback before downloading.
        play.get().onBackPressed();
        play.pause().stop().destroy();
        mainController.pause().resume();

        menuOf(0).findViewById(R.id.download_btn).performClick();
        waitUntil("downloaded", 20000, () -> downloaded().size() == 1);
        // Once downloaded, play opens the local copy in another app through an ACTION_VIEW content
        // URI. The URI's bytes must equal the camera's file.
        menuOf(0).findViewById(R.id.play_btn).performClick();
        Intent local = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, local.getAction());
        assertEquals("video/*", local.getType());
        assertArrayEquals(camera.sdCard.get(0).bytes(), AppHarness.contentOf(local.getData()));
    }

}
