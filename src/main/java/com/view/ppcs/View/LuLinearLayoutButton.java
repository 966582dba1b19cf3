/*
 * A compound button with a title and one icon, placed either left or right of the title. Init
 * inflates the layout and selects the left icon. setEnabled recolors the title and tints both
 * icons with either the normal or the disabled color from resources. setImageResource records a
 * normal and a disabled image id and puts the normal one on the left icon.
 */
package com.view.ppcs.View;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.ppcs.R;

public class LuLinearLayoutButton extends LuBasicView {
    private Context m_context = null;
    // control
    private TextView mTitleTextView = null;
    private ImageView mLeftImageView = null;
    private ImageView mRightImageView = null;
    private int mNormalResid;
    private int mDisableResid;

    public LuLinearLayoutButton(@NonNull Context context) {
        super(context);
        Init(context);
    }

    public LuLinearLayoutButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuLinearLayoutButton(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    private void Init(Context context)
    {
        m_context = context;
        // set layout files
        LayoutInflater.from(context).inflate(R.layout.view_lu_linearlayout_button, this, true);
        mTitleTextView = findViewById(R.id.title_textview);
        mLeftImageView = findViewById(R.id.left_imageview);
        mRightImageView = findViewById(R.id.right_imageview);
        // Defaults to the icon on the left of the title.
        setContentMode(1);
    }

    /**
     * Mode 1 shows the left icon and hides the right one; any other value, 0 included, does the
     * reverse.
     */
    public void setContentMode(int mode)
    {
        if (mode == 1) {
            // 图片在左
            mRightImageView.setVisibility(View.GONE);
            mLeftImageView.setVisibility(View.VISIBLE);
        } else {
            // 图片在右
            mRightImageView.setVisibility(View.VISIBLE);
            mLeftImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Both icons are tinted even while hidden, so a later setContentMode switch keeps the current
     * state color.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        int color;
        if (enabled) {
            color = ContextCompat.getColor(m_context, R.color.generalTextColor);
        } else {
            color = ContextCompat.getColor(m_context, R.color.disableStateColor);
        }

        mTitleTextView.setTextColor(color);
        mLeftImageView.setColorFilter(color);
        mRightImageView.setColorFilter(color);
    }

    public void setTitleText(int titleResid)
    {
        mTitleTextView.setText(titleResid);
    }

    /**
     * Both ids are stored; only idNormal is displayed here, and only on the left icon.
     */
    public void setImageResource(int idNormal, int idDisable)
    {
        mNormalResid = idNormal;
        mDisableResid = idDisable;

        mLeftImageView.setImageResource(mNormalResid);
    }
}
