/*
 * Draws video frames that a decode thread hands in. displayVideo converts each YUV frame to an
 * ARGB bitmap and swaps it in under the view's lock. onDraw, on the UI thread, reads the latest
 * bitmap under the same lock and draws it centred and scaled to fit.
 */
package com.view.ppcs.DisplayManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import mykj.ppcstool.com.LuMediaDecoder;

/**
 * One video pane: draws the last decoded I420 frame, scaled to fit.
 */
public class LuDisplayView extends View {
    /**
     * Latest frame, shared between the decode and UI threads and guarded by this. It stays null
     * until the first frame, so nothing is drawn before then.
     */
    private Bitmap mFrame;
    private final Rect mDst = new Rect();

    public LuDisplayView(Context context) {
        this(context, null);
    }

    public LuDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called on the decode thread with a YUV420 planar frame.
     */
    public void displayVideo(byte[] yuv, int width, int height, int mode) {
        // The loop below reads the result as four bytes per pixel in R, G, B, A order. An empty
        // result means no frame, and the previous bitmap stays.
        byte[] rgba = LuMediaDecoder.convertYUV2RGB(yuv, width, height);
        if (rgba.length == 0) return;
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            // Masking with 0xff turns Java's signed bytes back into 0..255 before packing.
            colors[i] = Color.argb(rgba[4 * i + 3] & 0xff, rgba[4 * i] & 0xff, rgba[4 * i + 1] & 0xff, rgba[4 * i + 2] & 0xff);
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        synchronized (this) {
            mFrame = bitmap;
        }
        // postInvalidate, not invalidate, because this runs off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frame;
        synchronized (this) {
            frame = mFrame;
        }
        if (frame == null) return;
        // The smaller of the two ratios keeps the whole frame visible. For a 1080x1920 view and a
        // 640x480 frame the ratios are 1.6875 and 4, so the frame is drawn 1080x810 with a
        // 555-pixel band above and below.
        float scale = Math.min(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight());
        int w = (int) (frame.getWidth() * scale), h = (int) (frame.getHeight() * scale);
        mDst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        canvas.drawBitmap(frame, null, mDst, null);
    }
}
