/*
 * Receives Firebase Cloud Messaging callbacks. Messages with a "payload" data key go to
 * Notifications.showNotifications, with "body" used as the device id. All other messages pass
 * their notification title and body to sendNotification. New tokens are stored with AiPNSDK and
 * then uploaded on a separate thread.
 */
package com.view.ppcs.push.google;

import android.util.Log;

import com.albelio.AiPNSDK;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.view.ppcs.AppApplication;
import com.view.ppcs.push.Notifications;

public class MyFCMService extends FirebaseMessagingService {
    private static final String TAG = "MyFCMService";
    private String appName="IPIntercam";

    public MyFCMService(){
        Log.e(TAG, "OnCreate");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "Message data payload: " + remoteMessage.getData());
        try {
            // Any exception from either path, including a bad payload, is caught below and only
            // printed.
            if (remoteMessage.getData().containsKey("payload")) {
                String uid = remoteMessage.getData().get("body");
                String dpsMsg = remoteMessage.getData().get("payload");
                Notifications.getInstance(getApplicationContext()).showNotifications(uid, dpsMsg, true);
            } else {
                // A message with neither a payload key nor a notification part makes
                // getNotification() return null; the resulting exception is caught below.
                Notifications.getInstance(getApplicationContext()).sendNotification(getApplicationContext(),
                        remoteMessage.getNotification().getTitle(),
                        remoteMessage.getNotification().getBody());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken FCM: " + token);
        // A null token is ignored: nothing is stored or uploaded.
        if(token==null)
            return;
        AiPNSDK.getInstance().setFCMToken(token);
        // The upload runs on its own thread rather than the thread that delivered the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppApplication.uploadPushToken();
            }
        }).start();
    }
}
