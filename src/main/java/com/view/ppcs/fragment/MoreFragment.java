/*
 * Builds the More tab, which shows the app version name and two tappable rows. Tapping the version
 * row, accepted at most once per ten minutes, clears the uploaded device ids stored under keys 1
 * and 2, re-uploads the push token on a worker thread, and shows the version as a message. Tapping
 * the About row opens AboutActivity.
 */
package com.view.ppcs.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.view.ppcs.AppApplication;
import com.view.ppcs.R;
import com.view.ppcs.activity.AboutActivity;
import com.view.ppcs.fragment.base.BaseFragment;
import com.view.ppcs.util.LuDefaultSetting;
import com.view.ppcs.util.UiUtil;

public class MoreFragment extends BaseFragment {
    TextView verTv;
    RelativeLayout aboutRl;

    /**
     * Time of the last accepted version tap in milliseconds; starting at 0 lets the first tap
     * through.
     */
    private long lastClearTime = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more,null);
        setTitle(getString(R.string.tabbar_more),view);
        hiddenLeftIcon(view);
        initView(view);
        return view;
    }

    private void initView(View view) {
        verTv = view.findViewById(R.id.app_ver_tv);
        verTv.setText(getAPPVer());
        view.findViewById(R.id.ver_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // at most once every 10 minutes: reset uploaded devids and re-upload the push token
                if (System.currentTimeMillis() - lastClearTime<600000){
                    return;
                }
                // For example, a second tap five minutes later gives 300000, which is under
                // 600000, so it returns without doing anything.
                lastClearTime = System.currentTimeMillis();
                LuDefaultSetting.setUploadedDevids(MoreFragment.this.getContext(), 1, "");
                LuDefaultSetting.setUploadedDevids(MoreFragment.this.getContext(), 2, "");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on its own thread; the message below is shown without waiting for
                        // it.
                        AppApplication.uploadPushToken();
                    }
                }).start();
                UiUtil.showMsg(MoreFragment.this.getContext(), getAPPVer());
            }
        });
        aboutRl = view.findViewById(R.id.about_ll);
        aboutRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });
    }
    /**
     * Returns the installed package's versionName, or an empty string if the package lookup fails.
     */
    private String getAPPVer() {
        try {
            return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
