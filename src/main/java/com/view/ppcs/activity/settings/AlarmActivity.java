/*
 * Lets the user view and edit one camera's alarm settings, held as a single JSON object that is
 * read from the device, edited in place and sent back. onCreate loads the preference screen and
 * binds every preference to one shared change listener and one click handler. It then registers a
 * broadcast receiver and asks the camera for its alarm info. When a "GetAlarmInfo" reply for this
 * device arrives, the receiver stores it in mAlarmInfo and posts to uiHandler, which fills the
 * screen through updateToUI. Edits write straight into mAlarmInfo, and OK sends the whole object
 * from a worker thread whose result comes back through uiHandler.
 */
package com.view.ppcs.activity.settings;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TimePicker;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.AppCompatPreferenceActivity;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.UiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmActivity extends AppCompatPreferenceActivity {
    /**
     * Message codes for uiHandler: 110 carries the device's save result in arg1, and 111 means a
     * fresh mAlarmInfo is ready to show.
     */
    private static final int g_save_succeed_msg = 110;
    private static final int g_load_param_msg = 111;

    public Context m_context = null;
    private Preference startTime2Preference;
    private Preference startTimePreference, endTimePreference;
    private Preference endTime2Preference;
    private CheckBoxPreference pushCheckBoxpreference, osdCheckBoxPreference, audioCheckBoxpreference, timerCheckBoxpreference;
    private Preference cancelPreference, okPreference;
    private EditTextPreference intervalPreference;
    private ListPreference levelListPreference;
    private LuCameraModel mCamModel;
    private LuDeviceParamReceiver mParamReceiver = null;
    /**
     * Static, so it outlives any single screen; initData resets it to null on each open. The same
     * object is later resent with its "cmd" switched from GetAlarmInfo to SetAlarmInfo.
     */
    public static JSONObject mAlarmInfo;

    /**
     * The receiver may already be gone, since back() can run more than once and onDestroy
     * unregisters too; unregisterReceiver throws for an unknown receiver, so the exception is
     * swallowed.
     */
    public void back(View view) {
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {

        }
        finish();
    }


    @Override
    public void onBackPressed() {
        back(null);
    }

    @Override
    protected void onDestroy() {
        // also when the screen goes without back(), so the receiver does not outlive it
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Compares times by dropping the colon from each "HH:MM" summary and reading the digits as a
     * number, e.g. "08:30" becomes 830 and "17:05" becomes 1705, so 830 > 1705 is false and the
     * window passes. Equal start and end are accepted. It relies on the summaries having been set
     * by updateToUI or the time dialog.
     */
    private boolean checkTime() {
        int start_time = Integer.valueOf(startTimePreference.getSummary().toString().replace(":", ""));
        int end_time = Integer.valueOf(endTimePreference.getSummary().toString().replace(":", ""));
        if (start_time > end_time) {
            UiUtil.showMsg(AlarmActivity.this, getString(R.string.dev_setting_alarm_time_invalid));
            return false;
        }

        // A missing "flag" key is treated as 0, meaning the device has one alarm window, so the
        // second pair is not checked.
        int flag = 0;
        try {
            if (mAlarmInfo.has("flag")) {
                flag = mAlarmInfo.getInt("flag");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (flag == 1) {
            start_time = Integer.valueOf(startTime2Preference.getSummary().toString().replace(":", ""));
            end_time = Integer.valueOf(endTime2Preference.getSummary().toString().replace(":", ""));
            if (start_time > end_time) {
                UiUtil.showMsg(AlarmActivity.this, getString(R.string.dev_setting_alarm_time_invalid));
                return false;
            }
        }

        return true;
    }

    /**
     * back() runs as soon as the key goes down; because its unregister is guarded, a later call
     * from the normal back handling does not throw.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }



    /**
     * Accepts only control results for this screen's device, and of those, only replies whose cmd
     * is "GetAlarmInfo" replace mAlarmInfo; others are ignored.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("g_controlResultNotification"))
            {
                String devid = intent.getExtras().getString("devid");
                if((devid == null)){
                    return;
                }

                if(mCamModel == null) return;

                if (!devid.equals(mCamModel.devId))
                    return;

                // Bad JSON or a missing "cmd" lands in the catch below and leaves mAlarmInfo and
                // the screen as they were.
                String userinfo = intent.getExtras().getString("userinfo");

                try {
                    JSONObject jobj = new JSONObject(userinfo);

                    String cmd = jobj.getString("cmd");
                    if (cmd.equals("GetAlarmInfo")) {
                        // Stored first, then the UI update is posted as a message, so updateToUI
                        // runs later as its own step on the handler's thread.
                        mAlarmInfo =jobj;
                        uiHandler.sendEmptyMessage(g_load_param_msg);
                    }


                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Shared by every bound preference and dispatched by key. Returning false rejects the new
     * value, so the preference keeps its old state; that happens for every key while nothing has
     * been loaded. For checkboxes this runs before the new state is applied, so isChecked() still
     * returns the old state, which is why each branch inverts it.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (mAlarmInfo == null) return false;
            String stringValue = value.toString();

            if (preference.getKey().equals("alarm_interval_checkbox_preference")) {
                try {
                    Integer i = Integer.valueOf(stringValue);

                    // Interval values from 30 to 240 are accepted. Anything else, including text
                    // that is not a number, shows an error, leaves goptime unchanged and is not
                    // stored in the preference.
                    if (i >= 30 && i <= 240) {
                        intervalPreference.setSummary(stringValue);

                        mAlarmInfo.put("goptime", i);
                    } else {
                        UiUtil.showMsg(AlarmActivity.this, getString(R.string.dev_setting_alarm_space_invalid));
                        return false;
                    }
                } catch (Exception e) {
                    UiUtil.showMsg(AlarmActivity.this, getString(R.string.dev_setting_alarm_space_invalid));
                    e.printStackTrace();
                    return false;
                }
            }

            // Old state false means the box is being ticked: the first window is shown, the second
            // only when flag is 1, and "time" becomes 1. Unticking hides all four time rows and
            // stores 0.
            if (preference.getKey().equals("alarm_timer_checkbox_preference")) {
                boolean b = ((CheckBoxPreference) preference).isChecked();
                int flag = 0;
                PreferenceCategory p = (PreferenceCategory) findPreference("alarm_timer_category");
                if (!b) {
                    p.addPreference(startTimePreference);
                    p.addPreference(endTimePreference);

                    try {
                        if (mAlarmInfo.has("flag")) {
                            flag = mAlarmInfo.getInt("flag");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (flag == 1) {
                        p.addPreference(startTime2Preference);
                        p.addPreference(endTime2Preference);
                    } else {
                        p.removePreference(startTime2Preference);
                        p.removePreference(endTime2Preference);
                    }
                    try {
                        mAlarmInfo.put("time", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    p.removePreference(startTimePreference);
                    p.removePreference(endTimePreference);

                    p.removePreference(startTime2Preference);
                    p.removePreference(endTime2Preference);

                    try {
                        mAlarmInfo.put("time", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Example: an unticked box being ticked gives b false, so val stays 1 and "audio" is
            // stored as 1.
            if (preference.getKey().equals("alarm_audio_checkbox_preference")) {
                boolean b = ((CheckBoxPreference) preference).isChecked();
                int val = 1;
                if (b) val = 0;

                try {
                    mAlarmInfo.put("audio", val);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (preference.getKey().equals("alarm_push_checkbox_preference")) {
                boolean b = ((CheckBoxPreference) preference).isChecked();
                int val = 1;
                if (b) val = 0;

                try {
                    mAlarmInfo.put("putalarm", val);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (preference.getKey().equals("alarm_osd_checkbox_preference")) {
                boolean b = ((CheckBoxPreference) preference).isChecked();
                int val = 1;
                if (b) val = 0;

                try {
                    mAlarmInfo.put("osd", val);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The summary shows the human label for the chosen value, and the value itself is
            // stored as the integer "sensitivity". updateToUI reads that integer back as a list
            // index, so the two agree only if each entry value equals its own index.
            if (preference.getKey().equals("alarm_level_list_preference")) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);

                if (prefIndex >= 0)
                    stringValue = listPreference.getEntries()[prefIndex].toString();
                else
                    stringValue = null;

                preference.setSummary(stringValue);

                try {
                    mAlarmInfo.put("sensitivity", Integer.valueOf(value.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // true lets Android store the new value and, for checkboxes, flip the box.
            return true;
        }
    };


    /**
     * The preference XML must be loaded before initView looks preferences up, and the receiver is
     * registered before initData sends its request so the reply cannot arrive unheard.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_alarm);
        ActivityManager.getInstance().addActivity(this);
        setContentView(R.layout.activity_setting_alarm);
        m_context = this;

        String devId = getIntent().getStringExtra("devid");
        mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(devId);

        initView();
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter i = new IntentFilter();
        i.addAction("g_controlResultNotification");
        m_context.registerReceiver(mParamReceiver, i);
        initData();
    }

    /**
     * The timer box starts unticked and all four time rows are hidden until the device's reply
     * arrives; updateToUI then re-adds them according to "time" and "flag".
     */
    private void initView() {
        setTitle(getString(R.string.dev_setting_alarm));
        timerCheckBoxpreference = (CheckBoxPreference) bindPreferenceSummaryToValue(findPreference("alarm_timer_checkbox_preference"));
        audioCheckBoxpreference = (CheckBoxPreference) bindPreferenceSummaryToValue(findPreference("alarm_audio_checkbox_preference"));
        pushCheckBoxpreference = (CheckBoxPreference) bindPreferenceSummaryToValue(findPreference("alarm_push_checkbox_preference"));
        osdCheckBoxPreference = (CheckBoxPreference) bindPreferenceSummaryToValue(findPreference("alarm_osd_checkbox_preference"));
        levelListPreference = (ListPreference) bindPreferenceSummaryToValue(findPreference("alarm_level_list_preference"));
        intervalPreference = (EditTextPreference) bindPreferenceSummaryToValue(findPreference("alarm_interval_checkbox_preference"));

        startTimePreference = bindPreferenceSummaryToValue(findPreference("alarm_timer_start_preference"));
        endTimePreference = bindPreferenceSummaryToValue(findPreference("alarm_timer_end_preference"));

        startTime2Preference = bindPreferenceSummaryToValue(findPreference("alarm_timer_start_preference2"));
        endTime2Preference = bindPreferenceSummaryToValue(findPreference("alarm_timer_end_preference2"));
        okPreference = bindPreferenceSummaryToValue(findPreference("button_ok_preference"));
        cancelPreference = bindPreferenceSummaryToValue(findPreference("button_cancel_preference"));

        timerCheckBoxpreference.setChecked(false);

        PreferenceCategory p = (PreferenceCategory) findPreference("alarm_timer_category");
        p.removePreference(startTime2Preference);
        p.removePreference(endTime2Preference);

        p.removePreference(startTimePreference);
        p.removePreference(endTimePreference);
    }

    /**
     * Returns the same preference so callers can bind and keep a typed field in one statement. The
     * click handler returns false, so Android's default click handling, such as toggling a box or
     * opening an edit dialog, still runs after it.
     */
    private Preference bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each time row opens the picker with its own index: 0 and 1 for the first
                // window's start and end, 2 and 3 for the second.
                if (preference.getKey().equals("alarm_timer_start_preference")) {
                    showTimeDialog(0);
                } else if (preference.getKey().equals("alarm_timer_end_preference")) {
                    showTimeDialog(1);
                } else if (preference.getKey().equals("alarm_timer_start_preference2")) {
                    showTimeDialog(2);
                } else if (preference.getKey().equals("alarm_timer_end_preference2")) {
                    showTimeDialog(3);
                }

                if (preference.getKey().equals("button_ok_preference")) {

                    // OK does nothing until info has loaded, and nothing when a window ends before
                    // it starts; checkTime shows the message in that case.
                    if (mAlarmInfo != null && checkTime()) {

                        try {
                            // Reuses the loaded object with every edit already in it, changing
                            // only the command name.
                            mAlarmInfo.put("cmd", "SetAlarmInfo");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        UiUtil.showWaitDialog(m_context, getString(R.string.wait));
                        // sendUserData here hands back the reply object, so the call waits for the
                        // device and is kept off the UI thread behind a wait dialog.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject retObject = LuPPCSDataCenter.getInstance().sendUserData(mAlarmInfo, mCamModel.devId, true, 2000);

                                try {
                                    // -1 stands for no reply or a reply without "state"; the
                                    // handler treats any value other than 0 as failure.
                                    int state = -1;
                                    if (retObject != null && retObject.has("state")) {
                                        state = retObject.getInt("state");
                                    }

                                    Message msg = new Message();
                                    msg.what = g_save_succeed_msg;
                                    msg.arg1 = state;
                                    uiHandler.sendMessage(msg);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }).start();
                    }
                }

                if (preference.getKey().equals("button_cancel_preference")) {
                    back(null);
                }
                return false;
            }
        });
        return preference;
    }


    /**
     * flag picks the JSON key to edit: 0 "starttime", 1 "endtime", 2 "twotime", 3 "twoend". The
     * picker opens at the stored time, e.g. "07:45" gives h 7 and m 45; a missing key or
     * unreadable text falls back to 00:00.
     */
    private void showTimeDialog(final int flag) {
        if (mAlarmInfo == null) return;

        String time = null;
        if (flag == 0) {
            try {
                time = mAlarmInfo.getString("starttime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (flag == 1) {
            try {
                time = mAlarmInfo.getString("endtime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (flag == 2) {
            try {
                time = mAlarmInfo.getString("twotime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (flag == 3) {
            try {
                time = mAlarmInfo.getString("twoend");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int h = 0, m = 0;
        if (time != null) {
            try {
                String s = time;
                String ss[] = s.split(":");
                h = Integer.valueOf(ss[0]);
                m = Integer.valueOf(ss[1]);
            } catch (Exception e) {

            }
        }

        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int h, int m) {
                // Zero-padded in 24-hour form, e.g. 7 and 5 become "07:05", which is the shape
                // checkTime expects when it strips the colon. The value goes both into mAlarmInfo
                // and into the row summary.
                String time = String.format("%02d:%02d", h, m);
                if (flag == 0) {

                    try {
                        mAlarmInfo.put("starttime", time);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startTimePreference.setSummary(time);
                } else if (flag == 1) {
                    try {
                        mAlarmInfo.put("endtime", time);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    endTimePreference.setSummary(time);
                } else if (flag == 2) {
                    try {
                        mAlarmInfo.put("twotime", time);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startTime2Preference.setSummary(time);
                } else if (flag == 3) {
                    try {
                        mAlarmInfo.put("twoend", time);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    endTime2Preference.setSummary(time);
                }
            }
        }, h, m, true).show();
    }

    /**
     * Copies the loaded JSON onto the screen. setChecked does not call the change listener, so the
     * timer rows are shown or hidden explicitly at the end. Any missing required key throws at
     * that point, leaving later fields unset; the handler catches it.
     */
    private void updateToUI() throws JSONException {
        if (mAlarmInfo != null) {
            timerCheckBoxpreference.setChecked(mAlarmInfo.getInt("time") == 1);
            audioCheckBoxpreference.setChecked(mAlarmInfo.getInt("audio") == 1);
            pushCheckBoxpreference.setChecked(mAlarmInfo.getInt("putalarm") == 1);
            osdCheckBoxPreference.setChecked(mAlarmInfo.getInt("osd") == 1);
            startTimePreference.setSummary(mAlarmInfo.getString("starttime"));
            endTimePreference.setSummary(mAlarmInfo.getString("endtime"));
            int flag = 0;
            if (mAlarmInfo.has("flag")) {
                flag = mAlarmInfo.getInt("flag");
            }

            // Only a two-window device gets numbered titles, e.g. "... 1" and "... 2", and
            // summaries for the second pair.
            if (flag == 1) {
                startTimePreference.setTitle(getString(R.string.dev_setting_alarm_time_begin) + " 1");
                endTimePreference.setTitle(getString(R.string.dev_setting_alarm_time_end) + " 1");

                startTime2Preference.setTitle(getString(R.string.dev_setting_alarm_time_begin) + " 2");
                endTime2Preference.setTitle(getString(R.string.dev_setting_alarm_time_end) + " 2");

                startTime2Preference.setSummary(mAlarmInfo.getString("twotime"));
                endTime2Preference.setSummary(mAlarmInfo.getString("twoend"));
            }

            intervalPreference.setSummary(mAlarmInfo.getString("goptime"));
            // "sensitivity" serves both as an index into the label array and as the list's
            // selected index.
            levelListPreference.setSummary(getResources().getStringArray(R.array.pref_level_list_titles)[mAlarmInfo.getInt("sensitivity")]);
            levelListPreference.setValueIndex(mAlarmInfo.getInt("sensitivity"));

            PreferenceCategory p = (PreferenceCategory) findPreference("alarm_timer_category");
            if (mAlarmInfo.getInt("time") == 0) {
                p.removePreference(startTimePreference);
                p.removePreference(endTimePreference);

                p.removePreference(startTime2Preference);
                p.removePreference(endTime2Preference);
            } else {
                p.addPreference(startTimePreference);
                p.addPreference(endTimePreference);
                if (flag == 0) {
                    p.removePreference(startTime2Preference);
                    p.removePreference(endTime2Preference);
                } else {
                    p.addPreference(startTime2Preference);
                    p.addPreference(endTime2Preference);
                }
            }
        }
    }

    private void initData() {
        // Another camera's settings are dropped. An offline camera is never asked, so mAlarmInfo
        // stays null, and edits and OK are ignored until a reply arrives.
        mAlarmInfo = null;
        if (!mCamModel.isOnline()) return;
        // The request carries only the command name. This form of sendUserData returns nothing
        // used here; the reply comes back as a broadcast handled by LuDeviceParamReceiver.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("cmd", "GetAlarmInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LuPPCSDataCenter.getInstance().sendUserData(jobj, mCamModel.devId);

    }

    /**
     * Created while the activity is being constructed, so it handles messages on the main thread
     * and can touch views. This is how both the worker thread and the receiver reach the UI.
     */
    Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case g_save_succeed_msg: {
                    int i = msg.arg1;
                    UiUtil.dismissWaitDialog();
                    // State 0 is the only success: it shows a message and closes the screen. Any
                    // other value shows a failure and stays open, so the user can retry with the
                    // edits intact.
                    if (i == 0) {
                        UiUtil.showMsg(AlarmActivity.this, getString(R.string.global_operation_succeed));
                        back(null);
                    } else
                        UiUtil.showMsg(AlarmActivity.this, getString(R.string.global_operation_failed));
                    break;
                }

                case g_load_param_msg:
                    try {
                        updateToUI();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            return false;
        }
    });


}
