/*
 * Small working replacement for HappyBubble's BubbleDialog (not served by a registry): a dialog
 * that shows a content view next to the view that was clicked.
 */
package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class BubbleDialog extends Dialog {
    public enum Position {LEFT, TOP, RIGHT, BOTTOM}

    private View contentView;
    private View clickedView;
    private Position position = Position.BOTTOM;
    private boolean calBar;

    public BubbleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public BubbleDialog setBubbleContentView(View view) {
        contentView = view;
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        // The content is shown bare, with no bubble outline or arrow; the library draws one around
        // it.
        setContentView(view);
        return this;
    }

    public BubbleDialog setClickedView(View view) {
        clickedView = view;
        return this;
    }

    public BubbleDialog setPosition(Position position) {
        this.position = position;
        return this;
    }

    public BubbleDialog setTransParentBackground() {
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return this;
    }

    /** Whether the status bar height is taken off the anchor's screen position. */
    public BubbleDialog calBar(boolean calBar) {
        this.calBar = calBar;
        return this;
    }

    @Override
    public void show() {
        if (clickedView != null) {
            int[] loc = new int[2];
            clickedView.getLocationOnScreen(loc);
            int bar = 0;
            if (calBar) {
                int id = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (id > 0) bar = getContext().getResources().getDimensionPixelSize(id);
            }
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.x = loc[0];
            lp.y = loc[1] - bar;
            // LEFT and TOP leave the dialog at the anchor's top-left corner, while the library
            // puts the bubble to the left of or above the clicked view.
            if (position == Position.BOTTOM) lp.y += clickedView.getHeight();
            if (position == Position.RIGHT) lp.x += clickedView.getWidth();
            getWindow().setAttributes(lp);
        }
        super.show();
    }
}
