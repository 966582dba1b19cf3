package com.view.ppcs.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.view.ppcs.R;

public class StatusBarUtil {
    public static void setStatusBarLayoutStyle(Activity activity) {
        // setStatusBarColor exists from API 21 and the light status bar flag from API 23; white
        // behind white text is unreadable, so both wait for 23.
        if(Build.VERSION.SDK_INT >= 23){
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.white));
            //设置状态栏字体颜色 默认白底黑字
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
