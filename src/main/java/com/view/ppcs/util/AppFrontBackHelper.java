/*
 * Counts started activities through application lifecycle callbacks to report when the app moves
 * to the front or the back. register stores the listener and hooks the callbacks. A count rising
 * from 0 to 1 reports onFront, and falling from 1 to 0 reports onBack. Only the started and
 * stopped events are used.
 */
package com.view.ppcs.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells when the app comes to the front (its first activity starts) and goes to the back (its
 * last started activity stops).
 */
public class AppFrontBackHelper {
    public interface OnAppStatusListener {
        void onFront();

        void onBack();
    }

    private OnAppStatusListener mListener;
    /**
     * Activities started and not yet stopped. Going from A to B, B starts before A stops, so the
     * count runs 1, 2, 1 and neither callback fires.
     */
    private int mStarted = 0;

    public void register(Application application, OnAppStatusListener listener) {
        mListener = listener;
        // Each call adds the callbacks again, so every call after the first makes each event count
        // more than once.
        application.registerActivityLifecycleCallbacks(mCallbacks);
    }

    private final Application.ActivityLifecycleCallbacks mCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // Post-increment compares the old value, so onFront fires only on the first start from
            // zero.
            if (mStarted++ == 0 && mListener != null) mListener.onFront();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--mStarted == 0 && mListener != null) mListener.onBack();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };
}
