/*
 * Supplies rows for picking a camera, each labelled with the alias followed by the device ID in
 * parentheses. In local mode the first row is a fixed all-devices entry and every row uses the
 * normal colour. In the other mode offline cameras are drawn in a dimmer colour. Each setData call
 * sets the mode, which applies to every row on the next redraw.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceSelAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Public, so callers can read the picked camera by position; in local mode index 0 is labelled
     * as all devices whatever model it holds.
     */
    public List<LuCameraModel> idList = new ArrayList<>();
    private boolean isLocal;

    public DeviceSelAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<LuCameraModel> list, boolean isLocal) {
        // The mode is stored even when list is null, but no redraw is requested then, so it only
        // shows once the list redraws for another reason.
        this.isLocal = isLocal;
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
            convertView = View.inflate(mContext, R.layout.item_list_device_sel, null);
            viewHolder.idTv = convertView.findViewById(R.id.id_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        LuCameraModel camera = idList.get(position);
        if (isLocal) {
            viewHolder.idTv.setTextColor(mContext.getResources().getColor(R.color.translucent_black));
            if (position == 0) {
                viewHolder.idTv.setText(R.string.global_all_devices);
            } else {
                // Example: alias Front and ID ABC123 give the label Front(ABC123).
                String str = camera.camAlias + "(" + camera.devId + ")";
                viewHolder.idTv.setText(str);
            }
        } else {
            // The colour is set in both branches so a recycled row does not keep the grey of an
            // offline camera.
            if (!camera.isOnline())
                viewHolder.idTv.setTextColor(mContext.getResources().getColor(R.color.line_color));
            else
                viewHolder.idTv.setTextColor(mContext.getResources().getColor(R.color.translucent_black));
            String str = camera.camAlias + "(" + camera.devId + ")";
            viewHolder.idTv.setText(str);
        }

        return convertView;
    }

    class ViewHolder {
        TextView idTv;
    }
}
