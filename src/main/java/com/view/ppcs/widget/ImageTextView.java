/*
 * Text view that shows a single left drawable at a fixed 25dp square, taken from XML attributes or
 * set in code. onMeasure sets the drawable's bounds, and onDraw then attaches it as the left
 * compound drawable. A drawable passed to a setter therefore takes effect on a later draw after
 * invalidate.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.view.ppcs.R;
import com.view.ppcs.util.UiUtil;

public class ImageTextView extends AppCompatTextView {
    private Drawable drawableLeft;
    private int scaleWidth;
    private int scaleHeight;
    private Context context;

    public ImageTextView(Context context) {
        // This constructor skips init, so no drawable is shown until a setter is called.
        super(context);
        this.context = context;
    }

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs);
    }

    public ImageTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        // Attributes are read by index from the ImageTextView styleable, and both sizes default to
        // 20dp when absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageTextView);
        drawableLeft = typedArray.getDrawable(2);
        scaleWidth = typedArray.getDimensionPixelOffset(1, UiUtil.dip2px(context, 20));
        scaleHeight = typedArray.getDimensionPixelOffset(0, UiUtil.dip2px(context, 20));
        typedArray.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (drawableLeft != null) {
            // setCompoundDrawables draws a drawable at its existing bounds, so the bounds are set
            // here before onDraw attaches it.
            drawableLeft.setBounds(0, 0, UiUtil.dip2px(getContext(), 25), UiUtil.dip2px(getContext(), 25));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setCompoundDrawables(drawableLeft, null, null, null);
    }

    public void setDrawableLeft(Drawable drawableLeft) {
        this.drawableLeft = drawableLeft;
        invalidate();
    }

    public void setDrawableLeft(int imgId) {
        this.drawableLeft = getContext().getResources().getDrawable(imgId);
        invalidate();
    }

}
