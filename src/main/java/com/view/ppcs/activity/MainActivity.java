/*
 * Hosts five tab fragments switched by a RadioGroup. It asks for missing runtime permissions,
 * starts the P2P layer and device connections on a background thread, and opens live view for a
 * pushed device id. The pushed id may come from the launch intent, from a later intent through
 * onNewIntent, or from the static AppApplication.g_pushEventDid, and each is consumed once.
 * g_didInitMainActivity is true from the end of onCreate until onDestroy.
 */
package com.view.ppcs.activity;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.RadioGroup;

import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.DataCenter.LuPPCSSession;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.fragment.DevFileFragment;
import com.view.ppcs.fragment.DeviceFragment;
import com.view.ppcs.fragment.MessageFragment;
import com.view.ppcs.fragment.MoreFragment;
import com.view.ppcs.fragment.PhotoFragment;
import com.view.ppcs.util.LuUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a bottom tab bar over the devices, messages, SD-card files, photos and more tabs.
 * It connects the saved cameras and opens live view for a camera named by a push.
 */
public class MainActivity extends BaseActivity {
    /**
     * Static, so other code can check whether this screen is set up.
     */
    public static boolean g_didInitMainActivity = false;

    /**
     * TAB_IDS and mTabs are parallel: the radio button at index i shows the fragment at index i,
     * so their orders must match.
     */
    private static final int[] TAB_IDS = {R.id.tab_device, R.id.tab_message, R.id.tab_files, R.id.tab_photos, R.id.tab_more};
    /**
     * Each fragment is created once per activity and reused whenever its tab is chosen again.
     */
    private final Fragment[] mTabs = {new DeviceFragment(), new MessageFragment(), new DevFileFragment(),
            new PhotoFragment(), new MoreFragment()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
        RadioGroup tabBar = findViewById(R.id.main_tab_bar);
        tabBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < TAB_IDS.length; i++) {
                    if (TAB_IDS[i] == checkedId) {
                        // replace swaps out whatever fragment is currently in main_content.
                        getFragmentManager().beginTransaction().replace(R.id.main_content, mTabs[i]).commit();
                    }
                }
            }
        });
        // Checking the button fires the listener above, so the device tab is shown first.
        tabBar.check(R.id.tab_device);
        requestPermissions();

        // The P2P API is set up on a thread at start, and a connect before that does nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both calls run in order on this thread, so autoConnectDevices starts only after
                // initialization returns, and neither blocks the UI thread.
                LuPPCSSession.initializePPCSAPI();
                LuPPCSDataCenter.getInstance().autoConnectDevices();
            }
        }).start();

        g_didInitMainActivity = true;
        openPushedDevice(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openPushedDevice(intent);
    }

    @Override
    protected void onDestroy() {
        g_didInitMainActivity = false;
        super.onDestroy();
    }

    private void requestPermissions() {
        String[] wanted = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA};
        List<String> lacking = new ArrayList<>();
        for (String permission : wanted) {
            if (LuUtils.lacksPermission(this, permission)) lacking.add(permission);
        }
        if (!lacking.isEmpty()) {
            // Asks only for the permissions still lacking, with request code 0. Nothing is
            // requested when all are granted.
            ActivityCompat.requestPermissions(this, lacking.toArray(new String[0]), 0);
        }
    }

    /** A device id that came with a push opens its live view. */
    private void openPushedDevice(Intent intent) {
        String devid = intent.getStringExtra("devid");
        // An id in the intent takes precedence over the global one.
        if (devid == null) devid = AppApplication.g_pushEventDid;
        // The global is cleared whether or not it was used, so one push opens live view once.
        AppApplication.g_pushEventDid = null;
        if (devid == null) return;
        // Removing the extra keeps a later look at the same intent from opening live view again.
        intent.removeExtra("devid");
        Intent video = new Intent(this, VideoActivity.class);
        video.putExtra("devid", devid);
        startActivity(video);
    }
}
