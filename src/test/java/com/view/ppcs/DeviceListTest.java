/*
 * Drives the Devices tab of MainActivity under Robolectric against cameras switched on per test
 * with Camera.switchOn, then checks what the rows show and what the app saved. Each test switches
 * its cameras on before start(), so the app's first connection attempts at launch find them.
 * Connections finish on other threads, so every check first polls with waitUntil. The helpers
 * list, row, position and status read rows back through the adapter, and tearDown resets the
 * harness so cameras and saved devices from one test don't reach the next.
 */
package com.view.ppcs;

import static com.view.ppcs.AppHarness.online;
import static com.view.ppcs.AppHarness.p2pId;
import static com.view.ppcs.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuDeviceStateCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.activity.add.ManualActivity;
import com.view.ppcs.activity.settings.SettingsActivity;
import com.view.ppcs.util.LuDefaultSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.Camera;

/** The Devices tab: states, refresh, reconnect, password fix, menu, time sync, LAN search. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeededApplication.class)
public class DeviceListTest {
    /**
     * The three camera ids SeededApplication saves; the counts below rest on exactly these three,
     * with two left after a delete and four after a LAN find.
     */
    private static final String A = SeededApplication.SAVED[0], B = SeededApplication.SAVED[1], C = SeededApplication.SAVED[2];
    private MainActivity main;

    @After
    public void tearDown() {
        AppHarness.reset();
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.device_lv);
    }

    /** The row of a camera as the list draws it. */
    private View row(String devId) {
        // Returns null when no row has the id, so status() on a missing camera fails the test with
        // a NullPointerException.
        int i = position(devId);
        // A null convertView makes the adapter inflate a new row bound to its current data, not
        // one of the views on screen.
        return i < 0 ? null : list().getAdapter().getView(i, null, list());
    }

    private String status(String devId) {
        return ((TextView) row(devId).findViewById(R.id.status_tv)).getText().toString();
    }

    /**
     * Scans every adapter row, inflating each, and matches the id text the row shows; -1 means the
     * camera is not listed, which the delete test asserts.
     */
    private int position(String devId) {
        ListView lv = list();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (((TextView) v.findViewById(R.id.id_tv)).getText().toString().equals(devId)) return i;
        }
        return -1;
    }

    private void start() {
        main = AppHarness.startMain().get();
    }

    @Test
    public void savedCamerasShowOnlineOfflineAndWrongPasswordWhichTheDialogFixes() {
        // B is never switched on, and C answers to a password other than the one saved for it,
        // which gives the three states checked below.
        Camera.switchOn(p2pId(A), "123456", false);
        Camera c = Camera.switchOn(p2pId(C), "654321", false);
        start();
        // State 2 is the state the list shows as "Wrong password", as the assertions below
        // confirm.
        waitUntil("A online, C wrong password", 10000, () -> online(A) && LuDeviceStateCenter.getInstance().stateForDevID(C) == 2);
        // Waiting for B's attempt to end keeps the Offline check from racing B's first connection.
        waitUntil("B tried", 10000, () -> AppHarness.attemptEnded(B));
        assertEquals("Online", status(A));
        assertEquals("Offline", status(B));
        assertEquals("Wrong password", status(C));

        // Tapping a camera in the wrong-password state opens the password dialog, read back as the
        // latest dialog shown.
        list().performItemClick(row(C), position(C), 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_et)).setText("654321");
        dialog.findViewById(R.id.ok_btn).performClick();
        waitUntil("C online with the new password", 10000, () -> online(C));
        assertEquals("Online", status(C));
        // The new password is stored in C's model, not only used for this connection.
        assertEquals("654321", LuPPCSDataCenter.getInstance().camModelForDevID(C).camPwd);
        // The failed login and the retry together leave exactly one session open at C.
        assertEquals(1, c.sessionCount());
    }

    @Test
    public void tappingAnOfflineCameraAndPullToRefreshReconnect() {
        // No camera is on at launch, so A and B both fail first; waiting for both attempts makes
        // the later onlines come from the tap and the refresh.
        start();
        waitUntil("A and B tried", 10000, () -> AppHarness.attemptEnded(A) && AppHarness.attemptEnded(B));
        Camera.switchOn(p2pId(A), "123456", false);
        list().performItemClick(row(A), position(A), 0);
        waitUntil("A online after the tap", 10000, () -> online(A));

        Camera.switchOn(p2pId(B), "123456", false);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout gives no getter for its listener, so the harness reads the private
        // mListener field and calls onRefresh as a pull would.
        AppHarness.<SwipeRefreshLayout.OnRefreshListener>listener(swipe, SwipeRefreshLayout.class, "mListener").onRefresh();
        waitUntil("B online after the refresh", 10000, () -> online(B));
    }

    /**
     * Calls the list's long-press listener directly and returns the menu dialog it opens for that
     * camera.
     */
    private Dialog longPress(String devId) {
        list().getOnItemLongClickListener().onItemLongClick(list(), row(devId), position(devId), 0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void longPressMenuShowsTheQrCodeReconnectsModifiesOpensSettingsAndDeletes() {
        Camera a = Camera.switchOn(p2pId(A), "123456", false);
        start();
        waitUntil("A online", 10000, () -> online(A));

        Dialog menu = longPress(A);
        // The per-camera menu hides the delete-all button.
        assertEquals(View.GONE, menu.findViewById(R.id.delete_all_btn).getVisibility());
        menu.findViewById(R.id.qr_btn).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertEquals(A, ((TextView) qr.findViewById(R.id.id_tv)).getText().toString());
        // A BitmapDrawable here means a QR image was generated for A's id rather than a
        // placeholder drawable.
        assertTrue(((ImageView) qr.findViewById(R.id.qr_iv)).getDrawable() instanceof BitmapDrawable);

        // The login count before the reconnect, so a higher count proves a new login and not that
        // A merely stayed online.
        int logins = a.logins;
        longPress(A).findViewById(R.id.reconnect_btn).performClick();
        waitUntil("a new login", 10000, () -> a.logins > logins && online(A));

        longPress(A).findViewById(R.id.modify_btn).performClick();
        // getNextStartedActivity hands back started intents in order, so each button is checked
        // right after its own click.
        Intent modify = shadowOf(main).getNextStartedActivity();
        assertEquals(ManualActivity.class.getName(), modify.getComponent().getClassName());
        assertEquals(A, modify.getStringExtra("devid"));
        longPress(A).findViewById(R.id.settings_btn).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        longPress(A).findViewById(R.id.delete_btn).performClick();
        // Runs the main looper's pending work so the deletion reaches the list before position is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(-1, position(A));
        for (com.view.ppcs.DataCenter.LuCameraModel saved : LuDefaultSetting.getDeviceInfo(main)) {
            assertFalse(A.equals(saved.devId));
        }
        // Three saved cameras minus A leaves two.
        assertEquals(2, LuDefaultSetting.getDeviceInfo(main).size());
    }

    @Test
    public void syncTimeSendsTimeFlagToACameraThatSupportsIt() {
        Camera a = Camera.switchOn(p2pId(A), "123456", false);
        start();
        waitUntil("A online", 10000, () -> online(A));
        // Kept so the same view can be rebound after the camera goes offline.
        View shown = row(A);
        View sync = shown.findViewById(R.id.setting_time_rl);
        assertEquals(View.VISIBLE, sync.getVisibility());
        sync.performClick();
        // One click gives exactly one sync, and the camera also received a timezone.
        waitUntil("the camera synced", 5000, () -> a.timeSyncs == 1);
        assertNotNull(a.timezone);

        // the row is drawn again once the camera is off: no time row for an offline camera
        a.switchOff();
        waitUntil("A offline", 10000, () -> LuDeviceStateCenter.getInstance().stateForDevID(A) == 0);
        // Passing the kept row as convertView makes the adapter rebind that view, so sync now
        // reflects the offline state (state 0).
        list().getAdapter().getView(position(A), shown, list());
        assertEquals(View.GONE, sync.getVisibility());
    }

    @Test
    public void lanSearchAddsACameraFoundOnTheLanWithTheDefaultPassword() {
        String lan = "B000999ZZPNQ";
        // The id is not among the saved ones, and this camera is switched on with true as its last
        // argument, unlike the saved cameras in the other tests.
        Camera.switchOn(p2pId(lan), "123456", true);
        start();
        // searchLanAgain sits inside the condition, so every poll repeats the search until the
        // camera is listed and online; it must return true for the rest to be checked.
        waitUntil("the LAN camera added and online", 10000, () -> AppHarness.searchLanAgain() && position(lan) >= 0 && online(lan));
        assertEquals("123456", LuPPCSDataCenter.getInstance().camModelForDevID(lan).camPwd);
        // The three saved cameras plus the one found on the LAN.
        assertEquals(4, LuDefaultSetting.getDeviceInfo(main).size());
    }

    @Test
    public void aMalformedIdShowsInvalidId() {
        start();
        String bad = "X123456ABCDE";
        // The id is added straight to the data center, bypassing the add screens; state 3 is what
        // the list shows as "Invalid ID".
        LuPPCSDataCenter.getInstance().addDevice(bad, "123456", bad);
        waitUntil("the id found invalid", 10000, () -> LuDeviceStateCenter.getInstance().stateForDevID(bad) == 3);
        assertEquals("Invalid ID", status(bad));
        // the state is kept under the camera's id only
        assertEquals(0, LuDeviceStateCenter.getInstance().stateForDevID(p2pId(bad)));
    }
}
