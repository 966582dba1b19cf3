/*
 * Binds one message list row from a LuMessageModel: the title shows the message timestamp, the
 * second line shows the given date text plus the type label, and the select icon mirrors the
 * model's flag but shows only in edit mode.
 */
package com.view.ppcs.Adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.ppcs.R;

public class LuMessageListItemViewHolde {
    private LuMessageModel model = null;
    private Context m_context = null;
    private boolean mIsEdit = false;

    public ImageView previewImageView;
    public TextView nameTextView;
    public TextView timeTextView;
    public ImageView selectImgView;

    public LuMessageListItemViewHolde(Context context,View view) {
        m_context = context;
        previewImageView = view.findViewById(R.id.preview_imageview);
        nameTextView = view.findViewById(R.id.filename_textview);
        timeTextView = view.findViewById(R.id.filetime_textview);
        selectImgView = view.findViewById(R.id.select_imageview);
    }

    public void updateModel(Context context, String dateStr, LuMessageModel model,boolean isEdit){
        mIsEdit = isEdit;
        this.model = model;

        nameTextView.setText(model.datetimeStr);
        // dateStr comes from the caller, not the model; getTypeStr turns the numeric type into a
        // localized label.
        timeTextView.setText(dateStr +" "+model.getTypeStr(context));

        selectImgView.setSelected(model.isSelected);

        if(isEdit == true){
            selectImgView.setVisibility(View.VISIBLE);
        }else{
            selectImgView.setVisibility(View.INVISIBLE);
        }
    }

}
