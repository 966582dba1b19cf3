/*
 * Shows and edits a camera's SD-card settings through a preference screen. On creation it binds
 * every preference, registers a receiver for control-result broadcasts and sends a GetDevTfParam
 * query; the matching reply is stored in the static mSDInfoJson, and a CMD_TFINFO message makes
 * the handler copy it into the summaries and checkboxes. Each edit goes out at once as a
 * SetDevTfParam command. Formatting runs on a worker thread and reports back through a CMD_FORMAT
 * message, which shows the result and re-queries on success. The receiver is unregistered when the
 * screen is left and again on destroy.
 */
package com.view.ppcs.activity.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.AppCompatPreferenceActivity;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.UiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TfActivity extends AppCompatPreferenceActivity {

    private String TAG = "TfActivity";

    public Context m_context = null;

    private LuCameraModel mCamModel;
    /**
     * Created and registered in onCreate, then unregistered both by back and by onDestroy.
     */
    private LuDeviceParamReceiver mParamReceiver = null;

    /**
     * Handler message codes: CMD_TFINFO follows a parameter reply, and CMD_FORMAT carries the
     * format result in obj.
     */
    private final int CMD_TFINFO = 1;
    private final int CMD_FORMAT = 2;

    /**
     * Holds the latest GetDevTfParam reply for the shown device. It is static, so it is shared by
     * all instances and outlives the activity; the receiver writes it and updateToUI reads it.
     */
    public static JSONObject mSDInfoJson;

    /**
     * The capacity rows only display summaries set by updateToUI, and the format row only reacts
     * to clicks.
     */
    private Preference totalPreference;
    private Preference freePreference;
    private Preference formatPreference;
    private CheckBoxPreference autoCheckBoxpreference;
    private CheckBoxPreference alarmCheckBoxpreference;
    private CheckBoxPreference loopCheckBoxpreference;
    private CheckBoxPreference audioCheckBoxPreference;
    private ListPreference cycleListPreference;
    private ListPreference qualityListPreference;

    private AlertDialog.Builder builder;
    private AlertDialog tipDialog;


    /**
     * A preference value change listener that sends the changed SD card
     * setting to the device and, for list preferences, updates the summary
     * to reflect the new value.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Each branch below builds one SetDevTfParam command holding just the changed field,
            // sent at once without waiting for the settings reply.
            String stringValue = value.toString();
            final JSONObject info = new JSONObject();

            try {
                info.put("cmd", "SetDevTfParam");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (preference.getKey().equals("sd_auto_checkbox_preference")) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                // Change listeners run before the checkbox takes its new state, so isChecked()
                // still gives the old value and XOR with 1 yields the new one: an unchecked box
                // (0) sends openRes 1.
                int openRes = checkBoxPreference.isChecked() ? 1 : 0;
                try {
                    info.put("openRes", openRes ^ 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LuPPCSDataCenter.getInstance().sendUserData(info, mCamModel.devId, true, 1000);
            } else if (preference.getKey().equals("sd_alarm_checkbox_preference")) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                int openRes = checkBoxPreference.isChecked() ? 1 : 0;
                try {
                    info.put("alarmRes", openRes ^ 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LuPPCSDataCenter.getInstance().sendUserData(info, mCamModel.devId, true, 1000);
            } else if (preference.getKey().equals("sd_audio_checkbox_preference")) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                int audio = checkBoxPreference.isChecked() ? 1 : 0;
                try {
                    info.put("audio", audio ^ 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LuPPCSDataCenter.getInstance().sendUserData(info, mCamModel.devId, true, 1000);
            } else if (preference.getKey().equals("sd_loop_checkbox_preference")) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                int loopRes = checkBoxPreference.isChecked() ? 1 : 0;
                try {
                    info.put("loopRes", loopRes ^ 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LuPPCSDataCenter.getInstance().sendUserData(info, mCamModel.devId, true, 1000);
            } else if (preference.getKey().equals("sd_quality_list_preference")) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value not in the list, and the summary is then
                // cleared.
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                try {
                    // List values must be numeric strings, because they are sent to the device as
                    // ints.
                    info.put("videoRes", Integer.valueOf(stringValue).intValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LuPPCSDataCenter.getInstance().sendUserData(info, mCamModel.devId, true, 1000);
            } else if (preference.getKey().equals("sd_cycle_list_preference")) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                try {
                    info.put("videoCycle", Integer.valueOf(stringValue).intValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LuPPCSDataCenter.getInstance().sendUserData(info, mCamModel.devId, true, 1000);
            }

            // Returning true lets the preference keep the new value even though the device has not
            // confirmed it.
            return true;
        }
    };

    /**
     * Attaches the change listener to a preference and a click listener that
     * opens the format confirmation for the format preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private Preference bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Every bound preference gets this click listener, but only the format row acts on it.
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                if (preference.getKey().equals("sd_format_preference")) {

                    showTipDialog();
                }

                // Returning false leaves the default click handling, such as opening list dialogs,
                // in place.
                return false;
            }


        });

        return preference;
    }

    /**
     * The handler is built in a field initializer while the activity is constructed on the main
     * thread, so its callbacks run there and may touch views.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_TFINFO:
                    updateToUI();

                    break;
                case CMD_FORMAT:
                    // obj is always boxed 0 or -1 here, as set by the format thread.
                    int state = (Integer) msg.obj;
                    if (state == 0) {
                        UiUtil.showMsg(TfActivity.this, getString(R.string.dev_setting_sd_format_success));
                        // Re-queries the settings so the capacity summaries reflect the formatted
                        // card.
                        initData();


                    } else if (state != 0) {
                        UiUtil.showMsg(TfActivity.this, getString(R.string.dev_setting_sd_format_fail));
                    }

                    handler.removeMessages(CMD_FORMAT);
                    // Closes the wait dialog opened when the format was confirmed.
                    UiUtil.dismissWaitDialog();

                    break;
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        // also when the screen goes without back(), so the receiver does not outlive it
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
            // registered, which happens when back already ran, so the exception is swallowed.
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
     * Shared by the back key paths. It unregisters the receiver before finishing so no more
     * replies reach this screen.
     */
    public void back(View view) {

        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {

        }
        finish();
    }

    /**
     * Builds a fresh confirmation dialog on each click. Only the positive button starts a format,
     * and cancel just dismisses.
     */
    private void showTipDialog() {
        builder = new AlertDialog.Builder(TfActivity.this);

        builder.setMessage(R.string.dev_setting_sd_format_tip);


        builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                UiUtil.showWaitDialog(TfActivity.this, getString(R.string.wait));

                // The format request uses the reply returned by sendUserData, so it runs off the
                // main thread and hands its result to the handler.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        JSONObject tempInfo = new JSONObject();
                        try {

                            tempInfo.put("cmd", "FormatCard");


                            JSONObject jsonInfo = LuPPCSDataCenter.getInstance().sendUserData(tempInfo, mCamModel.devId, true, 30000);

                            // Stays -1 when there is no reply or the reply has no state key, so
                            // either case is shown as a failure.
                            int state = -1;

                            if (jsonInfo != null) {

                                if (jsonInfo.has("state")) {
                                    state = jsonInfo.getInt("state");
                                    if (state == 0) {

                                        // Sends a parameter query from the worker thread right
                                        // away; the handler sends another one when it reports
                                        // success.
                                        initData();


                                    }
                                }

                            }

                            Message msg = new Message();
                            msg.what = CMD_FORMAT;
                            // Any non-zero state is reported as a failure (-1)
                            msg.obj = state == 0 ? 0 : -1;
                            handler.sendMessage(msg);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }).start();

            }
        }).setNegativeButton(R.string.global_cancel, null);
        tipDialog = builder.create();
        tipDialog.show();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back-key presses go through back(), so the receiver is unregistered before finishing;
        // super still gets the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void updateToUI() {
        // Does nothing before the first reply arrives, so the layout defaults stay visible.
        if (mSDInfoJson != null) {
            // A reply with no state key is treated as no card.
            int state = LuPPCSDataCenter.LuSDState_nocard;
            try {
                if (mSDInfoJson.has("state")) {
                    state = mSDInfoJson.getInt("state");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (state == LuPPCSDataCenter.LuSDState_nocard) {
                totalPreference.setSummary(R.string.dev_setting_sd_nocard);
                freePreference.setSummary(R.string.dev_setting_sd_nocard);
            } else if (state == LuPPCSDataCenter.LuSDState_abnormal) {
                totalPreference.setSummary(R.string.dev_setting_sd_card_error);
                freePreference.setSummary(R.string.dev_setting_sd_card_error);
            } else {
                // Any other state shows capacities in MB. If either key is missing, getInt throws
                // and both summaries keep their old text.
                try {
                    int freeSpace = mSDInfoJson.getInt("freeSpace");
                    int totalSpace = mSDInfoJson.getInt("totalSpace");
                    totalPreference.setSummary(totalSpace + " MB");
                    freePreference.setSummary(freeSpace + " MB");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // Each setting key is optional. A value of 1 checks the box and any other value clears
            // it, and a missing key leaves the box as it was.
            if (mSDInfoJson.has("openRes")) {
                try {
                    autoCheckBoxpreference.setChecked(mSDInfoJson.getInt("openRes") == 1 ? true : false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (mSDInfoJson.has("alarmRes")) {
                try {
                    alarmCheckBoxpreference.setChecked(mSDInfoJson.getInt("alarmRes") == 1 ? true : false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (mSDInfoJson.has("loopRes")) {
                try {
                    loopCheckBoxpreference.setChecked(mSDInfoJson.getInt("loopRes") == 1 ? true : false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (mSDInfoJson.has("audio")) {
                try {
                    audioCheckBoxPreference.setChecked(mSDInfoJson.getInt("audio") == 1 ? true : false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (mSDInfoJson.has("videoCycle")) {
                try {
                    int videoCycle = mSDInfoJson.getInt("videoCycle");

                    // The summary shows videoCycle divided by 60 followed by the minute label, so
                    // 600 shows 10 and 90 shows 1, because the division is integer.
                    cycleListPreference.setSummary((videoCycle / 60) + getString(R.string.global_minute));

                    String[] cycles = getResources().getStringArray(R.array.sd_cycle_values);
                    // Selects the entry whose value string equals videoCycle. If none matches, the
                    // selection stays as it was, but the summary is still updated.
                    for (int i = 0; i < cycles.length; i++) {
                        if (cycles[i].equals(String.valueOf(videoCycle))) {
                            cycleListPreference.setValueIndex(i);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (mSDInfoJson.has("videoRes")) {
                try {
                    int videoRes = mSDInfoJson.getInt("videoRes");

                    // 0 shows the first resolution label and any other value shows the second. The
                    // value is also used directly as the list index, so it must lie within the
                    // list's entries.
                    qualityListPreference.setSummary(videoRes == 0 ? R.string.global_resolution_hd_unit : R.string.global_resolution_bd_unit);
                    qualityListPreference.setValueIndex(videoRes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Preferences must be inflated before intiView looks them up by key.
        addPreferencesFromResource(R.xml.pref_tf);
        ActivityManager.getInstance().addActivity(this);
        setContentView(R.layout.activity_setting_tf);
        m_context = this;

        Intent intent = getIntent();
        String mCamId = intent.getStringExtra("devid");

        // The device id comes from the starting intent. Every command and the receiver's filter
        // use this model's devId.
        mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(mCamId);
        intiView();
        // The receiver is registered before initData sends the query, so the reply broadcast
        // cannot arrive unheard.
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("g_controlResultNotification");
        m_context.registerReceiver(mParamReceiver, myIntentFilter);
        initData();

    }


    /**
     * Binds all nine preferences, including the display-only capacity rows, through the same
     * helper.
     */
    private void intiView() {
        setTitle(getString(R.string.dev_setting_sd_title));


        autoCheckBoxpreference = (CheckBoxPreference) bindPreferenceSummaryToValue(findPreference("sd_auto_checkbox_preference"));
        alarmCheckBoxpreference = (CheckBoxPreference) bindPreferenceSummaryToValue(findPreference("sd_alarm_checkbox_preference"));
        loopCheckBoxpreference = (CheckBoxPreference) bindPreferenceSummaryToValue(findPreference("sd_loop_checkbox_preference"));
        audioCheckBoxPreference = (CheckBoxPreference) bindPreferenceSummaryToValue(findPreference("sd_audio_checkbox_preference"));
        totalPreference = bindPreferenceSummaryToValue(findPreference("sd_total_preference"));
        freePreference = bindPreferenceSummaryToValue(findPreference("sd_free_preference"));
        formatPreference = bindPreferenceSummaryToValue(findPreference("sd_format_preference"));
        cycleListPreference = (ListPreference) bindPreferenceSummaryToValue(findPreference("sd_cycle_list_preference"));
        qualityListPreference = (ListPreference) bindPreferenceSummaryToValue(findPreference("sd_quality_list_preference"));

    }

    private void initData() {

        // For an offline camera no query is sent, and the screen keeps its defaults until a reply
        // arrives.
        if (mCamModel.isOnline() == false)
            return;

        final JSONObject info = new JSONObject();

        try {
            info.put("cmd", "GetDevTfParam");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply is not returned here; it comes back as a g_controlResultNotification broadcast
        // handled by LuDeviceParamReceiver.
        LuPPCSDataCenter.getInstance().sendUserData(info, mCamModel.devId);
    }

    /**
     * Receives control results for all devices and passes on only settings replies for this
     * screen's camera.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("g_controlResultNotification")) {
                String devId = intent.getExtras().getString("devid");

                // Ignores broadcasts for other devices or without a device id.
                if (devId == null || mCamModel == null)
                    return;
                if (!devId.equals(mCamModel.devId))
                    return;
                String param = intent.getExtras().getString("userinfo");

                try {
                    JSONObject json = new JSONObject(param);
                    // Other command replies, such as SetDevTfParam acknowledgements, are ignored
                    // here.
                    if (json.getString("cmd").equals("GetDevTfParam")) {

                        mSDInfoJson = json;
                        // The UI update is routed through the handler, which reads the freshly
                        // stored mSDInfoJson.
                        handler.sendEmptyMessage(CMD_TFINFO);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
