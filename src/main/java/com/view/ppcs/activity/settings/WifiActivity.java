/*
 * Lets the user pick a Wi-Fi network for a camera device and send it the network's credentials.
 * Commands go out as JSON objects through LuPPCSDataCenter. Replies arrive as
 * g_controlResultNotification broadcasts that LuDeviceParamReceiver parses into wifiList or
 * ConnectedSid, and it then posts a message code to handler, which updates the views or closes the
 * screen. On start the screen asks for device info and a network scan. Tapping a list row opens a
 * password dialog whose OK button sends an OpenWifi command.
 */
package com.view.ppcs.activity.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.LuDefaultSetting;
import com.view.ppcs.util.UiUtil;
import com.view.ppcs.widget.EditTextDrawable;
import com.view.ppcs.widget.WifiAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiActivity extends BaseActivity{

    @BindView(R.id.wifi_lv)
    public ListView wifiLv;
    @BindView(R.id.connected_tv)
    public TextView connectedTv;

    private WifiAdapter adapter;
    public Context m_context = null;
    /**
     * Scan results from the device, one JSON object per network, each read for its "ssid" key when
     * tapped; the receiver refills this list and message 0 hands it to the adapter.
     */
    private List<JSONObject> wifiList = new ArrayList<>();
    private String TAG = "WifiActivity";
    /**
     * SSID the device reports as connected, set by the receiver just before message 1 is posted.
     */
    private String ConnectedSid;
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    /**
     * Whether the open dialog shows the password in plain text; flipped by a tap on the field's
     * right drawable.
     */
    private boolean isShowPwd = false;
    private Drawable showpsdOn;
    private Drawable showpsdOff;
    private LuCameraModel mCamModel;
    private LuDeviceParamReceiver mParamReceiver = null;
    // Value of Context.RECEIVER_NOT_EXPORTED, available from API level 33
    private static final int RECEIVER_NOT_EXPORTED_FLAG = 0x4;
    private static final int SDK_RECEIVER_EXPORT_FLAGS = 33;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting_wifi);
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().addActivity(WifiActivity.this);
        m_context = WifiActivity.this;

        // initView needs wifiLv already bound, and it prepares the two drawables that
        // toggleShowpsd swaps later.
        this.initView();
        Intent intent = this.getIntent();
        String devid = intent.getStringExtra("devid");
        // The device ID comes from the launching intent; every command below and the receiver's
        // devid check rely on mCamModel.
        this.mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(devid);

        this.mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("g_controlResultNotification");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // don't reach it; below that the plain overload is used.
        if (Build.VERSION.SDK_INT >= SDK_RECEIVER_EXPORT_FLAGS) {
            m_context.registerReceiver(mParamReceiver, intentFilter, RECEIVER_NOT_EXPORTED_FLAG);
        } else {
            m_context.registerReceiver(mParamReceiver, intentFilter);
        }

        // GetDevInfo fetches the connected SSID, then doLoadSSIDList requests a scan; the receiver
        // handles each reply on its own.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", "GetDevInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(jsonObject, this.mCamModel.devId);
        doLoadSSIDList();
    }

    @Override
    public void back(View view) {
        // Unregistering a receiver that is no longer registered throws, and back can be reached
        // from more than one path, such as message 2 and the tip dialog.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {

        }
        finish();
    }

    /**
     * Shows the reboot-succeeded message; its OK button leaves through back, so the receiver is
     * unregistered before the screen finishes.
     */
    private void showTipDialog() {
        builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dev_setting_reboot_succeed);
        builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                back(null);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Builds and shows the credentials dialog for the tapped network, with the SSID editable and
     * the password prefilled from whatever LuDefaultSetting stored for that SSID.
     */
    private void initInputDialog(String ssid) {
        builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_wifi_input, null);
        EditTextDrawable passEt = view.findViewById(R.id.password_et);
        final EditText sidEt = view.findViewById(R.id.ssid_et);

        // Keep the system autofill away from the Wi-Fi credentials
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            passEt.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            sidEt.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);

            // If autofill is active, or its state can't be read, AppApplication.isBackgroundRun is
            // set to true; message 2 sets it back to false.
            try {
                AutofillManager autofillManager = getSystemService(AutofillManager.class);
                if (autofillManager.isEnabled()) {
                    AppApplication.isBackgroundRun = true;
                }
            } catch (Exception e) {
                AppApplication.isBackgroundRun = true;
                e.printStackTrace();
            }
        }
        TextView okBtn = view.findViewById(R.id.ok_btn);
        TextView cancelBtn = view.findViewById(R.id.cancel_btn);
        String passWord = LuDefaultSetting.getPasswordBySSID(m_context, ssid);

        sidEt.setText(ssid);
        passEt.setText(passWord);
        isShowPwd = false; // each dialog starts with the password hidden


        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sid = sidEt.getText().toString();
                String pwd = passEt.getText().toString();
                // Passwords shorter than 8 characters are refused and the dialog stays open:
                // "abc1234" (7 characters) shows the short-password message, while 8 or more sends
                // the command.
                if (pwd.length() < 8) {
                    UiUtil.showMsg(WifiActivity.this, getString(R.string.settings_wifi_pwd_short));
                } else {
                    JSONObject js = new JSONObject();
                    try {
                        // The password is saved under the entered SSID before sending, so
                        // reopening that network prefills it even if the device later reports
                        // failure.
                        LuDefaultSetting.setPasswordToSSID(m_context, sid, pwd);
                        js.put("cmd", "OpenWifi");
                        js.put("sid", sid);
                        js.put("wifiPwd", pwd);
                        js.put("state", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LuPPCSDataCenter.getInstance().sendUserData(js, mCamModel.devId);
                    // Only the dialog closes here; the outcome arrives later as an OpenWifi reply
                    // to the receiver.
                    alertDialog.dismiss();
                }
            }
        });

        passEt.setDrawableListener(new EditTextDrawable.DrawableListener() {
            @Override
            public void onLeft() {
            }

            @Override
            public void onRight() {
                isShowPwd = !isShowPwd;
                toggleShowpsd(passEt);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        builder.setView(view);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Swaps only the right compound drawable, keeping the left, top and bottom ones, to match
     * isShowPwd, and switches the field between masked and plain text.
     */
    private void toggleShowpsd(EditTextDrawable passEt) {
        if (isShowPwd) {
            passEt.setCompoundDrawables(passEt.getCompoundDrawables()[0], passEt.getCompoundDrawables()[1], showpsdOn, passEt.getCompoundDrawables()[3]);
            //显示密码
            passEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passEt.setCompoundDrawables(passEt.getCompoundDrawables()[0], passEt.getCompoundDrawables()[1], showpsdOff, passEt.getCompoundDrawables()[3]);
            //隐藏密码
            passEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Changing the transformation method can move the cursor, so it is put back at the end of
        // the text.
        passEt.setSelection(passEt.getText().length());
    }


    /**
     * Accepts only broadcasts for this screen's device, parses userinfo as JSON and dispatches on
     * its cmd; results go into shared fields and a handler message code.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("g_controlResultNotification")) {
                String devid = intent.getExtras().getString("devid");
                // A broadcast without devid, or a screen whose device wasn't found, is ignored.
                if (devid == null || mCamModel == null) {
                    return;
                }

                if (devid.equals(mCamModel.devId)) {
                    String userinfo = intent.getExtras().getString("userinfo");
                    if (userinfo == null) return;
                    try {
                        // A malformed userinfo ends in the JSONException catch, and no UI update
                        // is made.
                        JSONObject root = new JSONObject(userinfo);
                        String cmd = root.getString("cmd");
                        if (cmd.equals("GetDevInfo")) {
                            ConnectedSid = root.getString("wifissid");
                            handler.sendEmptyMessage(1);
                        } else if (cmd.equals("searchWiFiList")) {
                            // A scan reply without "value" leaves wifiList and the adapter
                            // untouched.
                            if (root.has("value")) {
                                JSONArray js = root.getJSONArray("value");
                                if (js != null) {
                                    // The list is cleared and refilled in place, so the adapter
                                    // and the item click listener keep using the same list object.
                                    wifiList.clear();
                                    for (int i = 0; i < js.length(); i++) {
                                        wifiList.add(js.getJSONObject(i));
                                    }
                                }
                                handler.sendEmptyMessage(0);
                            }
                        } else if (cmd.equals("OpenWifi")) {
                            // Only state 1 counts as success and posts 2; any other value, for
                            // example 0, posts 3 and shows the failure message.
                            int state = root.getInt("state");
                            handler.sendEmptyMessage(state == 1 ? 2 : 3);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Created when the activity is constructed and run on the main thread; codes are 0 list ready,
     * 1 connected SSID ready, 2 Wi-Fi set, 3 Wi-Fi failed.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    adapter.setData(wifiList);
                    break;
                case 1:
                    connectedTv.setText(ConnectedSid);
                    break;
                case 2:
                    AppApplication.isBackgroundRun = false;
                    // On success the device connection is restarted, the caller gets RESULT_OK,
                    // and the screen closes through back.
                    LuPPCSDataCenter.getInstance().reconnectDevice(mCamModel.devId);
                    UiUtil.showMsg(WifiActivity.this, getString(R.string.dev_setting_wifi_scuuess));
                    setResult(RESULT_OK, null);
                    back(null);
                    break;
                case 3:
                    UiUtil.showMsg(WifiActivity.this, getString(R.string.global_operation_failed));
                    break;
            }
            return false;
        }
    });

    /**
     * Asks the device to scan; a reply refills wifiList through the receiver and message 0.
     */
    public void doLoadSSIDList() {
        JSONObject js = new JSONObject();
        try {
            js.put("cmd", "searchWiFiList");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(js, mCamModel.devId);
    }

    private void initView() {
        setTitle(getString(R.string.dev_setting_wifi_title));
        adapter = new WifiAdapter(this);
        wifiLv.setAdapter(adapter);
        wifiLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The tapped position indexes wifiList, the same list message 0 gives the
                    // adapter; a row without "ssid" throws and no dialog opens.
                    initInputDialog(wifiList.get(position).getString("ssid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        showpsdOn = getResources().getDrawable(R.mipmap.add_icon_seen_press);
        showpsdOff = getResources().getDrawable(R.mipmap.add_icon_seen);
        // Bounds are set here because setCompoundDrawables draws each drawable at the bounds it
        // already has.
        showpsdOn.setBounds(0, 0, showpsdOn.getIntrinsicWidth(), showpsdOn.getIntrinsicHeight());
        showpsdOff.setBounds(0, 0, showpsdOff.getIntrinsicWidth(), showpsdOff.getIntrinsicHeight());
    }


}
