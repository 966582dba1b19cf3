/*
 * Shows the user's camera list and routes taps and long presses to video, password, settings,
 * reconnect, delete and QR actions. The data center supplies the devices; refreshDevlist reorders
 * them into the static mDevList, which both the adapter and the click handlers index by position.
 * A broadcast receiver adds cameras found by LAN search and refreshes the list when device state
 * changes. Worker threads do reconnects, push-token upload and auto-reconnect. They hand list
 * redraws back to uiHandler through message 0, and message 2 carries a newly found device ID to
 * the AP-mode Wi-Fi prompt.
 */
package com.view.ppcs.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDeviceStateCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.VideoActivity;
import com.view.ppcs.activity.add.ManualActivity;
import com.view.ppcs.activity.add.MenuActivity;
import com.view.ppcs.activity.settings.AccPwdActivity;
import com.view.ppcs.activity.settings.SettingsActivity;
import com.view.ppcs.activity.settings.WifiActivity;
import com.view.ppcs.fragment.base.BaseFragment;
import com.view.ppcs.push.google.FcmUtil;
import com.view.ppcs.util.UiUtil;
import com.view.ppcs.widget.DeviceListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFragment extends BaseFragment {
    public Context m_context = null;
    public String TAG = "jdoe..DeviceFragment";
    /**
     * Set by initDate when the fragment is opened with a "did" argument and cleared again in
     * onPause.
     */
    private boolean isFormRecv;
    private String recvDid;
    private ListView deviceLv;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Kept as a field so the button listeners built inside initPasswordDialog can dismiss the
     * dialog that is created after them.
     */
    private AlertDialog passwordErrDialog;
    DeviceListAdapter adapter;
    /**
     * Shared by every dialog method here; each call replaces it with a fresh builder before use.
     */
    private AlertDialog.Builder builder;
    private View rootView;
    /**
     * True for the two seconds after a pull-to-refresh; item taps are ignored while it is set.
     */
    private boolean isRefreshing = false;

    private AlertDialog alertMenuDialog;

    /**
     * Static, so every instance of this fragment shares one list; it is cleared and refilled in
     * place rather than replaced, so the adapter and the position-based click handlers keep seeing
     * the same object.
     */
    public static List<LuCameraModel> mDevList = new ArrayList<LuCameraModel>();


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        m_context = getActivity();

        // The inflated view is cached across view recreation; it must be detached from its
        // previous parent before being returned, or adding it again would fail because a view can
        // have only one parent. Setup, receiver registration and the first LAN search therefore
        // run once per fragment instance.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_device, null);
            initDate();
            initView();
            Log.d(TAG, "DeviceFragment ..onCreateView.");

            LuPPCSDataCenter.getInstance().searchLanDevice();
        }

        return rootView;
    }


    private void initView() {

        setTitle(getString(R.string.global_device_mine_device), rootView);
        hiddenLeftIcon(rootView);
        showRightIcon(rootView, R.mipmap.add_icon, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getActivity(), MenuActivity.class), 0);
            }
        },getResources().getColor(R.color.title_blue));


        deviceLv = rootView.findViewById(R.id.device_lv);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent),getResources().getColor(R.color.colorPrimaryDark),getResources().getColor(R.color.title_blue),getResources().getColor(R.color.translucent_black));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The data-center refresh runs on a worker thread, while the spinner is stopped
                // after a fixed two-second delay rather than when that work ends.
                refreshList();

                isRefreshing = true;

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A LAN search is started only after the delay, so results arrive through
                        // the receiver once taps are allowed again.
                        LuPPCSDataCenter.getInstance().searchLanDevice();
                        isRefreshing = false;
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);


            }
        });

        deviceLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes mDevList directly, which works because the adapter was
                // given this same list in refreshDevlist.
                initMenuDialog(mDevList.get(position));

                return true;
            }
        });

        adapter = new DeviceListAdapter(getActivity(), new SettingsOnClickListener());

        deviceLv.setAdapter(adapter);

        refreshDevlist();

        // Seeds the ignore list with every device already saved, so LAN search notifications for
        // known cameras are dropped by the receiver.
        synchronized (g_ignoreDevIDArrM) {
            g_ignoreDevIDArrM.clear();
            for (int i = 0; i < mDevList.size(); i++) g_ignoreDevIDArrM.add(mDevList.get(i).devId);
        }

        deviceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isRefreshing) return;

                final LuCameraModel device = mDevList.get(position);
                int state = device.state();
                // Dispatch is by connection state: wrong password asks for a new one, offline
                // starts a background reconnect and shows the current error, and online opens
                // video. Any other state only shows the error text.
                if (state == LuDeviceStateCenter.LuDeviceState_pwd_error) {
                    initPasswordDialog(device);
                } else if (state == LuDeviceStateCenter.LuDeviceState_offline) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LuPPCSDataCenter.getInstance().reconnectDevice(device.devId);
                        }
                    }).start();

                    UiUtil.showMsg(m_context, LuDeviceStateCenter.getInstance().errorForDevid(device.devId));

                } else if (state == LuDeviceStateCenter.LuDeviceState_online) {
                    // Under the g_oem_look build, online devices open video directly; other builds
                    // first check whether the camera still uses the default password.
                    if (UiUtil.g_current_oem == UiUtil.g_oem_look)
                        gotoVideo(device.p2pId());
                    else {
                        if (device.camPwd.equals(LuCameraModel.g_defaultCameraPwd)) {
                            showModifyPasswordDialog(device);
                        } else {
                            gotoVideo(device.p2pId());
                        }
                    }

                } else {
                    UiUtil.showMsg(m_context, LuDeviceStateCenter.getInstance().errorForDevid(device.devId));
                }
            }
        });


        // Registered on the activity context with both custom actions; onDestroy unregisters it.
        mReceiver = new LuGeneralReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("g_lanDeviceSearchNotification");
        iFilter.addAction("LuDeviceStateUpdateIntentAction");
        m_context.registerReceiver(mReceiver, iFilter);

    }


    private void gotoVideo(String devid) {
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        // The key is "devid", but the value passed in by callers is the device's p2pId, not its
        // devId.
        intent.putExtra("devid", devid);
        startActivity(intent);
    }

    private void deleteDevice(LuCameraModel camModel) {
        LuPPCSDataCenter.getInstance().deleteDevice(camModel.devId);
        refreshDevlist();

    }


    private void initDeviceList() {
        // Runs on the worker thread started by refreshList, so it must not touch views; the final
        // message makes uiHandler call notifyDataSetChanged on the handler's thread.
        LuPPCSDataCenter.getInstance().autoReconnectDevices();

        // upload push token
        new Thread(new Runnable() {

            @Override
            public void run() {
                AppApplication.uploadPushToken();
            }
        }).start();

        uiHandler.sendEmptyMessage(0);
    }


    private void refreshList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                initDeviceList();
            }
        }).start();
        // The toast appears at once, before the background refresh has finished.
        showMsg(getActivity(), getString(R.string.device_refresh));
    }

    private void initPasswordDialog(final LuCameraModel camModel) {
        builder = new AlertDialog.Builder(getActivity());
        View layout = View.inflate(getActivity(), R.layout.dialog_pwd_error, null);
        final EditText passEt = layout.findViewById(R.id.password_et);
        TextView okBtn = layout.findViewById(R.id.ok_btn);
        TextView cancelBtn = layout.findViewById(R.id.cancel_btn);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the typed password on the model and then reconnects with it; both calls
                // run on the UI thread inside the click handler.
                LuPPCSDataCenter.getInstance().updateCameraPwd(passEt.getText().toString(), camModel);
                LuPPCSDataCenter.getInstance().reconnectDevice(camModel.devId);
                passwordErrDialog.dismiss();

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordErrDialog.dismiss();
            }
        });

        builder.setView(layout);
        passwordErrDialog = builder.create();
        passwordErrDialog.show();
    }


    private void initMenuDialog(final LuCameraModel camModel) {
        builder = new AlertDialog.Builder(getActivity());
        View layout = View.inflate(getActivity(), R.layout.dialog_device_menu, null);
        TextView nameTv = layout.findViewById(R.id.name_tv);
        TextView deleteBtn = layout.findViewById(R.id.delete_btn);
        TextView modifyBtn = layout.findViewById(R.id.modify_btn);
        TextView reconnectBtn = layout.findViewById(R.id.reconnect_btn);
        TextView settingsBtn = layout.findViewById(R.id.settings_btn);

        final TextView qrBtn = layout.findViewById(R.id.qr_btn);
        TextView cancelBtn = layout.findViewById(R.id.cancel_btn);

        nameTv.setText(camModel.camAlias);

        // Settings are offered only for online cameras; offline ones keep reconnect, modify,
        // delete and QR.
        if (!camModel.isOnline())
            settingsBtn.setVisibility(View.GONE);

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "----222---gotoSettings");
                gotoSettings(camModel);
                alertMenuDialog.dismiss();
            }
        });

        reconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LuPPCSDataCenter.getInstance().reconnectDevice(camModel.devId);
                    }
                }).start();
                alertMenuDialog.dismiss();
            }
        });

        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ManualActivity.class);
                intent.putExtra("devid", camModel.devId);
                // Opens the manual-entry screen for this device with request code 1, separate from
                // the add menu's request code 0.
                startActivityForResult(intent, 1);
                alertMenuDialog.dismiss();
            }
        });


        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                deleteDevice(camModel);
                alertMenuDialog.dismiss();
            }
        });

        // Bulk delete is shown only under the g_oem_look build and asks for confirmation first;
        // other builds hide both the button and its divider.
        if (UiUtil.g_current_oem == UiUtil.g_oem_look) {
            layout.findViewById(R.id.delete_all_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertMenuDialog.dismiss();

                    UiUtil.showConfirmDialog(m_context, "提示", "确定要删除所有设备吗？", new UiUtil.LuConfirmDialogInterface() {
                        @Override
                        public void didClickedOK() {
                            LuPPCSDataCenter.getInstance().deleteAllDevice();
                            refreshDevlist();
                            UiUtil.showMsg(m_context, "删除成功");
                        }
                    });

                }
            });
        } else {
            layout.findViewById(R.id.delete_all_btn).setVisibility(View.GONE);
            layout.findViewById(R.id.delete_all_split).setVisibility(View.GONE);
        }

        qrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ID is read before dismissing so the QR dialog can open after the menu
                // closes.
                String devid = camModel.devId;
                alertMenuDialog.dismiss();
                showDeviceQr(devid);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertMenuDialog.dismiss();
            }
        });

        builder.setView(layout);
        alertMenuDialog = builder.create();
        alertMenuDialog.show();
    }


    /**
     * Reuses the alertMenuDialog field for the QR dialog, so a later dismiss through that field
     * targets this dialog.
     */
    private void showDeviceQr(final String devid) {
        builder = new AlertDialog.Builder(getActivity());
        View layout = View.inflate(getActivity(), R.layout.dialog_device_qr, null);

        TextView qimgIdTv = layout.findViewById(R.id.id_tv);
        qimgIdTv.setText(devid);

        ImageView qrIv = layout.findViewById(R.id.qr_iv);
        Bitmap qrBit = UiUtil.createQrcode(devid);
        // When QR creation returns null, the image keeps the layout's default and only the ID text
        // is shown.
        if (qrBit != null) qrIv.setImageBitmap(qrBit);

        builder.setView(layout);
        alertMenuDialog = builder.create();
        alertMenuDialog.show();
    }


    @Override
    public void onResume() {
        // Rebuilds the list every time the fragment returns to the foreground, picking up devices
        // added or changed in other screens.
        refreshDevlist();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // registered once with the view, so it goes with the fragment
        try {
            m_context.unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        isFormRecv = false;
    }

    private void initDate() {
        // When opened with a "did" argument, a wait dialog is shown and the ID is kept in recvDid.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String did = bundle.getString("did");
            if (did != null) {
                UiUtil.showWaitDialog(getActivity(), getString(R.string.wait));
                isFormRecv = true;
                recvDid = did;
            }
        }
    }


    private void gotoSettings(LuCameraModel cammodel) {
        Log.d(TAG, "-------gotoSettings");
        Intent it = new Intent(getActivity(), SettingsActivity.class);
        it.putExtra("devid", cammodel.devId);
        startActivity(it);
        Log.d(TAG, "-------gotoSettings 222");
    }


    /**
     * The skip button still opens video, so changing the default password is suggested but not
     * required.
     */
    private void showModifyPasswordDialog(final LuCameraModel camModel) {
        builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.devlist_action_modifypwd_tip);
        builder.setPositiveButton(R.string.global_modify, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), AccPwdActivity.class);
                intent.putExtra("devid", camModel.devId);
                startActivity(intent);
            }
        }).setNegativeButton(R.string.global_skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoVideo(camModel.p2pId());
            }
        });

        builder.show();
    }


    private void showAddApToWifiDialog(final String devid) {
        // Skipped entirely under the g_oem_look build, so no Wi-Fi setup prompt is shown there.
        if (UiUtil.g_current_oem == UiUtil.g_oem_look) return;

        builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(String.format(getString(R.string.add_dev_lan_tip_ap), devid))
                .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(getActivity(), WifiActivity.class);
                        intent.putExtra("devid", devid);
                        startActivity(intent);
                    }
                }).setNegativeButton(R.string.global_skip, null);
        builder.show();
    }


    /**
     * Handles buttons inside list rows; each clicked view carries its device ID as a String tag
     * set by the adapter.
     */
    class SettingsOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String devid = (String) view.getTag();

            Log.d(TAG, "clicked view " + view);
            switch (view.getId()) {
                case R.id.setting_time_rl: {
                    JSONObject jSend = new JSONObject();
                    try {
                        // Sends {"cmd":"TimeFlag","status":0} to the device and reports success as
                        // soon as the send call returns, without waiting for any reply; the return
                        // stops the settings fallback below from running.
                        jSend.put("cmd", "TimeFlag");
                        jSend.put("status", 0);
                        LuPPCSDataCenter.getInstance().sendUserData(jSend, devid);
                        showMsg(getActivity(), getString(R.string.global_operation_succeed));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                default:
                    break;
            }

            // Any other row button opens settings for the device if it is online, else shows the
            // offline tip.
            LuCameraModel videoCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(devid);
            if (videoCamModel.isOnline()) {
                gotoSettings(videoCamModel);
            } else {
                showMsg(getActivity(), getString(R.string.device_offline_tip));
            }


        }
    }


    /**
     * Puts online devices first and offline ones after, keeping their original order within each
     * group; for example, data-center order [A offline, B online, C offline] becomes [B, A, C].
     */
    private void refreshDevlist() {
        List<LuCameraModel> devlist = LuPPCSDataCenter.getInstance().getDevlist();

        List<LuCameraModel> onLines = new ArrayList<>();
        List<LuCameraModel> offLines = new ArrayList<>();

        for (int i = 0; i < devlist.size(); i++) {
            if (devlist.get(i).isOnline()) {
                onLines.add(devlist.get(i));
            } else {
                offLines.add(devlist.get(i));
            }
        }
        mDevList.clear();
        mDevList.addAll(onLines);
        mDevList.addAll(offLines);

        adapter.setData(mDevList);
        // The redraw is queued through the handler instead of called directly, so this method can
        // be reached from the receiver as well as from lifecycle callbacks.
        uiHandler.sendEmptyMessage(0);

        // Called on every list rebuild, so the push service is started again each time the list
        // changes.
        FcmUtil.getInstance(AppApplication.appContext).starDpsServer();
    }


    /**
     * Static and shared with all instances. It holds IDs that the LAN-search receiver must not
     * auto-add again, namely saved devices plus ones already added from a notification.
     */
    static List<String> g_ignoreDevIDArrM = new ArrayList<String>();

    private LuGeneralReceiver mReceiver = null;

    /**
     * Built without an explicit Looper, so it runs on the thread that creates the fragment.
     * Message 0 redraws the list, and message 2 shows the AP-to-Wi-Fi prompt for the device ID in
     * obj.
     */
    Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    String deviceId = (String) msg.obj;
                    showAddApToWifiDialog(deviceId);
                    break;
                default:
                    break;
            }
            // Returning false lets Handler.handleMessage run as well; that has no effect here
            // since it is not overridden.
            return false;
        }
    });


    class LuGeneralReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context content, Intent intent) {

            if (intent.getAction().equals("g_lanDeviceSearchNotification")) {
                String devID = intent.getExtras().getString("devid");
                // Two filters prevent duplicates: IDs already on the ignore list, and IDs the data
                // center already holds.
                if (g_ignoreDevIDArrM.contains(devID)) return;
                LuCameraModel camModel = LuPPCSDataCenter.getInstance().camModelForDevID(devID);
                if (camModel != null) return;

                // Recording the ID before adding means repeated broadcasts for the same camera
                // during one search are ignored.
                g_ignoreDevIDArrM.add(devID);
                // The new device is saved with the default camera password and its ID as its
                // alias, which is why opening it later offers the change-password dialog.
                LuPPCSDataCenter.getInstance().addDevice(devID, LuCameraModel.g_defaultCameraPwd, devID);

                refreshDevlist();

                // In AP-mode Wi-Fi, the user is prompted through the handler to move the camera
                // onto a router network; otherwise a toast just reports that the camera was added.
                if (LuPPCSDataCenter.isAPModeWifi()) {
                    Message message = new Message();
                    message.obj = devID;
                    message.what = 2;
                    uiHandler.sendMessage(message);
                } else {
                    showMsg(getActivity(), String.format(getString(R.string.add_dev_lan_tip), devID));
                    return;
                }

            } else if (intent.getAction().equals("LuDeviceStateUpdateIntentAction")) {

                // Any state change rebuilds the whole list so online devices move to the top.
                refreshDevlist();

            }
        }
    }
}
