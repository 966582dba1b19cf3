/*
 * Tests the More tab and AboutActivity under Robolectric: the version row and its push-token
 * re-upload, the About icon's long-press that switches log capture on, exports the log or switches
 * it off, and the log file name chosen at start. Each test selects an application class through
 * @Config, so the app's onCreate runs with the state it needs: PushTest's China start with its
 * message server, the seeded cameras, or log capture already on. tearDown resets the harness and
 * stops any message server PushTest.StartedInChina started.
 */
package com.view.ppcs;

import static com.view.ppcs.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.view.ppcs.activity.AboutActivity;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.util.LuDefaultSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The More tab and About. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    /** An earlier run switched log capture on. */
    public static class StartedWithLogCapture extends SeededApplication {
        @Override
        public void onCreate() {
            // Log capture is switched on before super.onCreate, so the app starts as it would
            // after an earlier run turned it on.
            LuDefaultSetting.setLogcatMode(this, true);
            super.onCreate();
        }
    }

    private MainActivity main;

    @After
    public void tearDown() {
        AppHarness.reset();
        // stopServer skips the stop when no server was started and still restores the property and
        // the time zone.
        PushTest.stopServer();
    }

    private void openTab() {
        main = AppHarness.startMain().get();
        ((RadioGroup) main.findViewById(R.id.main_tab_bar)).check(R.id.tab_more);
        // Runs the work the tab switch posted to the main looper, so the tab's views are filled in
        // before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(application = PushTest.StartedInChina.class)
    public void theVersionShowsAndATapUploadsThePushTokensAgainAtMostOnceInTenMinutes() {
        // The China start uploads the tokens once; waiting for that first upload keeps the count
        // at 1 before the tap.
        waitUntil("the start's upload", 10000, () -> PushTest.server.tokenUploads == 1);
        openTab();
        assertEquals("V2021022501", ((TextView) main.findViewById(R.id.app_ver_tv)).getText().toString());
        main.findViewById(R.id.ver_ll).performClick();
        waitUntil("uploaded again", 10000, () -> PushTest.server.tokenUploads == 2);
        // Besides uploading again, the tap toasts the same version text the row shows.
        assertEquals("V2021022501", ShadowToast.getTextOfLatestToast());
        // A second tap right after the first must not upload, so after the pause the count stays
        // at 2.
        main.findViewById(R.id.ver_ll).performClick();
        AppHarness.pause(500);
        assertEquals(2, PushTest.server.tokenUploads);
    }

    @Test
    @Config(application = SeededApplication.class)
    public void aLongPressOnTheAboutIconSwitchesLogCaptureOnThenExportsOrSwitchesItOff() {
        openTab();
        main.findViewById(R.id.about_ll).performClick();
        AboutActivity about = AppHarness.next(main, AboutActivity.class);
        // The first long press, with capture off, switches it on at once and tells the user to
        // reopen the app.
        about.findViewById(R.id.icon_imageview).performLongClick();
        assertTrue(LuDefaultSetting.getLogcatMode(about));
        assertEquals("Did open log, pls reopen APP", ShadowToast.getTextOfLatestToast());

        // Gives the export a fixed log path in the app's external Log directory, so the content
        // URI below can be compared exactly.
        AppApplication.g_logPath = new File(about.getExternalFilesDir("Log"), "appLog_20261212080000.txt").getPath();
        // With capture on, the long press opens a dialog; its positive button exports and its
        // negative button switches capture off.
        about.findViewById(R.id.icon_imageview).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The export starts a chooser that wraps an ACTION_SEND whose stream is the FileProvider
        // URI of the log file.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.view.ppcs.fileprovider/external/Log/appLog_20261212080000.txt", log.toString());

        about.findViewById(R.id.icon_imageview).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LuDefaultSetting.getLogcatMode(about));
    }

    @Test
    @Config(application = StartedWithLogCapture.class)
    public void withLogCaptureOnTheNextStartNamesATimestampedLogFile() {
        // Set during the StartedWithLogCapture start: a file in the external Log directory named
        // with a fourteen-digit timestamp.
        File log = new File(AppApplication.g_logPath);
        assertEquals(AppApplication.appContext.getExternalFilesDir("Log"), log.getParentFile());
        assertTrue(log.getName(), log.getName().matches("appLog_\\d{14}\\.txt"));
    }
}
