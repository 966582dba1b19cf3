/*
 * Drives MainActivity's Messages tab under Robolectric against a local MessageServer that standin
 * cameras post alarms to, reached by the app through the "ppcs.message.server" system property.
 * setUp starts the server and switches on the first saved camera before each test. openTab then
 * starts the main activity, waits for that camera to come online, selects the tab and waits for
 * the list to hold an expected count. Pull-down and pull-up are fired by calling the listeners
 * that AppHarness.listener reads out of SmartRefreshLayout's private fields, not by gestures.
 * tearDown stops the server and resets the property and the harness, so each test starts from the
 * seeded app again.
 */
package com.view.ppcs;

import static com.view.ppcs.AppHarness.online;
import static com.view.ppcs.AppHarness.p2pId;
import static com.view.ppcs.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.view.ppcs.activity.LuLocalImagePreviewActivity;
import com.view.ppcs.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Camera;
import standin.MessageServer;

/** The Messages tab over the alarms the cameras posted to the message server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeededApplication.class)
public class MessagesTest {
    /**
     * The first camera SeededApplication saves; the standin camera is switched on under p2pId(A).
     */
    private static final String A = SeededApplication.SAVED[0];
    private MessageServer server;
    private Camera camera;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = new MessageServer();
        // The server must exist before this line, since its address is what the property is set
        // to; the app's message requests then reach this instance.
        System.setProperty("ppcs.message.server", server.address());
        // The password matches the one SeededApplication stores for every saved camera, so the app
        // can log in to the standin.
        camera = Camera.switchOn(p2pId(A), "123456", false);
    }

    @After
    public void tearDown() {
        server.stop();
        // The property is pointed at a fixed local address rather than cleared, so later tests in
        // the same JVM do not reach this stopped server.
        System.setProperty("ppcs.message.server", "http://127.0.0.1:9/4gcardv/");
        AppHarness.reset();
    }

    /**
     * The tab is selected only after A is online, and the final wait compares the adapter's count,
     * so openTab(0) returns as soon as an empty list is in place.
     */
    private void openTab(int expected) {
        controller = AppHarness.startMain();
        main = controller.get();
        waitUntil("online", 10000, () -> online(A));
        ((RadioGroup) main.findViewById(R.id.main_tab_bar)).check(R.id.tab_message);
        waitUntil("the messages", 10000, () -> list().getAdapter().getCount() == expected);
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.listview);
    }

    private SmartRefreshLayout refresh() {
        return (SmartRefreshLayout) main.findViewById(R.id.refreshLayout);
    }

    private void pullDown() {
        // Calls the listener kept in the private mRefreshListener field directly, standing in for
        // a pull-down gesture.
        AppHarness.<OnRefreshListener>listener(refresh(), SmartRefreshLayout.class, "mRefreshListener").onRefresh(refresh());
    }

    private String row(int i, int id) {
        // Builds a fresh row for position i with no view to recycle and returns the text of the
        // child view with the given id.
        return ((TextView) list().getAdapter().getView(i, null, list()).findViewById(id)).getText().toString();
    }

    @Test
    public void pullingDownListsTheAlarmsNewestFirstAndKeepsThemWhenTheServerIsGone() throws Exception {
        openTab(0);
        // edit mode on and off over the empty list leaves load-older off
        waitUntil("load older off", 5000, () -> !AppHarness.<Boolean>listener(refresh(), SmartRefreshLayout.class, "mEnableLoadMore"));
        // Two clicks turn edit mode on and then off again.
        main.findViewById(R.id.left_tv).performClick();
        main.findViewById(R.id.left_tv).performClick();
        assertFalse(AppHarness.<Boolean>listener(refresh(), SmartRefreshLayout.class, "mEnableLoadMore"));
        // The alarm raised with 3 is the older; the one raised with 15 is the newer and must show
        // as row 0 with the sound/motion label, so the list is newest first.
        camera.raiseAlarm(server.address(), 3, true);
        camera.raiseAlarm(server.address(), 15, true);
        pullDown();
        waitUntil("both alarms", 10000, () -> list().getAdapter().getCount() == 2);
        assertEquals(A + " Sound/motion alarm", row(0, R.id.filetime_textview));
        assertEquals(A + " Motion alarm", row(1, R.id.filetime_textview));
        // The filename view carries the upload time; alarms().get(1) is the second alarm posted,
        // which is the newest and therefore row 0.
        assertEquals(server.alarms().get(1).uploadtime, row(0, R.id.filename_textview));

        // With the server gone the pull-down cannot fetch anything; the pause and wait check that
        // this failure leaves the two listed rows in place instead of emptying the list.
        server.stop();
        pullDown();
        AppHarness.pause(500);
        waitUntil("still listed", 10000, () -> list().getAdapter().getCount() == 2);
        assertEquals(A + " Sound/motion alarm", row(0, R.id.filetime_textview));
    }

    @Test
    public void pullingUpLoadsOlderMessagesPastTheFirstPageAlsoForACameraPickedAfterAShortPage() throws Exception {
        // The second saved camera, switched on so it can post its own alarms.
        Camera other = Camera.switchOn(p2pId(SeededApplication.SAVED[1]), "123456", false);
        for (int i = 0; i < 2; i++) camera.raiseAlarm(server.address(), 3, false);
        // Two alarms for A and 103 for the other camera: more than the first page of 100 that the
        // waits below expect.
        for (int i = 0; i < 103; i++) other.raiseAlarm(server.address(), 3, false);
        // The tab opens on A's two alarms, a page far shorter than a full one.
        openTab(2);
        // right_image opens the camera picker dialog; item 1 in its list picks the second saved
        // camera.
        main.findViewById(R.id.right_image).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.device_sel_lv)).performItemClick(null, 1, 0);
        waitUntil("the picked camera's first page", 10000, () -> list().getAdapter().getCount() == 100);
        // A's short page left load-older off; it must come back on once the picked camera returns
        // a full page of 100.
        waitUntil("load older on", 5000, () -> AppHarness.<Boolean>listener(refresh(), SmartRefreshLayout.class, "mEnableLoadMore"));
        // Calls the private mLoadMoreListener directly, standing in for a pull-up.
        AppHarness.<OnLoadMoreListener>listener(refresh(), SmartRefreshLayout.class, "mLoadMoreListener").onLoadMore(refresh());
        waitUntil("the older ones", 10000, () -> list().getAdapter().getCount() == 103);
        // Server alarms 0 and 1 are A's, so alarms().get(2) is the other camera's first and oldest
        // alarm; it must end up at the last row, 102, with older messages appended below.
        assertEquals(server.alarms().get(2).uploadtime, row(102, R.id.filename_textview));
    }

    @Test
    public void tappingAMessageShowsItsPictureOrSaysItHasNone() throws Exception {
        // As the taps below show, the alarm raised with false carries no picture and the one
        // raised with true does; the newer one sits at row 0.
        camera.raiseAlarm(server.address(), 3, false);
        camera.raiseAlarm(server.address(), 3, true);
        openTab(2);
        list().performItemClick(null, 1, 0);
        assertEquals("This message has no picture", ShadowToast.getTextOfLatestToast());
        list().performItemClick(null, 0, 0);
        // The preview activity that the tap on row 0 started.
        LuLocalImagePreviewActivity preview = AppHarness.next(main, LuLocalImagePreviewActivity.class);
        ViewPager pager = (ViewPager) preview.findViewById(R.id.image_pager);
        // Passes once the pager has one page whose ImageView holds a decoded bitmap 160 pixels
        // wide.
        waitUntil("the picture loaded", 10000, () -> pager.getChildCount() == 1
                && ((ImageView) pager.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap().getWidth() == 160);
    }

    @Test
    public void deletedMessagesStayGoneAfterAReload() throws Exception {
        // Three alarms, each with a picture.
        for (int i = 0; i < 3; i++) camera.raiseAlarm(server.address(), 3, true);
        openTab(3);
        // Enters edit mode, selects row 2 (the oldest alarm), deletes it from the tool bar and
        // confirms the dialog.
        main.findViewById(R.id.left_tv).performClick();
        list().performItemClick(null, 2, 0);
        main.findViewById(R.id.toolview).findViewById(R.id.delete_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions are needed: one row gone and left_tv reading "Edit" again, which marks
        // that edit mode was left.
        waitUntil("one deleted and edit mode left", 10000, () -> list().getAdapter().getCount() == 2
                && "Edit".equals(((TextView) main.findViewById(R.id.left_tv)).getText().toString()));

        list().performItemClick(null, 0, 0);
        // Builds and sets up the preview from the intent the tap on row 0 (the newest alarm)
        // started, so its right_tv deletes that message.
        ActivityController<LuLocalImagePreviewActivity> preview = org.robolectric.Robolectric.buildActivity(
                LuLocalImagePreviewActivity.class, AppHarness.nextStarted(main, LuLocalImagePreviewActivity.class)).setup();
        preview.get().findViewById(R.id.right_tv).performClick();
        assertTrue(preview.get().isFinishing());
        // The list drops to one row only after the main activity is paused and resumed, as it is
        // when the user returns from the preview.
        controller.pause().resume();
        waitUntil("the previewed one gone", 5000, () -> list().getAdapter().getCount() == 1);

        pullDown();
        AppHarness.pause(500);
        waitUntil("reloaded", 10000, () -> list().getAdapter().getCount() == 1);
        // Row 2 removed alarm 0 and the preview removed alarm 2, so after a fresh load from the
        // server the single remaining row must be alarms().get(1), proving deletions outlive a
        // reload.
        assertEquals(server.alarms().get(1).uploadtime, row(0, R.id.filename_textview));
    }
}
