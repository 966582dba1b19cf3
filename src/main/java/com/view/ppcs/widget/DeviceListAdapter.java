/*
 * Binds a list of camera models to device rows, each showing alias, device ID, last snapshot
 * thumbnail and a coloured connection status read from the device state center at bind time.
 * setData copies the caller's list and requests a redraw. getView then reuses recycled rows
 * through a ViewHolder kept in each row's tag. The three settings views in a row share one click
 * listener passed to the constructor, and each carries the row's device ID as its tag so that
 * listener can tell which device was tapped. Status is not cached here, so a change in device
 * state only shows once the list is redrawn.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDeviceStateCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private Context mContext;
    private View.OnClickListener settingsOnClickListener;
    /**
     * The adapter owns this copy, and setData replaces it whole, so later changes to the caller's
     * list are not seen.
     */
    private List<LuCameraModel> deviceList = new ArrayList<>();
    private ImageLoader imageLoader;

    public DeviceListAdapter(Context context, View.OnClickListener listener) {
        mContext = context;
        settingsOnClickListener = listener;
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * A null list is ignored and leaves the current rows and display untouched; an empty list
     * clears all rows.
     */
    public void setData(List<LuCameraModel> list) {
        if (list != null) {
            deviceList.clear();
            deviceList.addAll(list);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row IDs are plain positions, so the same ID can belong to a different device after
        // setData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated and its child views looked up only once. Recycled rows get the
        // same holder back from the tag, so the listeners and selector drawable set here stay
        // attached across reuse.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_list_device_small, null);
            viewHolder.nameTv = convertView.findViewById(R.id.name_tv);
            viewHolder.statusTv = convertView.findViewById(R.id.status_tv);
            viewHolder.idTv = convertView.findViewById(R.id.id_tv);
            viewHolder.thumbnailIv = convertView.findViewById(R.id.thumbnail_iv);
            viewHolder.settingIv = convertView.findViewById(R.id.setting_iv);
            viewHolder.settingRl = convertView.findViewById(R.id.setting_rl);
            viewHolder.settingTimeRl = convertView.findViewById(R.id.setting_time_rl);
            // All three settings views report to the same listener; only the device ID tag set on
            // each bind tells the rows apart.
            viewHolder.settingIv.setOnClickListener(settingsOnClickListener);
            viewHolder.settingRl.setOnClickListener(settingsOnClickListener);
            viewHolder.settingTimeRl.setOnClickListener(settingsOnClickListener);
            UiUtil.setSelectorDrawable(viewHolder.settingIv, mContext.getResources().getColor(R.color.line_color),
                mContext.getResources().getColor(R.color.translucent_black));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        LuCameraModel camera = deviceList.get(position);
        // Tags are rewritten on every bind because a recycled row may have shown another device
        // before.
        viewHolder.settingIv.setTag(camera.devId);
        viewHolder.settingRl.setTag(camera.devId);
        viewHolder.settingTimeRl.setTag(camera.devId);
        viewHolder.nameTv.setText(camera.camAlias);
        viewHolder.statusTv.setText(LuDeviceStateCenter.getInstance().errorForDevid(camera.devId));
        viewHolder.idTv.setText(camera.devId);
        // When no snapshot exists the default icon is used. Setting an image in both branches
        // keeps a recycled row from showing the previous device's thumbnail.
        Bitmap bitmap = UiUtil.getLastSnap(mContext, camera);
        if (bitmap != null) {
            viewHolder.thumbnailIv.setImageBitmap(bitmap);
        } else {
            viewHolder.thumbnailIv.setImageResource(R.mipmap.icon_default);
        }

        // State 6 is handled before the switch.
        int state = LuDeviceStateCenter.getInstance().stateForDevID(camera.devId);
        // A denied device gets a fixed literal message rather than a string resource, and the time
        // row is hidden.
        if (state == LuDeviceStateCenter.LuDeviceState_denied) {
            viewHolder.statusTv.setText("不支持此地区访问");
            viewHolder.statusTv.setTextColor(mContext.getResources()
                    .getColor(R.color.text_black));
            viewHolder.settingTimeRl.setVisibility(View.GONE);
        } else {
            // Only state 1 shows the time row; every other state hides it, also on a recycled row.
            switch (state) {
                case LuDeviceStateCenter.LuDeviceState_offline:
                    viewHolder.statusTv.setText(R.string.global_offline);
                    viewHolder.statusTv.setTextColor(mContext.getResources()
                            .getColor(R.color.text_black));
                    viewHolder.settingTimeRl.setVisibility(View.GONE);
                    break;
                case LuDeviceStateCenter.LuDeviceState_online:
                    viewHolder.statusTv.setText(mContext.getString(R.string.global_online));
                    viewHolder.statusTv.setTextColor(mContext.getResources()
                            .getColor(R.color.title_blue));
                    boolean support = LuPPCSDataCenter.getInstance().supportTimeForDevid(camera.devId);
                    // Example: an online camera that the PPCS data center reports as supporting
                    // time settings shows the time row; an online camera without that support
                    // keeps it GONE.
                    viewHolder.settingTimeRl.setVisibility(support ? View.VISIBLE : View.GONE);
                    break;
                case LuDeviceStateCenter.LuDeviceState_pwd_error:
                    viewHolder.statusTv.setText(R.string.device_password_error_tip);
                    viewHolder.statusTv.setTextColor(mContext.getResources()
                            .getColor(R.color.text_black));
                    viewHolder.settingTimeRl.setVisibility(View.GONE);
                    break;
                case LuDeviceStateCenter.LuDeviceState_invalid_id:
                    viewHolder.statusTv.setText(R.string.global_invalid_id);
                    viewHolder.statusTv.setTextColor(mContext.getResources()
                            .getColor(R.color.text_black));
                    viewHolder.settingTimeRl.setVisibility(View.GONE);
                    break;
                case LuDeviceStateCenter.LuDeviceState_connect_over:
                    viewHolder.statusTv.setText(R.string.device_connect_tip);
                    viewHolder.statusTv.setTextColor(mContext.getResources()
                            .getColor(R.color.text_black));
                    viewHolder.settingTimeRl.setVisibility(View.GONE);
                    break;
                // Any state not matched above, including unknown values, is shown as connecting.
                default:
                    viewHolder.statusTv.setText(R.string.global_connecting);
                    viewHolder.statusTv.setTextColor(mContext.getResources()
                            .getColor(R.color.text_black));
                    viewHolder.settingTimeRl.setVisibility(View.GONE);
                    break;
            }
        }
        return convertView;
    }

    /**
     * Caches a row's child views so that binding a recycled row needs no findViewById lookups.
     */
    class ViewHolder {
        TextView nameTv;
        ImageView settingIv;
        TextView idTv;
        TextView statusTv;
        ImageView deleteIv;
        ImageView thumbnailIv;
        RelativeLayout settingRl;
        RelativeLayout settingTimeRl;
        ImageView playbackIv;
    }
}
