/*
 * Turns incoming push messages into system notifications about a device. sendNotification handles
 * plain text by finding a known device id inside it; showNotifications decodes a Base64 payload
 * into a title and body. Both paths end in doShowFCMNotification, which picks the screen the tap
 * should open and posts the notification. getInstance caches one instance built with the first
 * context it receives and ignores later contexts. Every notification is posted with id 0, so a new
 * one replaces the one before it.
 */
package com.view.ppcs.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.view.ppcs.DataCenter.DeviceDB;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.activity.VideoActivity;

import java.util.List;

public class Notifications {
    /**
     * Log tag used by the payload decoding path.
     */
    private String className = "AiPN.Notifications";
    private static  Notifications notifications;
    private DeviceDB deviceDB;
    private Context context;
    public Notifications(Context context) {
        deviceDB = new DeviceDB(context);
        this.context  = context;
    }

    public static Notifications getInstance(Context context) {
            if (notifications == null) {
                notifications = new Notifications(context);
            }
         return notifications;
    }


    public void sendNotification(Context context, String title, String message) {
        Log.d("Service", "will show notification...title: "+title+" body: "+message);
        // With no device list loaded, nothing is shown.
        List<LuCameraModel> devlist = LuPPCSDataCenter.getInstance().getDevlist();
        if (devlist == null)
            return;
        String sendToLocal = null;
        // Picks the first device whose id occurs anywhere in the body. For example, "Alarm on
        // ABC123" matches a device with id ABC123; a body naming no known device is dropped.
        for (LuCameraModel model : devlist) {
            if (message.contains(model.devId)) {
                sendToLocal = model.devId;
                break;
            }
        }

        if (sendToLocal == null)
            return;

        Log.d("Service", "will show notification..." + sendToLocal);
        // Both title and body get an "FCM" prefix before posting.
        doShowFCMNotification(sendToLocal, "FCM"+title, "FCM"+message);
    }


    /**
     * Decoding errors are not caught here: a malformed Base64 string throws out to the caller.
     */
    public void showNotifications(String uid, String dpsMsg, boolean isFCM) throws Exception{
        String devId = uid;
        byte[] decode = Base64.decode(dpsMsg.getBytes(), Base64.DEFAULT);
        // Strips brackets and quotes so a JSON-style array becomes plain comma-separated text,
        // e.g. ["ID1","door","lock"] becomes ID1,door,lock.
        String content = new String(decode).replace("[","").replace("]","").replace("\"","");
        String title = "";
        String body= "";
        // Exactly three fields means device id, message and status; the device id from the payload
        // then replaces uid.
        if(content.split(",").length==3){
            devId = content.split(",")[0];
            String status = content.split(",")[2];
            // A "lock" status uses the receive text with only the device id; any other status also
            // inserts the second field.
            if(status.equals("lock")){
                title = context.getString(R.string.recv_title);
                Log.v(className, "DPS_RecvNotify:content= " + content);
                body = String.format(context.getString(R.string.recv_content), devId);
                if(isFCM)
                {
                    body = "FCM" + body;
                }
            }else{
                title = context.getString(R.string.recv_title_dps);
                Log.v(className, "DPS_RecvNotify:content= " + content);
                String immMsg = content.split(",")[1];
                body = String.format(context.getString(R.string.recv_content_dps), devId, immMsg);
                if(isFCM)
                {
                    body = "FCM" + body;
                }
            }
        }else{
            // Any other field count keeps uid as the device id and tries the second field as the
            // message.
            try {
                title = context.getString(R.string.recv_title_dps);
                Log.v(className, "DPS_RecvNotify:content= " + content);
                String immMsg = content.split(",")[1];
                body = String.format(context.getString(R.string.recv_content_dps), devId, immMsg);

                if(isFCM)
                {
                    body = "FCM" + body;
                }
            } catch (Exception e) {
                title = context.getString(R.string.recv_title_dps);
                body = String.format(context.getString(R.string.recv_content_dps), devId, "");
                if(isFCM)
                {
                    body = "FCM" + body;
                }
            }
        }
        Log.v(className,"DPS_RecvNotify:"+devId);
        doShowFCMNotification(devId, title, body);
    }


    /**
     * Builds the tap target and posts the notification.
     */
    public void doShowFCMNotification(String deviceId, String title, String body) {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = null;
        // Once the main screen has been initialised, the tap opens the video screen for the device
        // directly; otherwise it starts the main screen with the device id in a bundle.
        if (MainActivity.g_didInitMainActivity) {
            Log.d("service", "will open video by fcm notification " + deviceId);
            notificationIntent = new Intent();
            notificationIntent.putExtra("devid", deviceId);
            notificationIntent.setClass(context, VideoActivity.class);
        } else {
            Log.d("service", "show fcm as background mode");
            Bundle bundle = new Bundle();
            bundle.putString("devid", deviceId);
            notificationIntent = new Intent();
            notificationIntent.putExtras(bundle);
            notificationIntent.setClass(context, MainActivity.class);
        }

        // Fixed request code 110 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites
        // its extras, so the tap always carries the device id of the latest notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 110, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);

        //版本兼容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every post; on Android 8+ re-creating an existing channel
            // does not change its sound or importance once it exists.
            String CHANNEL_ID = "Push";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Push",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131689472"), null);
            channel.enableVibration(true);
            if (mNM != null) {
                mNM.createNotificationChannel(channel);
            }

            Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.icon)
                    .setLargeIcon(bitmap)
                    .setContentIntent(contentIntent)
                    .setTicker(title)
                    .setContentText(body)
                    .setContentTitle(title)
                    .setAutoCancel(true)
                    .build();
            mNM.notify(0, notification);
        } else {

            // Before Android 8 there are no channels, so priority, vibration and sound are set on
            // the notification itself.
            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(R.mipmap.icon)
                    .setLargeIcon(bitmap)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setTicker(title)
                    .setContentText(body)
                    .setContentTitle(title)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .build();
            notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/2131689472");
            mNM.notify(0, notification);
        }
    }
}
