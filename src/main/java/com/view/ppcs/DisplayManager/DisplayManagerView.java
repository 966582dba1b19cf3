/*
 * Wraps one full-size LuDisplayView in a FrameLayout and turns touches on it into listener
 * callbacks. The constructor adds the pane and currentDisplay hands it out. onTouchEvent keeps the
 * x of each press, so that on release it can tell a tap from a horizontal swipe.
 */
package com.view.ppcs.DisplayManager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Hosts the video display panes; this app shows one pane. A tap reports onTouchStart, a
 * horizontal fling onSwipeOnDisplay.
 */
public class DisplayManagerView extends FrameLayout {
    public interface OnDisplayManagerViewListener {
        void onTouchStart();

        void onSelectionChanged(LuDisplayView oldView, LuDisplayView newView);

        void onSwipeOnDisplay(LuDisplayView display, int nDirection);
    }

    /**
     * May be null. Then a release is not consumed here and passes to the FrameLayout default.
     */
    private OnDisplayManagerViewListener mListener;
    private LuDisplayView mDisplay;
    private int mLayout = 1;
    private int mDisplayNum = 1;
    private boolean mExclusive = true;
    /**
     * X position of the last ACTION_DOWN. The following ACTION_UP measures its distance against
     * it.
     */
    private float mDownX;

    public DisplayManagerView(Context context) {
        this(context, null);
    }

    public DisplayManagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDisplay = new LuDisplayView(context);
        addView(mDisplay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnDisplayManagerViewListener(OnDisplayManagerViewListener listener) {
        mListener = listener;
    }

    /** Panes per row. */
    public void setLayout(int layout) {
        mLayout = layout;
    }

    public void setDisplayNum(int num) {
        mDisplayNum = num;
    }

    /** Whether one pane fills the view. */
    public void setExclusive(boolean exclusive) {
        mExclusive = exclusive;
    }

    public LuDisplayView currentDisplay() {
        return mDisplay;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            // Consuming ACTION_DOWN is what makes Android deliver the rest of the gesture,
            // including ACTION_UP, to this view.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
            float dx = event.getX() - mDownX;
            // The swipe threshold is a quarter of the view width. With width 1080 the threshold is
            // 270: dx 300 reports direction 1, dx -300 reports -1, and dx 100 counts as a tap.
            if (Math.abs(dx) > getWidth() / 4f) {
                mListener.onSwipeOnDisplay(mDisplay, dx > 0 ? 1 : -1);
            } else {
                mListener.onTouchStart();
            }
            return true;
        }
        // Move and cancel events, and releases with no listener, fall through to the default
        // handling.
        return super.onTouchEvent(event);
    }
}
