/*
 * Feeds a ViewPager from the adapter's own copy of the file list. setData replaces that copy and
 * notifies the pager, and getCount reports its size. instantiateItem builds each page in code: a
 * FrameLayout holding a FIT_CENTER image loaded by Glide and, for videos, a centred play icon. The
 * page view is also the key object, which isViewFromObject compares by identity and destroyItem
 * removes. Because getItemPosition returns POSITION_NONE, every notify rebuilds the live pages
 * instead of keeping them.
 */
package com.view.ppcs.widget.gallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.view.ppcs.DataCenter.LuLocalFileModel;
import com.view.ppcs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One page a local file: a photo shows the file, a video its preview with a play mark. Each
 * page carries its position as its tag and gets the click and long-click listeners.
 */
public class ImageAdapter extends PagerAdapter {
    private final Context mContext;
    private final View.OnLongClickListener mLongClick;
    private final View.OnClickListener mClick;
    /**
     * Filled only by setData, which copies the caller's elements in. Later changes to the caller's
     * list reach the pager only through another setData call.
     */
    private final List<LuLocalFileModel> mFiles = new ArrayList<>();

    public ImageAdapter(Context context, View.OnLongClickListener longClick, View.OnClickListener click) {
        mContext = context;
        mLongClick = longClick;
        mClick = click;
    }

    /**
     * The list must not be null, because addAll throws on null. Notifying after the copy makes the
     * pager read the new count.
     */
    public void setData(List<LuLocalFileModel> list) {
        mFiles.clear();
        mFiles.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFiles.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LuLocalFileModel file = mFiles.get(position);
        FrameLayout page = new FrameLayout(mContext);
        ImageView image = new ImageView(mContext);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        page.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A video shows its preview image and a photo shows the file itself. Glide fills the
        // ImageView later, so the page is added before its picture appears.
        Glide.with(mContext).load(file.isVideo ? file.previewPath : file.filePath).into(image);
        if (file.isVideo) {
            ImageView play = new ImageView(mContext);
            play.setImageResource(R.mipmap.play_icon);
            page.addView(play, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // The tag is the position when the page was built, so the shared click and long-click
        // listeners can tell pages apart.
        page.setTag(position);
        page.setOnClickListener(mClick);
        page.setOnLongClickListener(mLongClick);
        container.addView(page);
        // The returned object is the page itself, so it is what isViewFromObject and destroyItem
        // receive.
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** Pages are rebuilt after setData, so a deleted file's page goes. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
