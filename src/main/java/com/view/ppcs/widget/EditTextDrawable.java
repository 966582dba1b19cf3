/*
 * Text field that reports taps on its left or right compound drawable to a registered listener,
 * while still passing every touch to normal editing.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class EditTextDrawable extends AppCompatEditText {
    DrawableListener listener;

    public EditTextDrawable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextDrawable(Context context) {
        super(context);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable drawableLeft = getCompoundDrawables()[0];
        Drawable drawableRight = getCompoundDrawables()[2];
        // Only the finger-up event is checked. The hit zones are the strips between the plain
        // padding and the total padding, where a compound drawable sits. Example: width 300, right
        // padding 10 and total right padding 50 give a right zone of x from 251 to 289. The left
        // check runs first, and the event still reaches the superclass.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int startTouch = (int) event.getX();
            if (listener != null) {
                boolean isLeft = startTouch > this.getPaddingLeft() && startTouch < this.getTotalPaddingLeft();
                boolean isRight = startTouch > (this.getWidth() - this.getTotalPaddingRight()) &&
                        startTouch < (this.getWidth() - this.getPaddingRight());
                if (drawableLeft != null && isLeft) {
                    listener.onLeft();
                } else if (drawableRight != null && isRight) {
                    listener.onRight();
                }
            }
        }

        return super.onTouchEvent(event);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Before every draw the size is forced to 14 in scaled pixels, the default unit of
        // setTextSize, overriding any size set in XML or code.
        setTextSize(14);
        super.onDraw(canvas);
    }

    public interface DrawableListener {

        void onLeft();

        void onRight();
    }

    public void setDrawableListener(DrawableListener listener) {
        this.listener = listener;
    }
}
