/*
 * Tests SettingsActivity and the screens it opens against a standin Camera. openSettings switches
 * the camera on, starts the main activity, waits for A to be online, long-presses the first row of
 * the Devices list and taps settings in the menu dialog. click and change call a preference's
 * listeners directly, and change applies the new value only when the listener accepts it, as the
 * framework does. confirm and setTime press the positive button of the latest dialog with the main
 * looper idled so the dialog's posted work runs. Tests check both what the screens show and what
 * the standin camera recorded: version, password, alarm and LED JSON, SD card and Wi-Fi.
 */
package com.view.ppcs;

import static com.view.ppcs.AppHarness.online;
import static com.view.ppcs.AppHarness.p2pId;
import static com.view.ppcs.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuDeviceStateCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.activity.settings.AccPwdActivity;
import com.view.ppcs.activity.settings.AlarmActivity;
import com.view.ppcs.activity.settings.IrActivity;
import com.view.ppcs.activity.settings.SettingsActivity;
import com.view.ppcs.activity.settings.TfActivity;
import com.view.ppcs.activity.settings.WifiActivity;
import com.view.ppcs.util.LuDefaultSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.Camera;

/** The camera's settings, opened from the Devices tab's long-press menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeededApplication.class)
public class SettingsTest {
    /**
     * The first saved camera, shown as row 0 of the Devices list, which openSettings long-presses.
     */
    private static final String A = SeededApplication.SAVED[0];
    /**
     * Set by openSettings; tests that build screens directly leave them null.
     */
    private Camera camera;
    private MainActivity main;
    private SettingsActivity settings;

    @After
    public void tearDown() {
        // isBackgroundRunKept is checked after every test, before the harness is reset.
        AppHarness.isBackgroundRunKept();
        AppHarness.reset();
    }

    private void openSettings() {
        // The password matches the one stored for every saved camera.
        camera = Camera.switchOn(p2pId(A), "123456", false);
        main = AppHarness.startMain().get();
        waitUntil("online", 10000, () -> online(A));
        ListView list = (ListView) main.findViewById(R.id.device_lv);
        // The long-click listener is called directly with position 0 and no row view, standing in
        // for the long press.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.settings_btn).performClick();
        settings = AppHarness.next(main, SettingsActivity.class);
    }

    private static void click(PreferenceActivity screen, String key) {
        Preference p = screen.findPreference(key);
        // Fails with a NullPointerException when the preference has no click listener set.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    /** What the framework does when the user changes a preference. */
    private static void change(PreferenceActivity screen, String key, Object value) {
        Preference p = screen.findPreference(key);
        // A listener that returns false leaves the preference's value untouched, as with the
        // rejected interval below; only these three types are updated.
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
            if (p instanceof CheckBoxPreference) ((CheckBoxPreference) p).setChecked((Boolean) value);
            if (p instanceof ListPreference) ((ListPreference) p).setValue((String) value);
            if (p instanceof EditTextPreference) ((EditTextPreference) p).setText((String) value);
        }
    }

    private static void confirm() {
        // The first idle lets the dialog be shown before its button is pressed; the second runs
        // whatever the press posted.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker must be the latest dialog; updateTime sets the time the positive button then
        // reports.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHubShowsTheIdAndFirmwareVersionAndTheQrCode() {
        openSettings();
        // The version summary fills in only after the camera replies, so it is awaited, then
        // compared with the standin's ver.
        waitUntil("the version", 5000, () -> camera.ver.equals(settings.findPreference("ver_preference").getSummary()));
        assertEquals(A, settings.findPreference("device_id_preference").getSummary());
        click(settings, "device_id_preference");
        // Clicking the id row opens a QR dialog that repeats the id.
        Dialog qr = ShadowDialog.getLatestDialog();
        assertEquals(A, ((TextView) qr.findViewById(R.id.id_tv)).getText().toString());
    }

    @Test
    public void rebootAndResetReportTheirOwnResultsAndMarkTheCameraOffline() {
        openSettings();
        click(settings, "device_reboot_preference");
        // The first confirm accepts the reboot; the result arrives as a new AlertDialog whose
        // message is awaited.
        confirm();
        waitUntil("the reboot reported", 5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Device is rebooting".equals(AppHarness.messageOf(ShadowDialog.getLatestDialog())));
        assertEquals(1, camera.reboots);
        // Dismissing the result finishes the settings screen and leaves A's state at 0.
        confirm();
        assertTrue(settings.isFinishing());
        assertEquals(0, LuDeviceStateCenter.getInstance().stateForDevID(A));

        // The standin drops off for its reboot and comes back before the app is asked to
        // reconnect.
        waitUntil("the camera rebooting", 5000, () -> !camera.online);
        waitUntil("the camera back", 5000, () -> camera.online);
        // A one-element array so the lambda can update the time of the last tap.
        long[] tapped = {0};
        waitUntil("online again", 15000, () -> {
            // as a user taps the offline camera until it answers
            if (LuDeviceStateCenter.getInstance().stateForDevID(A) == 0 && System.currentTimeMillis() - tapped[0] > 1000) {
                tapped[0] = System.currentTimeMillis();
                LuPPCSDataCenter.getInstance().reconnectDevice(A);
            }
            return online(A) && camera.sessionCount() == 1;
        });
        // Brightness is moved off the value the reset restores, so the reset's effect is visible
        // as 50.
        camera.brightness = 90;
        camera.password = "123456";
        SettingsActivity again = reopen();
        waitUntil("the version again", 5000, () -> camera.ver.equals(again.findPreference("ver_preference").getSummary()));
        click(again, "device_restore_preference");
        confirm();
        waitUntil("the reset reported", 10000,
                () -> "Device restored to factory settings".equals(AppHarness.messageOf(ShadowDialog.getLatestDialog())));
        assertEquals(50, camera.brightness);
    }

    /**
     * Same path as openSettings, without switching a new camera on.
     */
    private SettingsActivity reopen() {
        ListView list = (ListView) main.findViewById(R.id.device_lv);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.settings_btn).performClick();
        return AppHarness.next(main, SettingsActivity.class);
    }


    @Test
    public void deleteRemovesTheCamera() {
        openSettings();
        click(settings, "device_delete_preference");
        confirm();
        assertTrue(settings.isFinishing());
        assertNull(LuPPCSDataCenter.getInstance().camModelForDevID(A));
        // The saved list keeps two of the three seeded cameras.
        assertEquals(2, LuDefaultSetting.getDeviceInfo(main).size());
    }

    @Test
    public void thePasswordChangesOnTheCameraAndTheAppReconnectsWithIt() {
        openSettings();
        click(settings, "accpwd_preference");
        AccPwdActivity pwd = AppHarness.next(settings, AccPwdActivity.class);
        ((EditText) pwd.findViewById(R.id.pwd_old_et)).setText("wrong1");
        pwd.findViewById(R.id.ok_btn).performClick();
        assertEquals("Old password is incorrect", ShadowToast.getTextOfLatestToast());
        ((EditText) pwd.findViewById(R.id.pwd_old_et)).setText("123456");
        ((EditText) pwd.findViewById(R.id.pwd_new_et)).setText("secret77");
        ((EditText) pwd.findViewById(R.id.pwd_confirm_et)).setText("secret78");
        pwd.findViewById(R.id.ok_btn).performClick();
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
        ((EditText) pwd.findViewById(R.id.pwd_confirm_et)).setText("secret77");
        // Only matching entries change the password on the camera and in the saved camera models.
        pwd.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertEquals("secret77", camera.password);
        assertEquals("secret77", LuDefaultSetting.getDeviceInfo(main).get(0).camPwd);
        // The login count before the reconnect, so the wait needs a new login made with the new
        // password.
        int logins = camera.logins;
        LuPPCSDataCenter.getInstance().reconnectDevice(A);
        waitUntil("logged in with the new password", 10000, () -> camera.logins > logins && online(A));
    }

    @Test
    public void alarmSettingsShowTheCamerasAndEditsReachIt() {
        openSettings();
        click(settings, "alarm_preference");
        AlarmActivity alarm = AppHarness.next(settings, AlarmActivity.class);
        // The screen first shows the camera's own settings; the level summary and the interval of
        // 60 both come from the standin.
        waitUntil("the camera's settings", 5000, () -> "Medium".equals(alarm.findPreference("alarm_level_list_preference").getSummary()));
        assertEquals("60", alarm.findPreference("alarm_interval_checkbox_preference").getSummary());
        change(alarm, "alarm_level_list_preference", "3");
        change(alarm, "alarm_audio_checkbox_preference", true);
        change(alarm, "alarm_push_checkbox_preference", false);
        change(alarm, "alarm_osd_checkbox_preference", false);
        // 500 lies outside 30 to 240, so the listener refuses it and change leaves the value
        // unset; 120 is then accepted.
        change(alarm, "alarm_interval_checkbox_preference", "500");
        assertEquals("Interval must be 30 to 240 seconds", ShadowToast.getTextOfLatestToast());
        change(alarm, "alarm_interval_checkbox_preference", "120");
        change(alarm, "alarm_timer_checkbox_preference", true);
        click(alarm, "alarm_timer_start_preference");
        // 22:00 to 06:00 is refused on OK because the start is not earlier than the end; changing
        // the end to 23:30 lets the save go through.
        setTime(22, 0);
        click(alarm, "alarm_timer_end_preference");
        setTime(6, 0);
        click(alarm, "button_ok_preference");
        assertEquals("Start time must be earlier than end time", ShadowToast.getTextOfLatestToast());
        click(alarm, "alarm_timer_end_preference");
        setTime(23, 30);
        click(alarm, "button_ok_preference");
        waitUntil("saved", 5000, () -> "Operation succeeded".equals(ShadowToast.getTextOfLatestToast()));
        // Each field traces to an edit above: level "3" gives sensitivity 3, audio on gives 1,
        // push and OSD off give 0 and 0, interval 120, timer on gives time 1, then 22:00 and
        // 23:30.
        assertEquals("{3,1,0,0,120,1,22:00,23:30}", String.format("{%s,%s,%s,%s,%s,%s,%s,%s}",
                camera.alarm.opt("sensitivity"), camera.alarm.opt("audio"), camera.alarm.opt("putalarm"),
                camera.alarm.opt("osd"), camera.alarm.opt("goptime"), camera.alarm.opt("time"),
                camera.alarm.opt("starttime"), camera.alarm.opt("endtime")));
    }

    @Test
    public void irLedModeAndTimesAreShownAndChangedOnTheCamera() {
        openSettings();
        click(settings, "device_ir_preference");
        IrActivity ir = AppHarness.next(settings, IrActivity.class);
        // The start time row shows the camera's 19:00 once its reply arrives.
        waitUntil("the camera's times", 5000, () -> "19:00".equals(((TextView) ir.findViewById(R.id.start_time_tv)).getText().toString()));
        assertEquals("Start Time", ((TextView) ir.findViewById(R.id.start_time_title)).getText().toString());
        // Choosing timer mode and a 20:15 start then OK must store control 1 and that start time
        // on the camera.
        ir.findViewById(R.id.timer_rl).performClick();
        ir.findViewById(R.id.start_time_rl).performClick();
        setTime(20, 15);
        ir.findViewById(R.id.ok_btn).performClick();
        waitUntil("saved", 5000, () -> "Operation succeeded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, camera.led.optInt("control"));
        assertEquals("20:15", camera.led.optString("starttime"));

        // an offline camera's screen: no reply, so the rows and OK wait for one
        IrActivity offline = Robolectric.buildActivity(IrActivity.class,
                new Intent().putExtra("devid", SeededApplication.SAVED[1])).setup().get();
        offline.findViewById(R.id.manual_rl).performClick();
        offline.findViewById(R.id.start_time_rl).performClick();
        offline.findViewById(R.id.ok_btn).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingScreensLetGoOfTheirReceiversWhenDestroyed() {
        List<Class<? extends Activity>> screens = Arrays.asList(SettingsActivity.class, AlarmActivity.class, IrActivity.class, TfActivity.class);
        for (Class<? extends Activity> screen : screens) {
            // Each screen is created for A and destroyed at once; afterwards none of the four may
            // hold a registered receiver.
            Robolectric.buildActivity(screen, new Intent().putExtra("devid", A)).setup().destroy();
        }
        AppHarness.assertNoReceiverOf(screens);
    }

    @Test
    public void sdCardShowsCapacityChangesOptionsAndFormats() {
        openSettings();
        // Puts a recording on the standin's SD card, so the format has something to clear.
        camera.record("20261212_080000.mp4", 2, 1765526400L);
        click(settings, "tf_preference");
        TfActivity tf = AppHarness.next(settings, TfActivity.class);
        // Waits until the capacity summary includes 30436; the auto checkbox and the "3 min" cycle
        // also come from the camera.
        waitUntil("the capacity", 5000, () -> tf.findPreference("sd_total_preference").getSummary() != null
                && tf.findPreference("sd_total_preference").getSummary().toString().contains("30436"));
        assertTrue(((CheckBoxPreference) tf.findPreference("sd_auto_checkbox_preference")).isChecked());
        assertEquals("3 min", tf.findPreference("sd_cycle_list_preference").getSummary().toString());
        // Each accepted change is sent at once: openRes becomes 0 and videoCycle 600.
        change(tf, "sd_auto_checkbox_preference", false);
        change(tf, "sd_cycle_list_preference", "600");
        assertEquals(0, camera.tf.optInt("openRes"));
        assertEquals(600, camera.tf.optInt("videoCycle"));
        // Confirming the format empties the standin's SD card.
        click(tf, "sd_format_preference");
        confirm();
        waitUntil("formatted", 10000, () -> "Format succeeded".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(camera.sdCard.isEmpty());
    }

    @Test
    public void pickingANetworkMovesTheCameraToItAndTheAppReconnects() {
        openSettings();
        click(settings, "device_wifi_preference");
        WifiActivity wifi = AppHarness.next(settings, WifiActivity.class);
        ListView networks = (ListView) wifi.findViewById(R.id.wifi_lv);
        waitUntil("the camera's networks", 5000, () -> networks.getAdapter().getCount() == 3);
        assertEquals("HomeNet", ((TextView) wifi.findViewById(R.id.connected_tv)).getText().toString());
        int office = -1;
        // Finds "Office" by its text, so the test does not depend on the order the camera lists
        // its three networks in.
        for (int i = 0; i < 3; i++) {
            TextView ssid = (TextView) networks.getAdapter().getView(i, null, networks).findViewById(R.id.wifi_id_tv);
            if (ssid.getText().toString().equals("Office")) office = i;
        }
        networks.performItemClick(null, office, 0);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.password_et)).setText("officepass");
        input.findViewById(R.id.ok_btn).performClick();
        // Read after OK and before the success toast, so the final wait needs a login the move to
        // the new network caused.
        int logins = camera.logins;
        waitUntil("moved", 5000, () -> "Wi-Fi set successfully".equals(ShadowToast.getTextOfLatestToast()));
        AppHarness.isBackgroundRunKept();
        assertEquals("Office", camera.wifissid);
        // The Wi-Fi screen reports RESULT_OK to the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(wifi).getResultCode());
        waitUntil("reconnected", 10000, () -> camera.logins > logins && online(A));
    }
}
