/*
 * A FrameLayout base for the custom views, providing a short log tag and a repeating timer.
 * startTimer creates a Handler and posts a runnable that calls timerAction and then reposts itself
 * every given number of milliseconds. stopTimer removes the runnable and ends the loop. Subclasses
 * override timerAction for per-tick work, and mTimerCount counts the ticks since the last
 * startTimer.
 */
package com.view.ppcs.View;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class LuBasicView extends FrameLayout {
    /**
     * Starts as the full class name; init cuts it to the simple name, so
     * com.view.ppcs.View.LuEmptyView becomes LuEmptyView.
     */
    public String TAG = this.getClass().getName();
    private Handler mHandler = null;
    private boolean isStartTimer = false;
    private MyRunnable mRunnable = null;
    private int mTimerMSecond = 0;
    public int mTimerCount = 0;

    private class MyRunnable implements Runnable {
        @Override
        public void run() {
            timerAction();
            if (mHandler != null) {
                // Reposting from inside run keeps the timer repeating. The null check ends the
                // loop once stopTimer has cleared mHandler.
                mHandler.postDelayed(this, mTimerMSecond);
            }
        }
    }

    public LuBasicView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public LuBasicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LuBasicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // use the simple class name as log tag
        TAG = this.getClass().getName();
        int last = TAG.lastIndexOf(".");
        if (last > 0) {
            TAG = TAG.substring(last + 1);
        }
    }

    public void startTimer(int duration) {
        mTimerCount = 0;
        mTimerMSecond = duration;

        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (isStartTimer) {
                        // do timer
                        timerAction();
                    }
                }
            };
        }

        // Only the first call after a stop posts the runnable. A repeat call while the timer runs
        // resets the count and changes the period for later ticks, but does not post a second
        // runnable.
        if (mRunnable == null) {
            mRunnable = new MyRunnable();
            mHandler.postDelayed(mRunnable, mTimerMSecond);
        }
    }

    public void stopTimer() {
        isStartTimer = false;

        Log.d(TAG, "stopTimer...");
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
            mHandler = null;
        }
    }

    public void timerAction() {
        Log.d(TAG, "timer action...");
        mTimerCount ++;

        // subclasses override this to act on each tick after startTimer
    }
}
