/*
 * Binds one row of the device file list. updateModel fills the name, size and time views and
 * remembers the LuDevFileModel, and later download callbacks go through updateDownloadState, which
 * changes the row only when the file ID matches that model. The size label and the progress bar
 * both follow the download state, so updateModel must run before any state or progress update.
 */
package com.view.ppcs.Adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuDevFileManager;
import com.view.ppcs.R;

public class LuDevFileListItemViewHolde {
    public ImageView previewImageView;
    public TextView nameTextView;
    public TextView sizeTextView;
    public TextView timeTextView;
    public ImageView selectImgView;
    /**
     * Visible only while a file is downloading or waiting; see setDownloadState.
     */
    private ProgressBar progressBar;
    /**
     * Last value passed to setProgress; updateDownloadState supplies the percent fraction times
     * 100.
     */
    public int progress = 0;

    /**
     * Model bound by the latest updateModel call; null until then, so the state methods must not
     * run first.
     */
    private LuDevFileManager.LuDevFileModel fileModel = null;
    private Context m_context = null;
    private boolean mIsEdit = false;
    private int downloadState;

    public LuDevFileListItemViewHolde(Context context,View view) {
        m_context = context;
        previewImageView = view.findViewById(R.id.preview_imageview);
        nameTextView = view.findViewById(R.id.filename_textview);
        sizeTextView = view.findViewById(R.id.filesize_textview);
        timeTextView = view.findViewById(R.id.filetime_textview);
        progressBar = view.findViewById(R.id.progressbar);
        selectImgView = view.findViewById(R.id.select_imageview);
    }

    /**
     * The select icon mirrors the model's flag but shows only in edit mode; INVISIBLE keeps its
     * layout space either way.
     */
    public void updateModel(Context context, LuDevFileManager.LuDevFileModel model,boolean isEdit){
        mIsEdit = isEdit;
        fileModel = model;

        nameTextView.setText(model.displayName);
        sizeTextView.setText(model.strFileSize);
        timeTextView.setText(model.time);

        selectImgView.setSelected(model.isSelected);

        // Runs after the size text is set because setDownloadState rewrites the same label as the
        // size plus a state word.
        setDownloadState(context, model.downloadState);

        if(isEdit == true){
            selectImgView.setVisibility(View.VISIBLE);
        }else{
            selectImgView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Callbacks for other files are ignored. percent is a fraction and the cast truncates, so
     * 0.376 becomes progress 37.
     */
    public void updateDownloadState(Context context,int state, float percent, String fileID){
        if(!fileID.equals(fileModel.fileID)){
            return;
        }

        setDownloadState(context, state);
        setProgress((int) (percent * 100));
    }

    /**
     * Each branch writes the model's size, two tabs and a localized state label; the bar shows for
     * downloading and waiting, and is hidden for succeeded and any other value.
     */
    public void setDownloadState(Context context,int state){
        downloadState = state;
        switch (state){
            case LuDevFileManager.LuDownloadState_downloading:
                sizeTextView.setText(String.format("%s\t\t%s", fileModel.strFileSize, context.getString(R.string.lu_download_state_waiting)));
                progressBar.setVisibility(View.VISIBLE);
                break;
            case LuDevFileManager.LuDownloadState_wait:
                sizeTextView.setText(String.format("%s\t\t%s", fileModel.strFileSize, context.getString(R.string.lu_download_state_wait)));
                progressBar.setVisibility(View.VISIBLE);
                break;
            case LuDevFileManager.LuDownloadState_succeed:
                sizeTextView.setText(String.format("%s\t\t%s", fileModel.strFileSize, context.getString(R.string.lu_download_state_downloaded)));
                progressBar.setVisibility(View.INVISIBLE);
                break;
            default:
                sizeTextView.setText(String.format("%s\t\t%s", fileModel.strFileSize, context.getString(R.string.lu_download_state_not_download)));
                progressBar.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public void setProgress(int progress){
        this.progress = progress;
        progressBar.setProgress(progress);
    }


}
