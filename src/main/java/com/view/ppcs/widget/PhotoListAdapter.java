/*
 * Feeds a RecyclerView of local photo and video thumbnails and passes taps and long presses on a
 * thumbnail to one optional listener as a position. Each holder records the position it was last
 * bound to, and its click handlers report that value. Images are loaded with Glide from each
 * file's preview path, and video files get a play icon overlay.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.view.ppcs.DataCenter.LuLocalFileModel;
import com.view.ppcs.R;

import java.util.ArrayList;
import java.util.List;

public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.ViewHolder> {
    private Context mContext;
    private List<LuLocalFileModel> fileList = new ArrayList<>();
    private OnRecyclerViewListener onRecyclerViewListener;
    private ImageLoader imageLoader;

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    public interface OnRecyclerViewListener {
        void onItemClick(int position);

        boolean onItemLongClick(int position);
    }

    public PhotoListAdapter(Context context) {
        mContext = context;
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * A null list keeps the current files, but a full redraw is requested in every case.
     */
    public void setData(List<LuLocalFileModel> list) {
        if (list != null) {
            fileList.clear();
            fileList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PhotoListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_list_photo, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PhotoListAdapter.ViewHolder viewHolder, int position) {
        LuLocalFileModel file = fileList.get(position);
        // The position is stored on each bind because holders are recycled, so a click reports the
        // position of the file the holder shows now.
        viewHolder.position = position;

        // Visibility is set both ways so a recycled holder does not keep a play icon from a video.
        if (file.isVideo) {
            viewHolder.playImg.setVisibility(View.VISIBLE);
        } else {
            viewHolder.playImg.setVisibility(View.GONE);
        }

        // Glide ties the request to the image view, so rebinding a recycled holder replaces its
        // earlier load.
        Glide.with(viewHolder.photoImg)
                .load(file.previewPath)
                .into(viewHolder.photoImg);
    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView photoImg;
        ImageView playImg;
        public int position;

        public ViewHolder(View itemView) {
            super(itemView);
            photoImg = itemView.findViewById(R.id.photo_img);
            playImg = itemView.findViewById(R.id.play_img);
            // Only the thumbnail image listens, so taps elsewhere in the item view are not
            // reported.
            photoImg.setOnClickListener(this);
            photoImg.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (onRecyclerViewListener != null) {
                onRecyclerViewListener.onItemClick(position);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (onRecyclerViewListener != null) {
                return onRecyclerViewListener.onItemLongClick(position);
            }
            // Without a listener the long press is not consumed.
            return false;
        }
    }
}
