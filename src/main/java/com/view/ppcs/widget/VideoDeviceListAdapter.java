/*
 * Lists video files on a device with name, time, size and a download state label. setData copies
 * the file models and redraws. getView reuses rows through a ViewHolder in the row's tag and maps
 * each model's downloadState to one of four string resources.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuDevFileManager;
import com.view.ppcs.R;

import java.util.ArrayList;
import java.util.List;

public class VideoDeviceListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Only references are copied, so changes to a model's fields show on the next redraw without
     * another setData call.
     */
    private List<LuDevFileManager.LuDevFileModel> videoList = new ArrayList<>();

    public VideoDeviceListAdapter(Context context) {
        mContext = context;
    }

    /**
     * A null list is ignored and no redraw is requested.
     */
    public void setData(List<LuDevFileManager.LuDevFileModel> list) {
        if (list != null) {
            videoList.clear();
            videoList.addAll(list);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return videoList.size();
    }

    @Override
    public Object getItem(int position) {
        return videoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_list_device_video, null);
            viewHolder.nameTv = convertView.findViewById(R.id.name_tv);
            viewHolder.timeTv = convertView.findViewById(R.id.time_tv);
            viewHolder.sizeTv = convertView.findViewById(R.id.size_tv);
            viewHolder.stateTv = convertView.findViewById(R.id.state_tv);
            viewHolder.progressBar = convertView.findViewById(R.id.state_progress);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        LuDevFileManager.LuDevFileModel videoFile = videoList.get(position);
        viewHolder.nameTv.setText(videoFile.displayName);
        // The time text is shown exactly as stored.
        viewHolder.timeTv.setText(videoFile.time);
        viewHolder.sizeTv.setText(videoFile.strFileSize);
        int state = videoFile.downloadState;
        // Succeeded, waiting and downloading each get their own label, and any other state value,
        // including unknown ones, shows as not downloaded. Example: a file in the wait state keeps
        // the wait label until its state changes and the list redraws.
        if (state == LuDevFileManager.LuDownloadState_succeed) {
            viewHolder.stateTv.setText(R.string.lu_download_state_downloaded);
        } else if (state == LuDevFileManager.LuDownloadState_wait) {
            viewHolder.stateTv.setText(R.string.lu_download_state_wait);
        } else if (state == LuDevFileManager.LuDownloadState_downloading) {
            viewHolder.stateTv.setText(R.string.lu_download_state_waiting);
        } else {
            viewHolder.stateTv.setText(R.string.lu_download_state_not_download);
        }
        return convertView;
    }

    class ViewHolder {
        TextView nameTv;
        TextView timeTv;
        TextView sizeTv;
        TextView stateTv;
        ProgressBar progressBar;
    }
}
