/*
 * Shows Wi-Fi networks held as JSON objects, each with an ssid and a signal value. Each row
 * displays the network name and one of three signal icons. An entry with an empty ssid and a
 * signal of -1 is shown instead as an option for another network, with a transparent icon.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.ppcs.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Public, so callers can read the JSON behind a tapped row by position.
     */
    public List<JSONObject> wifiInfoList = new ArrayList<>();

    public WifiAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<JSONObject> list) {
        if (list != null) {
            wifiInfoList.clear();
            wifiInfoList.addAll(list);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return wifiInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return wifiInfoList.get(position);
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
            convertView = View.inflate(mContext, R.layout.item_list_wifi, null);
            viewHolder.sidTv = convertView.findViewById(R.id.wifi_id_tv);
            viewHolder.levelIv = convertView.findViewById(R.id.wifi_level_iv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            // getString and getInt throw JSONException when a key is missing or cannot be
            // converted. The catch below then leaves the row as it was, so a recycled row can keep
            // another network's text and icon.
            String sid = wifiInfoList.get(position).getString("ssid");
            int sig = wifiInfoList.get(position).getInt("sig");
            viewHolder.sidTv.setText(sid);
            if (sid.equals("") && sig == -1) {
                viewHolder.sidTv.setText(R.string.dev_setting_wifi_other);
                viewHolder.levelIv.setBackgroundResource(R.color.translucent);
            } else {
                viewHolder.sidTv.setText(sid);
                // Signal buckets: below 30 gives level one, 30 to 59 gives level two, and 60 or
                // above gives level three. Example: sig 45 shows level two, and a negative value
                // with a non-empty ssid shows level one.
                if (sig < 30) {
                    viewHolder.levelIv.setBackgroundResource(R.mipmap.wifilevel_1);
                } else if (sig < 60) {
                    viewHolder.levelIv.setBackgroundResource(R.mipmap.wifilevel_2);
                } else {
                    viewHolder.levelIv.setBackgroundResource(R.mipmap.wifilevel_3);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    class ViewHolder {
        TextView sidTv;
        ImageView levelIv;
    }
}
