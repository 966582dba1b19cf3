/*
 * Starts MainActivity under Robolectric with the default application and checks its first tab and
 * the files tab with no cameras. Each test sets AppApplication.isBackgroundRun before starting and
 * resets the harness after. The second test switches tabs, idles the main looper so the fragment
 * change runs, fires load-more through the private listener, then takes the activity to destroy
 * and checks that neither tab fragment left a receiver registered.
 */
package com.view.ppcs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.RadioGroup;

import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.fragment.DevFileFragment;
import com.view.ppcs.fragment.DeviceFragment;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        AppApplication.isBackgroundRun = true;
    }

    @After
    public void tearDown() {
        AppHarness.reset();
    }

    @Test
    public void startSetsUpMainActivityWithTheDeviceTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Static flag the activity sets once its start-up has run.
        assertTrue(MainActivity.g_didInitMainActivity);
        Fragment tab = activity.getFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(tab instanceof DeviceFragment);
    }

    @Test
    public void withNoCameraTheFilesTabIgnoresPullUpAndClosingLetsGoOfTheTabsReceivers() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((RadioGroup) controller.get().findViewById(R.id.main_tab_bar)).check(R.id.tab_files);
        shadowOf(Looper.getMainLooper()).idle();
        SmartRefreshLayout refresh = (SmartRefreshLayout) controller.get().findViewById(R.id.refreshLayout);
        // The listener is private, so it is read by reflection; with no camera, load-more must
        // return without error.
        AppHarness.<OnLoadMoreListener>listener(refresh, SmartRefreshLayout.class, "mLoadMoreListener").onLoadMore(refresh);

        // Walks the activity through pause, stop and destroy so the fragments' teardown runs.
        controller.pause().stop().destroy();
        AppHarness.assertNoReceiverOf(Arrays.asList(DeviceFragment.class, DevFileFragment.class));
    }
}
