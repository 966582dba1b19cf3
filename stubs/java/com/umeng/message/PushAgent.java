/*
 * Stand-in for the Umeng push agent (a push service, not rebuilt here): register answers with a
 * device token it makes; the click handler is kept so that a run can hand it a message.
 */
package com.umeng.message;

import android.content.Context;

import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;
    private UmengNotificationClickHandler clickHandler;
    /**
     * Made locally at random; Umeng's server issues real tokens.
     */
    private final String deviceToken = "um" + UUID.randomUUID().toString().replace("-", "");

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    public void register(final IUmengRegisterCallback callback) {
        new Thread() {
            public void run() {
                callback.onSuccess(deviceToken);
            }
        }.start();
    }

    public void setDisplayNotificationNumber(int number) {
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return clickHandler;
    }

    public void onAppStart() {
    }
}
