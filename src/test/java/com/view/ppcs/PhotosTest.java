/*
 * Tests the Photos tab against real local files: setUp writes a JPEG snapshot of A and a recording
 * of B made by the standin camera, adds a database row for each through
 * LuLocalFileSQLiteOpenHelper, then opens the tab. Tests find a file's position from the order
 * queryAll returns and use it as the pager position, which the thumbnail test checks lines up.
 * Pager pages are reached through their Integer tags, and the long-press menu dialog on a page
 * drives delete, share and save to gallery. isBackgroundRunKept is called after setUp and again in
 * tearDown, so each test runs between two such checks.
 */
package com.view.ppcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuLocalFileModel;
import com.view.ppcs.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.util.FileUtil;
import com.view.ppcs.widget.gallery.PhotoViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import standin.Camera;

/** The Photos tab over the local snapshots, recordings and downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeededApplication.class)
public class PhotosTest {
    /**
     * The first two saved cameras; the third has no files, which the album test relies on.
     */
    private static final String A = SeededApplication.SAVED[0], B = SeededApplication.SAVED[1];
    private MainActivity main;
    /**
     * Absolute paths of the two files setUp writes.
     */
    private String photo, video;

    @Before
    public void setUp() throws Exception {
        main = AppHarness.startMain().get();
        // a snapshot of A, stored as live view stores one
        photo = FileUtil.getPhotoPath(main) + A + "-20261212080000000.jpg";
        // A 64 by 48 red bitmap compressed to JPEG at quality 90 gives a real, decodable image on
        // disk.
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The last argument is built from the written file's size and name, so it is read only
        // after the stream has closed.
        LuLocalFileSQLiteOpenHelper.getInstance(main).insertModel(new LuLocalFileModel(main, photo, A, 0,
                "0_" + new File(photo).length() + "_" + new File(photo).getName()));
        // a recording of B downloaded from its SD card
        video = FileUtil.getVideoPath(main) + B + "-20261212_090000.mp4";
        Camera camera = Camera.switchOn(AppHarness.p2pId(B), "123456", false);
        // The bytes come from a recording the standin camera makes, so the file is what a download
        // from its SD card would hold.
        Files.write(new File(video).toPath(), camera.record("20261212_090000.mp4", 2, 1765530000L).bytes());
        // Sets the video's modification time 60000 ms before the photo's, so the two files never
        // share a time.
        new File(video).setLastModified(new File(photo).lastModified() - 60000);
        LuLocalFileSQLiteOpenHelper.getInstance(main).insertModel(new LuLocalFileModel(main, video, B, 1, "1_video"));

        ((RadioGroup) main.findViewById(R.id.main_tab_bar)).check(R.id.tab_photos);
        shadowOf(Looper.getMainLooper()).idle();
        AppHarness.isBackgroundRunKept();
    }

    @After
    public void tearDown() {
        AppHarness.isBackgroundRunKept();
        AppHarness.reset();
    }

    private PhotoViewPager pager() {
        return (PhotoViewPager) main.findViewById(R.id.view_pager_photo);
    }

    private View page(int position) {
        ViewGroup pager = pager();
        // Only pages the pager has laid out are children, so a position far from the current item
        // raises the AssertionError instead of being found.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Integer.valueOf(position).equals(pager.getChildAt(i).getTag())) return pager.getChildAt(i);
        }
        throw new AssertionError("no page " + position);
    }

    private int indexOf(String path) {
        // Returns the file's index in the order queryAll(null) lists the rows, or -1 when its row
        // is gone.
        List<LuLocalFileModel> files = LuLocalFileSQLiteOpenHelper.getInstance(main).queryAll(null);
        for (int i = 0; i < files.size(); i++) if (files.get(i).filePath.equals(path)) return i;
        return -1;
    }

    private String fileName() {
        return ((TextView) main.findViewById(R.id.filename_tv)).getText().toString();
    }

    private Dialog menuOn(int position) {
        // Jumps without animation and idles the main looper, so the page at that position exists
        // before it is long-pressed.
        pager().setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        page(position).performLongClick();
        // The long press opens the file's menu dialog, which is then the latest dialog.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theAlbumListsEachCamerasFilesWithPagerAndThumbnailsInStep() {
        assertEquals(2, pager().getAdapter().getCount());
        RecyclerView thumbnails = (RecyclerView) main.findViewById(R.id.rey_view);
        assertEquals(2, thumbnails.getAdapter().getItemCount());
        int v = indexOf(video);
        // Tapping the video's thumbnail must move the pager to the same index and show that file's
        // name.
        thumbnails.findViewHolderForAdapterPosition(v).itemView.findViewById(R.id.photo_img).performClick();
        assertEquals(v, pager().getCurrentItem());
        assertEquals(B + "-20261212_090000.mp4", fileName());

        // Picking A narrows both the pager and the name to A's single photo.
        AppHarness.pickDevice(main, A);
        assertEquals(1, pager().getAdapter().getCount());
        assertEquals(A + "-20261212080000000.jpg", fileName());

        // The third saved camera has no files, so the pager is empty and the name row reads "No
        // files".
        AppHarness.pickDevice(main, SeededApplication.SAVED[2]);
        assertEquals(0, pager().getAdapter().getCount());
        assertEquals("No files", fileName());
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() {
        int p = indexOf(photo);
        // The delete must remove the file from disk and its database row, leaving one page.
        menuOn(p).findViewById(R.id.delete_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager().getAdapter().getCount());
        assertFalse(new File(photo).exists());
        assertEquals(-1, indexOf(photo));
    }

    @Test
    public void shareOffersTheFileToASendChooser() throws Exception {
        menuOn(indexOf(photo)).findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The stream's content, read back through AppHarness.contentOf, must equal the photo's
        // bytes.
        assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), AppHarness.contentOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void saveToGalleryCopiesIntoDcimCameraAndTellsTheMediaScanner() throws Exception {
        // The target folder exists before the tap, so the test checks only the copy and its report
        // to the media scanner.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").mkdirs();
        menuOn(indexOf(photo)).findViewById(R.id.album_btn).performClick();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + new File(photo).getName());
        assertTrue(copy.exists());
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(photo).toPath()), Files.readAllBytes(copy.toPath())));
        // The media scanner shadow records each path it was asked to scan; the copy's path must be
        // among them.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.getPath()));
    }

    @Test
    public void tappingAVideoPageHandsItToAVideoPlayer() throws Exception {
        int v = indexOf(video);
        pager().setCurrentItem(v, false);
        shadowOf(Looper.getMainLooper()).idle();
        page(v).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        while (play != null && play.getComponent() != null) play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // The played data must resolve to the same bytes as the recording on disk.
        assertArrayEquals(Files.readAllBytes(new File(video).toPath()), AppHarness.contentOf(play.getData()));
    }
}
