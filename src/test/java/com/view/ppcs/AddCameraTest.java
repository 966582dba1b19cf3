/*
 * Robolectric tests that drive the add-camera screens end to end against cameras brought up with
 * Camera.switchOn. What gets saved is checked through LuDefaultSetting and LuPPCSDataCenter, and
 * connection state through AppHarness.online. Each test first calls AppHarness.startMain, which
 * registers the state-change counter that attemptEnded reads. The add screens are then built
 * either from the intent the previous screen started or directly. waitUntil idles the main looper
 * repeatedly while background threads work, so the asserts after it see posted results. tearDown
 * resets devices, cameras and singletons, so each test starts with only the seeded devices.
 */
package com.view.ppcs;

import static com.view.ppcs.AppHarness.online;
import static com.view.ppcs.AppHarness.p2pId;
import static com.view.ppcs.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.activity.CaptureActivity;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.activity.add.LanActivity;
import com.view.ppcs.activity.add.ManualActivity;
import com.view.ppcs.activity.add.MenuActivity;
import com.view.ppcs.activity.settings.WifiActivity;
import com.view.ppcs.util.LuDefaultSetting;
import com.view.ppcs.util.UiUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;

import standin.Camera;

/** Adding a camera: the menu, manual entry, edit mode, QR scan, the LAN list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeededApplication.class)
public class AddCameraTest {
    /**
     * A twelve-character ID that the first test adds as new. The refusal test shows that a
     * five-character ID is rejected.
     */
    private static final String NEW = "B000777ZZPNX";

    @After
    public void tearDown() {
        // Runs after every test, passing or failing, so a camera or saved device left by one test
        // cannot skew the next test's duplicate, count or online checks.
        AppHarness.reset();
    }

    /**
     * Fills a field by view id. It throws ClassCastException if the id is not an EditText.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void manualAddFromThePlusButtonSavesTheCameraWhichComesOnline() {
        // The camera is on before the main screen starts. Its password matches the one typed
        // below, so the connection after saving can succeed.
        Camera.switchOn(p2pId(NEW), "pass1234", false);
        MainActivity main = AppHarness.startMain().get();
        // The top bar's right icon opens the add menu. next() fails unless MenuActivity is the
        // screen that was started.
        main.findViewById(R.id.right_image).performClick();
        MenuActivity menu = AppHarness.next(main, MenuActivity.class);
        menu.findViewById(R.id.add_online_btn).performClick();
        ManualActivity manual = AppHarness.next(menu, ManualActivity.class);
        type(manual, R.id.add_name_et, "Garden");
        type(manual, R.id.add_id_et, NEW);
        type(manual, R.id.add_password_et, "pass1234");
        manual.findViewById(R.id.ok_btn).performClick();
        // OK finishes the manual screen at once, while going online happens afterwards, hence the
        // wait.
        assertTrue(manual.isFinishing());
        waitUntil("the new camera online", 10000, () -> online(NEW));
        LuCameraModel saved = null;
        // Finds the camera by ID rather than by index. If it was not stored, saved stays null and
        // the next assert throws NullPointerException.
        for (LuCameraModel cam : LuDefaultSetting.getDeviceInfo(main)) if (cam.devId.equals(NEW)) saved = cam;
        assertEquals("Garden", saved.camAlias);
        assertEquals("pass1234", saved.camPwd);
    }

    @Test
    public void manualAddRefusesAnIdOfAnotherLengthAndOneAlreadySaved() {
        AppHarness.startMain();
        // Built directly rather than through the menu, since only the input checks are under test.
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
        // Three inputs in turn: a five-character ID, an empty field, and an ID already saved. Each
        // must give its own toast.
        type(manual, R.id.add_id_et, "B0007");
        manual.findViewById(R.id.ok_btn).performClick();
        assertEquals("Invalid ID", ShadowToast.getTextOfLatestToast());
        type(manual, R.id.add_id_et, "");
        manual.findViewById(R.id.ok_btn).performClick();
        assertEquals("Please enter the device ID", ShadowToast.getTextOfLatestToast());
        type(manual, R.id.add_id_et, SeededApplication.SAVED[0]);
        manual.findViewById(R.id.ok_btn).performClick();
        assertEquals("This device ID already exists", ShadowToast.getTextOfLatestToast());
        // Still the three seeded devices, so none of the refused IDs was added.
        assertEquals(3, LuDefaultSetting.getDeviceInfo(manual).size());
    }

    @Test
    public void editModeSavesTheNewNameAndPasswordAndReconnects() {
        String id = SeededApplication.SAVED[0];
        // The camera now expects a password different from the saved one, so the first connect
        // attempt fails.
        Camera.switchOn(p2pId(id), "changed9", false);
        MainActivity main = AppHarness.startMain().get();
        // Waits until the first attempt has gone through connecting and left it, so the edit does
        // not race the startup connect.
        waitUntil("wrong password", 10000, () -> AppHarness.attemptEnded(id));
        // The devid extra opens ManualActivity in edit mode, which the pre-filled ID field
        // confirms.
        Intent edit = new Intent(main, ManualActivity.class).putExtra("devid", id);
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, edit).setup().get();
        assertEquals(id, ((EditText) manual.findViewById(R.id.add_id_et)).getText().toString());
        type(manual, R.id.add_name_et, "Porch");
        type(manual, R.id.add_password_et, "changed9");
        manual.findViewById(R.id.ok_btn).performClick();
        waitUntil("online with the new password", 10000, () -> online(id));
        // Index 0 is the edited camera, so editing updates that entry in place instead of
        // appending a new one.
        LuCameraModel saved = LuDefaultSetting.getDeviceInfo(main).get(0);
        assertEquals("Porch", saved.camAlias);
        assertEquals("changed9", saved.camPwd);
    }

    @Test
    public void scanningTheQrCodeOfAnIdFillsTheIdField() {
        AppHarness.startMain();
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
        manual.findViewById(R.id.scan_btn).performClick();
        // The scan button starts CaptureActivity. That screen is only created here, and frames are
        // fed to it by hand.
        Intent scan = shadowOf(manual).getNextStartedActivity();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).create().get();

        // Renders NEW as a 480 by 480 black-and-white QR bitmap through UiUtil.createQrcode.
        Bitmap qr = UiUtil.createQrcode(NEW);
        int w = qr.getWidth(), h = qr.getHeight();
        // NV21 is a full-size luminance plane followed by a half-size interleaved chroma plane.
        // For 480 by 480 that is 230400 Y bytes plus 115200 UV bytes, 345600 in all. Filling with
        // 128 leaves the chroma neutral. The loop then writes each pixel's red channel as its
        // luminance: 0 for black, 255 for white.
        byte[] nv21 = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) nv21[y * w + x] = (byte) Color.red(qr.getPixel(x, y));
        }
        // Decoding must finish the capture screen with RESULT_OK. Its result intent is then passed
        // to ManualActivity by calling onActivityResult directly.
        capture.decodeFrame(nv21, w, h);
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        manual.onActivityResult(0, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals(NEW, ((EditText) manual.findViewById(R.id.add_id_et)).getText().toString());
    }

    @Test
    public void theLanListAddsAPickedCameraWithTheDefaultPassword() {
        Camera.switchOn(p2pId(NEW), "123456", true);
        AppHarness.startMain();
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
        manual.findViewById(R.id.lan_btn).performClick();
        Intent lanIntent = shadowOf(manual).getNextStartedActivity();
        LanActivity lan = Robolectric.buildActivity(LanActivity.class, lanIntent).setup().get();
        ListView list = (ListView) lan.findViewById(R.id.lan_device_lv);
        // searchLanAgain starts a new search at most every half second and always returns true, so
        // the count decides the wait. Exactly one entry is expected: the camera switched on above.
        waitUntil("the camera listed", 5000, () -> AppHarness.searchLanAgain() && list.getAdapter().getCount() == 1);
        assertEquals(NEW, list.getAdapter().getItem(0));
        // Clicks the first row using a view built by the adapter. The LAN screen's result code and
        // intent are then passed to ManualActivity with request code 1.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        manual.onActivityResult(1, shadowOf(lan).getResultCode(), shadowOf(lan).getResultIntent());
        waitUntil("the camera online", 10000, () -> online(NEW));
        // No password was typed on this path, so the saved password must equal the one the camera
        // was switched on with.
        assertEquals("123456", LuPPCSDataCenter.getInstance().camModelForDevID(NEW).camPwd);
    }

    @Test
    public void onTheCamerasHotspotApAndWifiConfigAddTheCameraFoundThere() throws Exception {
        // The phone's Wi-Fi connection gets a fixed address before the main screen starts. This is
        // the hotspot case named in the test.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.100.23"));
        WifiManager wifi = (WifiManager) AppApplication.appContext.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        Camera.switchOn(p2pId(NEW), "123456", true);
        AppHarness.startMain();

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.add_wifi_btn).performClick();
        // the Wi-Fi screen follows the find three seconds later, the main thread free meanwhile;
        // the wait searches again, as a tap during the main screen's search is ignored
        Intent wifiSettings = null;
        long slowest = 0;
        // The loop stops when the Wi-Fi screen's intent appears or after ten seconds of real time.
        // searchLanAgain never stops it, since it always returns true. Each pass moves the main
        // looper's clock on by 100 ms, so the three-second delay passes after about thirty passes.
        // Between passes there is a 20 ms real pause for background threads.
        for (long end = System.currentTimeMillis() + 10000; wifiSettings == null && AppHarness.searchLanAgain() && System.currentTimeMillis() < end; AppHarness.pause(20)) {
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Keeps the longest real time any single 100 ms idle took. A handler that blocks the
            // main thread shows up here and fails the 2000 ms check below.
            slowest = Math.max(slowest, System.currentTimeMillis() - start);
            Intent next = shadowOf(menu).getNextStartedActivity();
            // Intents without a component, such as permission requests, are skipped.
            if (next != null && next.getComponent() != null) wifiSettings = next;
        }
        assertTrue("main thread held " + slowest + " ms", slowest < 2000);
        assertEquals(WifiActivity.class.getName(), wifiSettings.getComponent().getClassName());
        assertEquals(NEW, wifiSettings.getStringExtra("devid"));
        // The camera is saved before the Wi-Fi screen opens, and its ID is passed in the devid
        // extra.
        assertNotNull(LuPPCSDataCenter.getInstance().camModelForDevID(NEW));

        // AP direct adds it the same way and goes back to the list
        LuPPCSDataCenter.getInstance().deleteDevice(NEW);
        // Deleting the camera first makes the AP path's add observable, since otherwise the
        // non-null check would pass at once.
        MenuActivity direct = Robolectric.buildActivity(MenuActivity.class).setup().get();
        direct.findViewById(R.id.add_ap_btn).performClick();
        // Done only when the camera is saved again and the AP menu has finished itself.
        waitUntil("added again", 10000, () -> AppHarness.searchLanAgain() && LuPPCSDataCenter.getInstance().camModelForDevID(NEW) != null && direct.isFinishing());
    }
}
