/*
 * Pages through message pictures with a ViewPager and deletes the one shown. The two list extras
 * are parallel: URL i belongs to message id i. deleteCurrent removes both at the same index so
 * they stay aligned. The adapter reads the URL list directly, so after a delete it is told to
 * rebuild its pages.
 */
package com.view.ppcs.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.view.ppcs.Adapter.LuMessageSQLiteOpenHelper;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.fragment.MessageFragment;

import java.util.ArrayList;

/**
 * Shows the pictures of alarm messages from "index" ("dataArray": picture URLs, "fileidArray":
 * the message ids); delete removes the message on the page shown.
 */
public class LuLocalImagePreviewActivity extends BaseActivity {
    private ArrayList<String> mUrls;
    private ArrayList<String> mMsgIds;
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_local_image_preview);
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The extras must be present and both lists non-null. Otherwise the getters or the
        // adapter's size call throw.
        mUrls = extras.getStringArrayList("dataArray");
        mMsgIds = extras.getStringArrayList("fileidArray");
        setTitle("");
        setRightTitle(getString(R.string.global_delete));
        findViewById(R.id.right_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCurrent();
            }
        });
        mPager = findViewById(R.id.image_pager);
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mUrls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(LuLocalImagePreviewActivity.this);
                // ImageLoader fills the new ImageView asynchronously, so the page appears before
                // its picture loads.
                ImageLoader.getInstance().displayImage(mUrls.get(position), image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes notifyDataSetChanged drop and recreate every page. Pages
                // after a removed index then show their shifted URL instead of a stale one.
                return POSITION_NONE;
            }
        });
        // Jumps without animation to the picture that was tapped. Index 0 is used when the extra
        // is absent.
        mPager.setCurrentItem(extras.getInt("index", 0), false);
    }

    private void deleteCurrent() {
        int index = mPager.getCurrentItem();
        // Skips the delete when the id list is shorter than the URL list at this position.
        if (index >= mMsgIds.size()) return;
        // Ids arrive as decimal strings. A non-numeric id throws NumberFormatException here.
        LuMessageSQLiteOpenHelper.getInstance(this).deleteMessage(Long.parseLong(mMsgIds.get(index)));
        // Static flag on MessageFragment that records a message was deleted.
        MessageFragment.didDeleteMsg = true;
        mMsgIds.remove(index);
        mUrls.remove(index);
        mPager.getAdapter().notifyDataSetChanged();
        // Example: with two pictures, deleting index 1 leaves both lists at size 1 and the pager
        // on index 0. Deleting that one too empties the lists and closes the screen.
        if (mUrls.isEmpty()) finish();
    }
}
