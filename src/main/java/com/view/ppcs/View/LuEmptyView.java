/*
 * A placeholder view showing one icon and one line of text. Init inflates its layout and tints the
 * icon with the theme color. setEmptyInfo then fills both the text and the icon from resource ids.
 * The callback interface declares no methods, so setInterface only stores the object.
 */
package com.view.ppcs.View;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.ppcs.R;

public class LuEmptyView extends LuBasicView {
    private Context m_context = null;
    public interface LuEmptyViewCallback {
    }

    // interface
    private LuEmptyViewCallback mInterface = null;

    // control
    private ImageView mImageView = null;
    private TextView mTextView = null;

    public LuEmptyView(@NonNull Context context) {
        super(context);
        Init(context);
    }

    public LuEmptyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuEmptyView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    private void Init(Context context)
    {
        m_context = context;
        // set layout files
        LayoutInflater.from(context).inflate(R.layout.view_lu_empty_view, this, true);

        mImageView = findViewById(R.id.imageview);
        // The filter belongs to the ImageView, so it stays in place when setEmptyInfo swaps the
        // image, and every icon shows in the theme color.
        mImageView.setColorFilter(ContextCompat.getColor(m_context, R.color.theamColor));

        mTextView = findViewById(R.id.title_textview);
    }

    public void setInterface(LuEmptyViewCallback callback)
    {
        mInterface = callback;
    }

    /**
     * Both arguments are resource ids: textPrompt is a string resource and imageId is a drawable
     * or mipmap.
     */
    public void setEmptyInfo(int textPrompt, int imageId)
    {
        mTextView.setText(textPrompt);
        mImageView.setImageResource(imageId);
    }
}
