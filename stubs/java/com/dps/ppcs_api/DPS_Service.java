/* Stand-in for the DPS push service: a started foreground service that receives nothing here. */
package com.dps.ppcs_api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class DPS_Service extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("DPS", "DPS", NotificationManager.IMPORTANCE_MIN));
            startForeground(1, new Notification.Builder(this, "DPS").setSmallIcon(getApplicationInfo().icon).build());
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
