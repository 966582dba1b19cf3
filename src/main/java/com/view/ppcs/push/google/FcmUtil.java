/*
 * Starts the DPS_Service that handles push messages through one shared instance. starDpsServer
 * skips the start on AP-mode Wi-Fi. It also skips when the service was started before and a token
 * is present, so a missing token lets the next call start it again.
 */
package com.view.ppcs.push.google;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.albelio.AiPNSDK;
import com.dps.ppcs_api.DPS_Service;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;

public  class FcmUtil {
    public  String appName;
    private static final String TAG = "FcmUtil";
    public static FcmUtil fcmUtil;
    Context context;
    private boolean isStartedDPSServer=false;

    public static FcmUtil getInstance(Context context) {
        // A null context on first use returns null rather than creating an instance.
        if (fcmUtil == null&& context!=null) {
            fcmUtil = new FcmUtil(context);
        }
        return fcmUtil;
    }

    public FcmUtil(Context context){
        this.context=context;
    }


    public void starDpsServer() {
        if (LuPPCSDataCenter.isAPModeWifi()) {
            // Returns before the started flag is set, so a later call can still start the service.
            Log.d(TAG, "is ap mode, will starDpsServer later...");
            return;
        }

        if (isStartedDPSServer&&(AiPNSDK.g_dpsToken!=null)){
            return;
        }
        // The flag is set before the start call, so a failure in the start call still leaves it
        // set.
        isStartedDPSServer=true;

        Log.v(TAG,"starDpsServer");
        Intent notificationIntent = new Intent(context, DPS_Service.class);
        notificationIntent.setAction(DPS_Service.class.getName());
        notificationIntent.setPackage(context.getPackageName());
        // From API 26 the service must be started as a foreground service, and it must then call
        // startForeground promptly.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(notificationIntent);
        } else {
            context.startService(notificationIntent);
        }
    }
}
