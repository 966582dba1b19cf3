package com.view.ppcs;

import static com.view.ppcs.AppHarness.online;
import static com.view.ppcs.AppHarness.p2pId;
import static com.view.ppcs.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import java.lang.reflect.Field;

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
        int i = position(devId);
        return i < 0 ? null : list().getAdapter().getView(i, null, list());
    }

    private String status(String devId) {
        return ((TextView) row(devId).findViewById(R.id.status_tv)).getText().toString();
    }

    private int position(String devId) {
        ListView lv = list();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (((TextView) v.findViewById(R.id.id_tv)).getText().toString().equals(devId)) return i;
        }
        return -1;
    }

    /** What a pull-down gesture ends in: the layout's refresh listener. */
    static void pullDown(SwipeRefreshLayout swipe) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void start() {
        main = AppHarness.startMain().get();
    }

    @Test
    public void savedCamerasShowOnlineOfflineAndWrongPasswordWhichTheDialogFixes() {
        Camera.switchOn(p2pId(A), "123456", false);
        Camera c = Camera.switchOn(p2pId(C), "654321", false);
        start();
        waitUntil("A online, C wrong password", 10000, () -> online(A) && LuDeviceStateCenter.getInstance().stateForDevID(C) == 2);
        waitUntil("B tried", 10000, () -> AppHarness.attemptEnded(B));
        assertEquals("Online", status(A));
        assertEquals("Offline", status(B));
        assertEquals("Wrong password", status(C));

        list().performItemClick(row(C), position(C), 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_et)).setText("654321");
        dialog.findViewById(R.id.ok_btn).performClick();
        waitUntil("C online with the new password", 10000, () -> online(C));
        assertEquals("Online", status(C));
        assertEquals("654321", LuPPCSDataCenter.getInstance().camModelForDevID(C).camPwd);
        assertEquals(1, c.sessionCount());
    }

    @Test
    public void tappingAnOfflineCameraAndPullToRefreshReconnect() {
        start();
        waitUntil("A and B tried", 10000, () -> AppHarness.attemptEnded(A) && AppHarness.attemptEnded(B));
        Camera.switchOn(p2pId(A), "123456", false);
        list().performItemClick(row(A), position(A), 0);
        waitUntil("A online after the tap", 10000, () -> online(A));

        Camera.switchOn(p2pId(B), "123456", false);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);
        pullDown(swipe);
        waitUntil("B online after the refresh", 10000, () -> online(B));
    }
}
