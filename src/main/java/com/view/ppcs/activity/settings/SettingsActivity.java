/*
 * Settings screen for the one camera whose ID arrives in the "devid" intent extra. onCreate loads
 * the preference list, binds a shared change listener and a click dispatcher to it, registers a
 * receiver for "g_controlResultNotification", then asks the device for its info and TF parameters.
 * The receiver drops replies for other devices, keeps a GetDevInfo reply in the static
 * mDevinfoJson and wakes uiHandler, which shows the version. Reboot, reset and delete each need a
 * confirmation dialog first; an AppointDev reply then shows the success dialog chosen by
 * mAppointResponse, whose OK marks the device offline and leaves through back().
 */
package com.view.ppcs.activity.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDeviceStateCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.AppCompatPreferenceActivity;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.UiUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device settings screen: shows device info and offers reboot, reset, delete
 * and links to the sub-setting screens.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * The CMD_* and RESPONSE_* codes both go into showTipDialog, so their values must stay
     * distinct (1, 2, 4 versus 11, 12, 13); the RESPONSE_* codes are also the uiHandler message
     * codes.
     */
    private final int CMD_REBOOT = 1;
    private final int CMD_RESTORE = 2;
    private final int CMD_DELETE = 4;
    private final int RESPONSE_REBOOT = 11;
    private final int RESPONSE_RESTORE = 12;
    private final int RESPONSE_GETVER = 13;

    
    /**
     * Built while the activity is constructed, so it runs on that thread's looper. Returning false
     * leaves the message unconsumed, so the Handler's own handleMessage still runs afterwards.
     */
    Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case RESPONSE_REBOOT:
                    showTipDialog(RESPONSE_REBOOT);
                    break;
                case RESPONSE_RESTORE:
                    showTipDialog(RESPONSE_RESTORE);
                    break;
                case RESPONSE_GETVER:
                    String version;
                    try {
                        // mDevinfoJson is set by the receiver just before this message is sent; if
                        // the reply has no "ver" key, getString throws and the version summary
                        // keeps its old text.
                        version = mDevinfoJson.getString("ver");
                        verPreference.setSummary(version);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Handles to the preferences from pref_main, filled in by initView and found by their keys.
     */
    private PreferenceScreen  accpwdPreference;
    private PreferenceScreen wifiPreference;
    private PreferenceScreen alarmPreference;
    private PreferenceScreen irPreference;
    private PreferenceScreen rebootPreference;
    private PreferenceScreen restorePreference;
    private PreferenceScreen deletePreference;

    private CheckBoxPreference mLedCheckBoxPreference;
    private ListPreference mTurnListPreference;
    private ListPreference mAlarmTextPreference;
    private Preference verPreference;
    private Preference tfPreference;
    private EditTextPreference nameEditPreference;
    private Preference didPreference;

    private AlertDialog.Builder builder;
    private AlertDialog tipDialog;

    /**
     * Set to this in onCreate and used to register and unregister the receiver; it stays null
     * until then.
     */
    public Context m_context = null;
    private LuCameraModel mCamModel;

    private String TAG = "guo..SettingsActivity.";

    private LuDeviceParamReceiver mParamReceiver = null;

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Called before the new value is stored; returning true at the end lets every change
            // be saved.
            String stringValue = value.toString();


            if (preference instanceof EditTextPreference) {
                // EditTextPreference summaries are left unchanged
            }else if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 for a value not among the entry values, and the
                // summary is then cleared to null rather than showing a stale entry.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof CheckBoxPreference) {
                CheckBoxPreference cbPreference = (CheckBoxPreference)preference;
                if (cbPreference.isChecked()) {

                }else {

                }
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Gives the preference the shared change listener plus a click listener that routes by key,
     * and returns the same object so callers can cast and keep it in one line. For example, a
     * click on "device_reboot_preference" opens the reboot confirmation, and its OK leads to
     * reboot().
     */
    private Preference bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each preference bound here comes from findPreference by key, so getKey() is not
                // null for them; the checks are independent ifs, but each key matches at most one.
                if(preference.getKey().equals("device_id_preference")){
                    showDeviceQr();
                }
                if(preference.getKey().equals("device_wifi_preference")){
                    jumpActivity(WifiActivity.class);
                }if(preference.getKey().equals("device_restore_preference")){
                    showTipDialog(CMD_RESTORE);
                }if(preference.getKey().equals("device_reboot_preference")){
                    showTipDialog(CMD_REBOOT);
                }if(preference.getKey().equals("device_delete_preference")){
                    showTipDialog(CMD_DELETE);
                }if(preference.getKey().equals("device_ir_preference")){
                    jumpActivity(IrActivity.class);
                }
                if(preference.getKey().equals("tf_preference")){
                    jumpActivity(TfActivity.class);
                }
                if (preference.getKey().equals("accpwd_preference")){
                    jumpActivity(AccPwdActivity.class);
                }if (preference.getKey().equals("alarm_preference")) {
                    jumpActivity(AlarmActivity.class);
                }
                // Returning false leaves the click unconsumed, so the framework's default click
                // handling for the preference still runs.
                return false;
            }
        });
        return preference;
    }


    @Override
    protected void onDestroy() {
        // also when the screen goes without back(), so the receiver does not outlive it
        try {
            // If back() has already unregistered the receiver, this call throws
            // IllegalArgumentException, which is caught so the activity still gets destroyed.
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        back(null);
    }

    /**
     * Every exit path goes through here: the back key, a successful delete, the OK of a success
     * dialog and an OK result from the Wi-Fi screen.
     */
    public void back(View v){
        try {
            // Swallowing the exception makes a second unregister, or one for a receiver that was
            // never registered, harmless.
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {

        }

        finish();
    }

    /**
     * Each sub-screen receives the device ID as "devid", the same extra this screen reads in
     * onCreate.
     */
    private void jumpActivity(Class<?> toClass){
        Intent bIntent;
        bIntent = new Intent(SettingsActivity.this, toClass);
        bIntent.putExtra("devid", mCamModel.devId);
        if(toClass == WifiActivity.class){
            // Only the Wi-Fi screen is started for a result (request code 0), so that
            // onActivityResult can close this screen when it reports success.
            startActivityForResult(bIntent,0);
        }else {
            startActivity(bIntent);
        }
    }

    /** The reply to AppointDev reports the command that was sent last. */
    private int mAppointResponse = RESPONSE_REBOOT;

    /**
     * mAppointResponse is set before the request goes out so that an AppointDev reply that arrives
     * fast already picks the reboot success dialog.
     */
    private void reboot(){
        mAppointResponse = RESPONSE_REBOOT;
        LuPPCSDataCenter.getInstance().rebootDevice(mCamModel.devId);
    }

    private void restore(){
        mAppointResponse = RESPONSE_RESTORE;
        LuPPCSDataCenter.getInstance().resetDevice(mCamModel.devId);
    }

    /**
     * Reuses the shared builder and tipDialog fields; when createQrcode returns null the image
     * view keeps whatever the layout gives it, and only the ID text is shown.
     */
    private void showDeviceQr(){
        builder = new AlertDialog.Builder(this);
        View view = View.inflate(this,R.layout.dialog_device_qr,null);
        ImageView iv = view.findViewById(R.id.qr_iv);
        TextView idTv = view.findViewById(R.id.id_tv);
        idTv.setText(mCamModel.devId);
        Bitmap bmp = UiUtil.createQrcode(mCamModel.devId);
        if (!(bmp == null)) {
            iv.setImageBitmap(bmp);
        }
        builder.setView(view);
        tipDialog = builder.create();
        tipDialog.show();
    }

    /**
     * No reply is awaited here: the delete request is sent and the screen closes straight away.
     */
    private void delete(){
        LuPPCSDataCenter.getInstance().deleteDevice(mCamModel.devId);
        back(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be loaded before initView, since findPreference only finds
        // preferences that are already in the hierarchy.
        addPreferencesFromResource(R.xml.pref_main);

        ActivityManager.getInstance().addActivity(this);

        setContentView(R.layout.preference_main);

        Log.d(TAG, "..............111");

        m_context = this;
        Intent bIntent = getIntent();
        String deviceid = bIntent.getStringExtra("devid") ;
        // The camera model is looked up from the data center by the ID passed in, and every later
        // request and receiver check uses its devId.
        mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(deviceid);
        Log.d(TAG, "..............222");
        initView();

        // One receiver per screen; it is unregistered in back(), which both the back key and the
        // confirmation dialogs go through. It listens before the requests go out, so that no
        // reply comes before it.
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction("g_controlResultNotification");
        m_context.registerReceiver(mParamReceiver, filter);
        initData();

    }

    private void initView(){
        setTitle(getString(R.string.devlist_action_setting));
        accpwdPreference = (PreferenceScreen)bindPreferenceSummaryToValue(findPreference("accpwd_preference"));
        alarmPreference = (PreferenceScreen)bindPreferenceSummaryToValue(findPreference("alarm_preference"));
        wifiPreference = (PreferenceScreen)bindPreferenceSummaryToValue(findPreference("device_ir_preference"));
        irPreference = (PreferenceScreen)bindPreferenceSummaryToValue(findPreference("device_wifi_preference"));
        rebootPreference = (PreferenceScreen)bindPreferenceSummaryToValue(findPreference("device_reboot_preference"));
        restorePreference = (PreferenceScreen)bindPreferenceSummaryToValue(findPreference("device_restore_preference"));
        deletePreference = (PreferenceScreen)bindPreferenceSummaryToValue(findPreference("device_delete_preference"));
        tfPreference = bindPreferenceSummaryToValue(findPreference("tf_preference"));
        verPreference = bindPreferenceSummaryToValue(findPreference("ver_preference"));
        didPreference = bindPreferenceSummaryToValue(findPreference("device_id_preference"));
    }

    /**
     * Both requests go out after the receiver is registered. The receiver acts only on GetDevInfo
     * and AppointDev replies, so a GetDevTfParam reply causes no change on this screen.
     */
    private void initData(){

        JSONObject cmd = new JSONObject();
        try {
            cmd.put("cmd","GetDevInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(cmd,mCamModel.devId);
        cmd = new JSONObject();
        try {
            cmd.put("cmd","GetDevTfParam");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(cmd,mCamModel.devId);

        // The ID is known locally, so its summary is set at once without waiting for a reply.
        didPreference.setSummary(mCamModel.devId);
    }

    /**
     * Builds a new dialog on each call. The three CMD_* cases ask for confirmation with OK and
     * Cancel, and OK runs the action. The two RESPONSE_* cases report success and have only OK.
     * Because the codes differ, at most one branch sets the message.
     */
    private void showTipDialog(int cmd){
        builder = new AlertDialog.Builder(this);

        if(cmd == CMD_REBOOT){
            builder.setMessage(R.string.dev_setting_reboot_tip);
            builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    reboot();
                }
            })
                    .setNegativeButton(R.string.global_cancel,null);
        }
        if(cmd == CMD_RESTORE){
            builder.setMessage(R.string.dev_setting_reset_tip);
            builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    restore();
                }
            })
                    .setNegativeButton(R.string.global_cancel,null);
        }
        if(cmd == CMD_DELETE){
            builder.setMessage(R.string.devlist_action_delete_tip);
            builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    delete();
                }
            })
                    .setNegativeButton(R.string.global_cancel,null);
        }
        if(cmd == RESPONSE_REBOOT){
            builder.setMessage(R.string.dev_setting_reboot_succeed);
            builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The device is marked offline here because a reboot takes it off the network;
                    // back() then closes the screen.
                    LuDeviceStateCenter.getInstance().updateState(LuDeviceStateCenter.LuDeviceState_offline,mCamModel.devId);
                    back(null);
                }
            });

        }
        if(cmd == RESPONSE_RESTORE){
            builder.setMessage(R.string.dev_setting_reset_success);
            builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    LuDeviceStateCenter.getInstance().updateState(LuDeviceStateCenter.LuDeviceState_offline,mCamModel.devId);
                    back(null);
                }
            });
        }

        tipDialog = builder.create();
        tipDialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The requestCode is not checked, since the Wi-Fi screen is the only one started for a
        // result.
        if (resultCode == Activity.RESULT_OK) {
            back(null);
        }
    }

    /**
     * Inner class so it can reach mCamModel, mAppointResponse and uiHandler; onCreate registers
     * one instance per screen.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("g_controlResultNotification")){
                String deviceID = intent.getExtras().getString("devid");
                // Replies for other devices are dropped, as are replies that come before mCamModel
                // is set or that carry no "devid" extra.
                if(deviceID == null || mCamModel == null || !deviceID.equals(mCamModel.devId)){
                    return;
                }
                String userInfo = intent.getExtras().getString("userinfo");
                try {
                    // A "userinfo" payload that is not valid JSON, or has no "cmd" key, throws
                    // JSONException and is only logged.
                    JSONObject jsonObject = new JSONObject(userInfo);
                    String cmd = jsonObject.getString("cmd");

                    if(cmd.equals("GetDevInfo")){
                        mDevinfoJson = jsonObject;
                        uiHandler.sendEmptyMessage(RESPONSE_GETVER);
                    }else if(cmd.equals("AppointDev")){
                        // AppointDev replies do not say which command they answer, so the success
                        // dialog is chosen by the last command sent; with none sent, the default
                        // gives the reboot dialog.
                        uiHandler.sendEmptyMessage(mAppointResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Static, so the last GetDevInfo reply is shared by every instance of this screen and stays
     * after the screen closes.
     */
    public static JSONObject mDevinfoJson,mSDInfoJson;
}
