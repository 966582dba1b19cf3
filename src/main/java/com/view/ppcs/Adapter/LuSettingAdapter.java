/*
 * Feeds a list of LuSettingItem entries to an Android list view, inflating a layout per cell type
 * and handing the view-holder work to a caller-supplied callback. setDataList replaces the entries
 * and refreshes the view. getView then asks the callback to create a holder for each freshly
 * inflated row and to update the holder on every bind, recycled rows included.
 */
package com.view.ppcs.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.view.ppcs.R;

import java.util.ArrayList;
import java.util.List;

public class LuSettingAdapter extends BaseAdapter {
    public final String TAG = this.getClass().getName();

    public Context m_context = null;
    private LayoutInflater Inflater = null;
    /**
     * The adapter's own copy of the entries; callers' lists are copied in, never kept.
     */
    private final List<LuSettingItem> mDataList = new ArrayList<>();
    private LuSettingAdapterCallback mInterface = null;

    public LuSettingAdapter(Context context) {
        super();
        // With a null context the inflater stays null.
        if (context == null) {
            return;
        }

        m_context = context;
        this.Inflater = LayoutInflater.from(m_context);
    }

    @Override
    public int getCount() {
        return this.mDataList.size();
    }

    @Override
    public Object getItem(int i) {
        // Out-of-range positions give null instead of throwing.
        if (i < 0 || i >= this.mDataList.size()) {
            return null;
        }

        return this.mDataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per cell-type code, 0 to 13, so the list recycles a row only into a
        // position with the same celltype.
        return LuSettingItem.LuSettingItemType_max;
    }

    @Override
    public int getItemViewType(int i) {
        LuSettingItem item = this.mDataList.get(i);

        return item.celltype;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LuSettingItem item = this.mDataList.get(i);
        View ret = view;
        Object holder = null;

        if (ret == null) {
            // Only the file-list and message cell types get a layout here.
            if (item.celltype == LuSettingItem.LuSettingItemType_devfile) {
                ret = Inflater.inflate(R.layout.view_lu_dev_filelist_item,null);
            } else if (item.celltype == LuSettingItem.LuSettingItemType_message) {
                ret = Inflater.inflate(R.layout.view_lu_dev_messsage_item,null);
            }

            if (ret != null){
                if (this.mInterface != null){
                    holder = this.mInterface.createHolder(i, ret);
                }

                if (holder != null) {
                    ret.setTag(holder);
                }
            }
        } else {
            // A recycled row carries the holder stored in its tag when it was first inflated.
            holder = ret.getTag();
        }

        if (this.mInterface != null){
            // Called on every bind; the holder is null when there was no callback or it returned
            // no holder at inflation.
            this.mInterface.updateHolder(i, holder);
        }

        return ret;
    }

    /**
     * A null list just clears the entries.
     */
    public void setDataList(List<LuSettingItem> dataList) {
        this.mDataList.clear();
        if (dataList != null) {
            this.mDataList.addAll(dataList);
        }

        this.notifyDataSetChanged();
    }

    public void setInterface(LuSettingAdapterCallback callback) {
        this.mInterface = callback;
    }

    public interface LuSettingAdapterCallback {
        Object createHolder(int position, View view);

        void updateHolder(int position, Object holder);
    }
}
