package com.view.ppcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.albelio.AiPNSDK;
import com.view.ppcs.Adapter.LuMessageSQLiteOpenHelper;
import com.view.ppcs.DataCenter.DeviceDB;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDeviceStateCenter;
import com.view.ppcs.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.DataCenter.LuPPCSSession;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.push.Notifications;
import com.view.ppcs.push.google.FcmUtil;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.LuHttpUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Camera;

/** Starts the app under Robolectric the way Android does, waits on it, and clears it after a test. */
public class AppHarness {
    public static String p2pId(String devId) {
        // The id the fake camera answers to, derived from the id the app stores.
        return LuPPCSSession.convertViturlIDToDevId(devId);
    }

    /**
     * Per device, how many state broadcasts reported a change.
     */
    private static final Map<String, Integer> changes = new HashMap<>();

    /**
     * The native graphics runtime sets up its shared JNI class table on the first buffer call,
     * and that set-up breaks if another thread makes such a call at the same time. Making the
     * first one here, on the test thread, keeps the decode and snapshot threads out of it.
     */
    public static void setUpNativeGraphics() {
        // A 1 by 1 ARGB_8888 bitmap needs exactly 4 bytes.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsFromBuffer(ByteBuffer.allocate(4));
    }

    public static ActivityController<MainActivity> startMain() {
        // Set before the activity is built, so the app does not treat the test as leaving for the
        // background.
        AppApplication.isBackgroundRun = true;
        // Counts from an earlier test would make attemptEnded true too soon.
        changes.clear();
        // Registered before MainActivity starts, so the first connect's changes are counted.
        AppApplication.appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("changed", false)) changes.merge(intent.getStringExtra("devid"), 1, Integer::sum);
            }
        }, new IntentFilter("LuDeviceStateUpdateIntentAction"));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A connect attempt to the camera has ended (it went to connecting and left it). */
    public static boolean attemptEnded(String devId) {
        // Two changes are needed: one into the attempt and one out of it.
        return changes.getOrDefault(devId, 0) >= 2 && LuDeviceStateCenter.getInstance().stateForDevID(devId) != 5;
    }

    /** The intent of the next screen the activity started, skipping permission requests. */
    public static Intent nextStarted(Activity from, Class<?> type) {
        // Runs posted work first, so starts queued on the main looper are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError(type.getSimpleName() + " not started: " + intent);
        }
        return intent;
    }

    /** The next screen the activity started, created as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, nextStarted(from, type)).setup().get();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Main-thread work runs before each check, as the condition often waits on it.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked once more before timing out, so one true at the last moment
            // still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                // The sleep leaves time to the app's background threads.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message of a dialog, or null. */
    public static String messageOf(Dialog dialog) {
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Picks a camera in a tab's device picker (the top bar's right icon). */
    public static void pickDevice(Activity main, String devId) {
        main.findViewById(R.id.right_image).performClick();
        // The picker is the latest dialog, opened by the click above.
        ListView picker = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.device_sel_lv);
        for (int i = 0; i < picker.getAdapter().getCount(); i++) {
            TextView row = (TextView) picker.getAdapter().getView(i, null, picker).findViewById(R.id.id_tv);
            if (row.getText().toString().contains(devId)) {
                // Clicked by position; the row view only serves to find it.
                picker.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError(devId + " not in the picker");
    }

    /** A list layout's listener, which a pull gesture ends in. */
    @SuppressWarnings("unchecked")
    public static <T> T listener(Object layout, Class<?> owner, String field) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            return (T) f.get(layout);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The Wi-Fi screen lets the app exit when it goes to the background; a test keeps it running. */
    public static void isBackgroundRunKept() {
        AppApplication.isBackgroundRun = true;
    }

    private static long lanSearched;

    /**
     * A search still running (the Devices tab starts one) makes a screen's own search return at
     * once, and a screen that listens only after it ends hears nothing: search again every half
     * second, as a user taps refresh. Always true, to sit inside a waitUntil condition.
     */
    public static boolean searchLanAgain() {
        // At most one new search every 500 ms, however often the condition is polled.
        if (System.currentTimeMillis() - lanSearched > 500) {
            lanSearched = System.currentTimeMillis();
            LuPPCSDataCenter.getInstance().searchLanDevice();
        }
        return true;
    }

    /** Fails while a receiver declared inside one of the owners is still registered. */
    public static void assertNoReceiverOf(List<? extends Class<?>> owners) {
        for (ShadowApplication.Wrapper w : shadowOf((Application) AppApplication.appContext).getRegisteredReceivers()) {
            assertFalse(w.getBroadcastReceiver().getClass().getName(), owners.contains(w.getBroadcastReceiver().getClass().getEnclosingClass()));
        }
    }

    /** A content URI handed to another app: its bytes, read the way that app reads them. */
    public static byte[] contentOf(Uri uri) {
        assertEquals("content", uri.getScheme());
        try (java.io.InputStream in = AppApplication.appContext.getContentResolver().openInputStream(uri)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read gives -1 at the end; with an 8192-byte buffer it never gives 0.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static boolean online(String devId) {
        return LuDeviceStateCenter.getInstance().stateForDevID(devId) == 1;
    }

    /**
     * The app's sessions end and the cameras go; the singletons a new Application builds anew
     * are dropped, as a new process would have them.
     */
    public static void reset() {
        // Ids are taken before deleteAllDevice empties the list.
        List<String> ids = new ArrayList<>(Arrays.asList(SeededApplication.SAVED));
        for (LuCameraModel cam : LuPPCSDataCenter.getInstance().getDevlist()) ids.add(cam.devId);
        LuPPCSDataCenter.getInstance().deleteAllDevice();
        Camera.removeAll();
        // States are reset while the old state center is still in place, before the singletons are
        // dropped below.
        for (String id : ids) LuDeviceStateCenter.getInstance().updateState(0, id);
        MainActivity.g_didInitMainActivity = false;
        AppApplication.g_enableNotification = true;
        AiPNSDK.g_dpsToken = null;
        AiPNSDK.g_fcmToken = null;
        LuHttpUtil.g_umengPushToken = null;
        LuHttpUtil.g_fcmPushToken = null;
        Class<?>[] singletons = {LuPPCSDataCenter.class, LuDeviceStateCenter.class, LuMessageSQLiteOpenHelper.class,
                LuLocalFileSQLiteOpenHelper.class, DeviceDB.class, Notifications.class, FcmUtil.class, AiPNSDK.class,
                ActivityManager.class};
        try {
            for (Class<?> c : singletons) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    // Only static, non-final fields of the class's own type, the instance holders,
                    // are cleared.
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && f.getType() == c) {
                        f.setAccessible(true);
                        // The next getInstance builds a new instance.
                        f.set(null, null);
                    }
                }
            }
            // the file provider keeps its roots, which lie in each test's own folder
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (IllegalAccessException | NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
