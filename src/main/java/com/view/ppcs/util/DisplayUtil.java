package com.view.ppcs.util;

import android.content.Context;

/**
 * The screen size in pixels, in the current orientation.
 */
public class DisplayUtil {
    /**
     * Read again after rotation, as width and height swap.
     */
    public static int widthPixels(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int heightPixels(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }
}
