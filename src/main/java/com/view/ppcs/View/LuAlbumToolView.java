/*
 * A toolbar view with delete, download and share buttons whose clicks are passed to a registered
 * LuAlbumToolViewCallback. Init inflates the layout, wires each button's click to the callback,
 * and then applies the local-album type, so by default only delete and share are visible.
 * setToolViewType chooses the visible buttons for one of three integer type codes. setEnabled
 * pushes the enabled state down to all three buttons. Clicks do nothing until setInterface
 * supplies a non-null callback.
 */
package com.view.ppcs.View;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.view.ppcs.R;

public class LuAlbumToolView extends LuBasicView {
    /**
     * Type codes accepted by setToolViewType; any other value leaves the current button visibility
     * as it is.
     */
    public static int LuToolViewType_local_album = 0;
    public static int LuToolViewType_dev_file = 1;
    public static int LuToolViewType_message = 2;
    private Context m_context = null;
    // button
    private LuLinearLayoutButton mDeleteBtn = null;
    private LuLinearLayoutButton mDownloadBtn = null;
    private LuLinearLayoutButton mShareBtn = null;
    // interface
    private LuAlbumToolViewCallback mInterface = null;

    /**
     * Each method is called, with no arguments, from the click handler of the matching button.
     */
    public interface LuAlbumToolViewCallback {
        public void willDeleteFiles();
        public void willDownloadFiles();
        public void willShareFiles();
    }

    public LuAlbumToolView(@NonNull Context context) {
        super(context);
        Init(context);
    }

    public LuAlbumToolView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuAlbumToolView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    private void Init(Context context)
    {
        m_context = context;
        // set layout files
        LayoutInflater.from(context).inflate(R.layout.view_lu_album_tool, this, true);

        Log.d(TAG, "....hellooo");

        // These lookups must come after the inflate above, because the button ids only exist once
        // the layout has been attached to this view.
        mDeleteBtn = findViewById(R.id.delete_btn);
        mDeleteBtn.setTitleText(R.string.global_delete);
        mDeleteBtn.setImageResource(R.mipmap.btn_shan_def, R.mipmap.btn_shan_dis);
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check makes a tap harmless before setInterface is called or after it
                // has been given null.
                if (mInterface != null) {
                    mInterface.willDeleteFiles();
                }
            }
        });

        mDownloadBtn = findViewById(R.id.download_btn);
        mDownloadBtn.setTitleText(R.string.liveview_download);
        mDownloadBtn.setImageResource(R.mipmap.btn_fen_def, R.mipmap.btn_fen_dis);
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInterface != null) {
                    mInterface.willDownloadFiles();
                }
            }
        });

        mShareBtn = findViewById(R.id.share_btn);
        mShareBtn.setTitleText(R.string.global_share);
        mShareBtn.setImageResource(R.mipmap.btn_fen_def, R.mipmap.btn_fen_dis);
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInterface != null) {
                    mInterface.willShareFiles();
                }
            }
        });

        // default is local album file
        setToolViewType(LuToolViewType_local_album);
    }

    /**
     * Local album shows delete and share, device file shows delete and download, and message shows
     * delete only. GONE is used so that hidden buttons take no space in the toolbar.
     */
    public void setToolViewType(int type)
    {
        if (type == LuToolViewType_local_album) {
            mDownloadBtn.setVisibility(View.GONE);
            mShareBtn.setVisibility(View.VISIBLE);
            mDeleteBtn.setVisibility(View.VISIBLE);
        } else if (type == LuToolViewType_dev_file) {
            mDownloadBtn.setVisibility(View.VISIBLE);
            mShareBtn.setVisibility(View.GONE);
            mDeleteBtn.setVisibility(View.VISIBLE);
        } else if (type == LuToolViewType_message) {
            mDownloadBtn.setVisibility(View.GONE);
            mShareBtn.setVisibility(View.GONE);
            mDeleteBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forwarding to each button makes their own setEnabled tint the title and icons. Hidden
     * buttons are updated too, so they already have the right state when a type change shows them.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        mDeleteBtn.setEnabled(enabled);
        mShareBtn.setEnabled(enabled);
        mDownloadBtn.setEnabled(enabled);
    }

    /**
     * Replaces any earlier callback; passing null detaches it.
     */
    public void setInterface(LuAlbumToolViewCallback callback)
    {
        mInterface = callback;
    }
}
