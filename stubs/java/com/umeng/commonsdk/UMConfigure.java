/* Stand-in for the Umeng common SDK (a push/analytics service, not rebuilt here). */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static final int DEVICE_TYPE_BOX = 2;

    public static void setLogEnabled(boolean enabled) {
    }

    /**
     * Unlike Umeng, this initializes nothing.
     */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
