/*
 * Tests push handling: token uploads to a local MessageServer, AiPN subscriptions as
 * SPS_API.subscriptionsOf reports them, and notifications whose tap opens live view.
 * StartedInChina and StartedInEurope set the default time zone and start the server before the
 * app's onCreate, so the app's start sees both; the zone decides which token path the start takes.
 * The static server and the startServer and stopServer helpers are shared with MoreTest. Tests
 * wait for uploads and subscriptions with waitUntil, since the app does this work off the test
 * thread.
 */
package com.view.ppcs;

import static com.view.ppcs.AppHarness.p2pId;
import static com.view.ppcs.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.albelio.AiPNSDK;
import com.cs2.sps.SPS_API;
import com.google.firebase.messaging.RemoteMessage;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.activity.VideoActivity;
import com.view.ppcs.push.google.MyFCMService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import standin.MessageServer;

/** Push: token upload, AiPN subscriptions, notifications that open live view. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String A = SeededApplication.SAVED[0], B = SeededApplication.SAVED[1];
    /**
     * Read once when the class loads, so stopServer can put the JVM's own zone back after a test
     * changed it.
     */
    private static final TimeZone HOST = TimeZone.getDefault();
    /**
     * Static and package-visible so MoreTest can read its upload count; null whenever no test has
     * one running.
     */
    static MessageServer server;

    /** The app started in China (UTC+8), where tokens go through Umeng. */
    public static class StartedInChina extends SeededApplication {
        @Override
        public void onCreate() {
            // Both the zone and the server are in place before super.onCreate, which is where the
            // app's start runs.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
            startServer();
            super.onCreate();
        }
    }

    /** The app started in Europe (UTC+1), where tokens go through FCM. */
    public static class StartedInEurope extends SeededApplication {
        @Override
        public void onCreate() {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
            startServer();
            super.onCreate();
        }
    }

    static void startServer() {
        try {
            // The checked IOException is wrapped because onCreate cannot declare it.
            server = new MessageServer();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("ppcs.message.server", server.address());
    }

    @Before
    public void setUp() {
        // Every test in this class starts with isBackgroundRun set to true.
        AppApplication.isBackgroundRun = true;
    }

    @After
    public void tearDown() {
        AppHarness.reset();
        stopServer();
    }

    static void stopServer() {
        // The null check covers tests whose application class never started a server; the property
        // and the zone are restored either way.
        if (server != null) server.stop();
        server = null;
        System.setProperty("ppcs.message.server", "http://127.0.0.1:9/4gcardv/");
        TimeZone.setDefault(HOST);
    }

    /** The form uploaded with a token of the type (1 Umeng, 2 FCM), once it is there. */
    private static Map<String, String> uploaded(String appType, String devices) {
        // The devices value is a comma-terminated list of p2p ids, for example p2pId(B) + "," when
        // B is the only camera uploaded; both scans read tokens under the server's lock.
        waitUntil("a token with " + devices, 10000, () -> {
            synchronized (server) {
                for (Map<String, String> form : server.tokens.values()) {
                    if (form.get("appType").equals(appType) && form.get("devices").equals(devices)) return true;
                }
            }
            return false;
        });
        synchronized (server) {
            // Returns the first form of that type, which need not be the one that matched the
            // devices value when several forms of the type exist.
            for (Map<String, String> form : server.tokens.values()) if (form.get("appType").equals(appType)) return form;
        }
        return null;
    }

    @Test
    @Config(application = StartedInChina.class)
    public void inChinaTheUmengTokenIsUploadedAtStartAndAgainWhenCamerasChange() {
        // the AiPN cameras are left out: they get their pushes through AiPN
        Map<String, String> form = uploaded("4", p2pId(B) + ",");
        assertNotNull(form.get("token"));
        assertNotNull(form.get("sign"));
        String other = "B020055ZZPNQ";
        // Adding a non-AiPN camera grows the list to "B,other,"; deleting it brings the list back
        // to "B,".
        AppHarness.startMain();
        LuPPCSDataCenter.getInstance().addDevice(other, "123456", other);
        uploaded("4", p2pId(B) + "," + p2pId(other) + ",");
        LuPPCSDataCenter.getInstance().deleteDevice(other);
        uploaded("4", p2pId(B) + ",");
        synchronized (server) {
            // No upload of any other appType may appear during the China start.
            for (Map<String, String> f : server.tokens.values()) assertEquals("4", f.get("appType"));
        }
    }

    @Test
    @Config(application = StartedInEurope.class)
    public void elsewhereANewFcmTokenIsUploadedWithTheCameras() {
        // onNewToken is called only after the start has a DPS token with the third camera
        // subscribed, plus a short pause.
        waitUntil("the start's AiPN check done", 10000, () -> AiPNSDK.g_dpsToken != null
                && SPS_API.subscriptionsOf(AiPNSDK.g_dpsToken).contains(p2pId(SeededApplication.SAVED[2]) + ":10000"));
        AppHarness.pause(200);
        MyFCMService fcm = Robolectric.setupService(MyFCMService.class);
        fcm.onNewToken("fcm-token-1");
        // The new FCM token is uploaded with appType "3" and, as at start, only the non-AiPN
        // camera B.
        Map<String, String> form = uploaded("3", p2pId(B) + ",");
        assertEquals("fcm-token-1", form.get("token"));
        // the AiPN cameras get subscribed for the new token too
        waitUntil("FCM subscriptions", 10000, () -> SPS_API.subscriptionsOf("fcm-token-1").contains(p2pId(A) + ":10000"));
    }

    @Test
    @Config(application = StartedInEurope.class)
    public void aipnCamerasAreSubscribedAtStartAndOnAddAndUnsubscribedOnDelete() {
        waitUntil("the DPS token", 10000, () -> AiPNSDK.g_dpsToken != null);
        String token = AiPNSDK.g_dpsToken;
        waitUntil("the saved AiPN cameras subscribed", 10000, () -> SPS_API.subscriptionsOf(token).contains(p2pId(A) + ":10000")
                && SPS_API.subscriptionsOf(token).contains(p2pId(SeededApplication.SAVED[2]) + ":10000"));
        // B is not an AiPN camera, so it must not be subscribed under the DPS token.
        assertFalse(SPS_API.subscriptionsOf(token).contains(p2pId(B) + ":10000"));

        String aipn = "B000920ZZPNR";
        AppHarness.startMain();
        LuPPCSDataCenter.getInstance().addDevice(aipn, "123456", aipn);
        // Adding an AiPN camera subscribes it and deleting it removes the subscription.
        waitUntil("subscribed on add", 10000, () -> SPS_API.subscriptionsOf(token).contains(p2pId(aipn) + ":10000"));
        LuPPCSDataCenter.getInstance().deleteDevice(aipn);
        waitUntil("unsubscribed on delete", 10000, () -> !SPS_API.subscriptionsOf(token).contains(p2pId(aipn) + ":10000"));
    }

    private static RemoteMessage alarmFor(String did) {
        Map<String, String> data = new HashMap<>();
        data.put("body", did);
        // The payload is the Base64 of a JSON array holding the device id, the alert text and
        // "alarm", without line breaks.
        data.put("payload", Base64.encodeToString(("[\"" + did + "\",\"Motion detected\",\"alarm\"]").getBytes(), Base64.NO_WRAP));
        return new RemoteMessage(data, null);
    }

    private static Notification shown() {
        NotificationManager nm = (NotificationManager) AppApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Demands exactly one notification; since a second alarm for the same camera is then
        // shown(), it must replace the first rather than add one.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    @Config(application = SeededApplication.class)
    public void anFcmAlarmShowsANotificationWhoseTapOpensLiveViewOrTheAppFirst() {
        MyFCMService fcm = Robolectric.setupService(MyFCMService.class);
        fcm.onMessageReceived(alarmFor(p2pId(A)));
        Notification n = shown();
        assertEquals("Alarm message", shadowOf(n).getContentTitle().toString());
        assertTrue(shadowOf(n).getContentText().toString().contains("Device " + p2pId(A) + ": Motion detected"));
        // With no MainActivity yet, the tap targets MainActivity, which then starts VideoActivity
        // for the camera in the alarm.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(p2pId(A), AppHarness.nextStarted(main, VideoActivity.class).getStringExtra("devid"));

        fcm.onMessageReceived(alarmFor(p2pId(A)));
        // Once MainActivity has run, a tap on a new alarm targets VideoActivity directly, carrying
        // the device id.
        tap = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(VideoActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(p2pId(A), tap.getStringExtra("devid"));
    }

    @Test
    @Config(application = SeededApplication.class)
    public void aUmengNotificationTapOpensLiveViewTheSameWay() {
        UMessage msg = new UMessage();
        msg.extra = new HashMap<>();
        // The click handler reads the camera's id from the "deviceid" field of the JSON in the
        // "transmission" extra.
        msg.extra.put("transmission", "{\"deviceid\":\"" + p2pId(A) + "\"}");
        Application app = (Application) AppApplication.appContext;
        // The first tap, with no MainActivity yet, launches it; MainActivity then opens live view
        // for the camera.
        PushAgent.getInstance(app).getNotificationClickHandler().launchApp(app, msg);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(p2pId(A), AppHarness.nextStarted(main, VideoActivity.class).getStringExtra("devid"));

        // With MainActivity running, the same tap goes straight to VideoActivity.
        PushAgent.getInstance(app).getNotificationClickHandler().launchApp(app, msg);
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(p2pId(A), video.getStringExtra("devid"));

        // once that live view has been opened and closed, a tap opens it again
        Robolectric.buildActivity(VideoActivity.class, video).setup().get().onBackPressed();
        PushAgent.getInstance(app).getNotificationClickHandler().launchApp(app, msg);
        assertEquals(VideoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
