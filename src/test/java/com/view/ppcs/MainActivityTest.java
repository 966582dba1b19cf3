package com.view.ppcs;

import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.fragment.DeviceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        AppApplication.isBackgroundRun = true;
    }

    @Test
    public void startSetsUpMainActivityWithTheDeviceTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainActivity.g_didInitMainActivity);
        Fragment tab = activity.getFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(tab instanceof DeviceFragment);
    }
}
