/*
 * Lists device IDs found on the local network and marks each as new or already added. It decides
 * this by asking the PPCS data center at bind time for a camera model with that ID. setData copies
 * the IDs, and getView reuses rows through a ViewHolder kept in the row's tag.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;

import java.util.ArrayList;
import java.util.List;

public class LanAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Public, so callers can read the ID behind a tapped row by position.
     */
    public List<String> idList = new ArrayList<>();

    public LanAdapter(Context context) {
        mContext = context;
    }

    /**
     * A null list leaves the rows unchanged. Duplicate IDs are kept and shown once per copy.
     */
    public void setData(List<String> list) {
        if (list != null) {
            idList.clear();
            idList.addAll(list);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return idList.size();
    }

    @Override
    public Object getItem(int position) {
        return idList.get(position);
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
            convertView = View.inflate(mContext, R.layout.item_list_lan_device, null);
            viewHolder.idTv = convertView.findViewById(R.id.id_tv);
            viewHolder.statusTv = convertView.findViewById(R.id.status_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String lanId = idList.get(position);
        viewHolder.idTv.setText(lanId);
        LuCameraModel model = LuPPCSDataCenter.getInstance().camModelForDevID(lanId);
        // No model for this ID means the device is not yet known to the data center. The status is
        // set in both branches so a recycled row shows the correct one.
        if (model == null) {
            viewHolder.statusTv.setText(R.string.device_add_lan_new);
        } else {
            viewHolder.statusTv.setText(R.string.device_add_lan_exist);
        }
        return convertView;
    }

    class ViewHolder {
        TextView idTv;
        TextView statusTv;
    }
}
