/*
 * Lets the user view and change a camera's infrared LED mode and schedule. On open it finds the
 * camera from the "devid" extra, registers a broadcast receiver and sends a GetLedInfo request.
 * The receiver stores the matching reply in the shared mInfraredInfo and signals uiHandler, which
 * fills the time fields and marks manual or timer mode. Row taps and the time picker edit that
 * same JSON object in place and show the change on screen. OK checks the times, turns the object
 * into a SetLedInfo command and sends it on a worker thread. The reply state goes back to
 * uiHandler, which closes the screen on success.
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.BindView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.UiUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ir LED
 */
public class IrActivity extends BaseActivity {

    /**
     * Message id for a save result. It keeps that result apart from the what of 0 that the
     * receiver sends to ask for a redraw from mInfraredInfo.
     */
    private static final int g_save_succeed_msg = 0x6E;

    @BindView(R.id.right_1)
    public ImageView manualIv;
    @BindView(R.id.right_2)
    public ImageView timerIv;
    @BindView(R.id.manual_rl)
    public RelativeLayout manualRl;
    @BindView(R.id.timer_rl)
    public RelativeLayout timerRl;

    @BindView(R.id.timer_ll)
    public LinearLayout timerLl;
    @BindView(R.id.start_time_rl)
    public RelativeLayout startTimeRl;
    @BindView(R.id.end_time_rl)
    public RelativeLayout endTimeRl;
    @BindView(R.id.start_time_tv)
    public TextView startTimeTv;
    @BindView(R.id.end_time_tv)
    public TextView endTimeTv;

    @BindView(R.id.timer2_ll)
    public LinearLayout timer2Ll;
    @BindView(R.id.start_time2_rl)
    public RelativeLayout startTime2Rl;
    @BindView(R.id.end_time2_rl)
    public RelativeLayout endTime2Rl;
    @BindView(R.id.start_time2_tv)
    public TextView startTime2Tv;
    @BindView(R.id.end_time2_tv)
    public TextView endTime2Tv;

    @BindView(R.id.ok_btn)
    public Button okBtn;
    @BindView(R.id.cancel_btn)
    public Button cancelBtn;

    /**
     * Set to this activity in onCreate. It is used to register and unregister the receiver and as
     * the wait dialog's context.
     */
    public Context m_context = null;

    /**
     * Camera whose devId filters incoming replies and addresses both the GetLedInfo and SetLedInfo
     * requests.
     */
    private LuCameraModel mCamModel;

    /**
     * Static, so every instance of this screen shares it. Each screen clears it when it opens, and
     * it stays null until this camera's GetLedInfo reply arrives; until then the rows and OK do
     * nothing.
     */
    public static JSONObject mInfraredInfo;

    /**
     * Created in onCreate; this same instance is what back and onDestroy pass to
     * unregisterReceiver.
     */
    private LuDeviceParamReceiver mParamReceiver=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting_ir);
        super.onCreate(savedInstanceState);
        m_context=this;
        setTitle(getString(R.string.dev_setting_ir));

        String devid = getIntent().getStringExtra("devid");
        // Looked up before the receiver is registered, so the receiver can already match replies
        // against mCamModel.devId; with a null model it drops every reply.
        mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(devid);
        mInfraredInfo = null;

        mParamReceiver=new LuDeviceParamReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("g_controlResultNotification");
        // The receiver is unregistered in back(), which both the cancel button and a successful
        // save go through, or in onDestroy.
        m_context.registerReceiver(mParamReceiver, filter);

        // The request goes out only after registration, because the GetLedInfo reply comes back
        // only as a broadcast that this receiver has to catch.
        initData();
        initOnClick();
    }

    /**
     * Called on the main thread for each control result. It keeps only GetLedInfo replies for this
     * camera and leaves the screen update to uiHandler.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("g_controlResultNotification")){
                String nDevid=intent.getExtras().getString("devid");
                //UID为空 或者不是当前设备 返回不处理
                if(nDevid==null){
                    return;
                }
                // Replies for other cameras share the same action, so the devid extra is compared
                // with this screen's camera.
                if(mCamModel ==null ||!nDevid.equals(mCamModel.devId)){
                    return;
                }
                // userinfo carries the reply JSON. Any cmd other than GetLedInfo is ignored here.
                // A parse failure or a missing cmd ends in the catch and leaves mInfraredInfo
                // unchanged.
                String userinfo=intent.getExtras().getString("userinfo");

                try {
                    JSONObject jsInfo=new JSONObject(userinfo);
                    String cmd=jsInfo.getString("cmd");
                    if(cmd.equals("GetLedInfo")){
                        // Replaces the whole object, so on-screen edits made before a later
                        // GetLedInfo reply are replaced by that reply's values.
                        mInfraredInfo = jsInfo;
                        uiHandler.sendEmptyMessage(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Built with the activity, so it runs on the main thread; the receiver and the save thread
     * both route UI changes through it. A what of g_save_succeed_msg carries the save state in
     * arg1, and any other what redraws from mInfraredInfo.
     */
    Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if(message.what==g_save_succeed_msg){
                int state=message.arg1;
                UiUtil.dismissWaitDialog();
                // 0 means the device accepted the settings. Any other state shows the failure
                // message and keeps the screen open, including -1, which the save thread uses when
                // no reply or no state key came back.
                if(state==0){
                    UiUtil.showMsg(IrActivity.this,IrActivity.this.getString(R.string.global_operation_succeed));
                    IrActivity.this.back(null);
                }else{
                    UiUtil.showMsg(IrActivity.this,IrActivity.this.getString(R.string.global_operation_failed));
                }
                return false;
            }

            if(mInfraredInfo!=null){
                // A missing starttime, endtime or control key jumps to the catch, leaving the
                // views set so far as they are.
                try {
                    startTimeTv.setText(mInfraredInfo.getString("starttime"));
                    endTimeTv.setText(mInfraredInfo.getString("endtime"));
                    // A missing flag counts as 0, which means one time window. Flag 1 adds a
                    // second window read from twotime and twoend, and the four titles get the
                    // suffixes " 1" and " 2".
                    int flag = mInfraredInfo.has("flag")? mInfraredInfo.getInt("flag"):0;
                    if(flag == 1){
                        startTime2Tv.setText(mInfraredInfo.getString("twotime"));
                        endTime2Tv.setText(mInfraredInfo.getString("twoend"));
                        ((TextView)findViewById(R.id.start_time_title)).setText(getString(R.string.dev_setting_alarm_time_begin)+" 1");
                        ((TextView)findViewById(R.id.start_time2_title)).setText(getString(R.string.dev_setting_alarm_time_begin)+" 2");
                        ((TextView)findViewById(R.id.end_time_title)).setText(getString(R.string.dev_setting_alarm_time_end)+" 1");
                        ((TextView)findViewById(R.id.end_time2_title)).setText(getString(R.string.dev_setting_alarm_time_end)+" 2");
                    }
                    // control 0 is manual and hides both windows. Any other value is timer mode,
                    // which always shows the first window and shows the second only when flag is
                    // 1. The two icons swap to mark the chosen row.
                    int control=mInfraredInfo.getInt("control");
                    if(control==0){//手动
                        timerLl.setVisibility(View.GONE);
                        timer2Ll.setVisibility(View.GONE);
                        manualIv.setBackgroundResource(R.mipmap.gou);
                        timerIv.setBackgroundResource(R.mipmap.ic_right);
                    }else{
                        timerLl.setVisibility(View.VISIBLE);
                        timer2Ll.setVisibility(flag == 1? View.VISIBLE:View.GONE);
                        manualIv.setBackgroundResource(R.mipmap.ic_right);
                        timerIv.setBackgroundResource(R.mipmap.gou);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    });

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. It is
     * swallowed here because back and onDestroy can both run for one screen.
     */
    @Override
    public void back(View view) {
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {
        }
        finish();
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
     * Asks the camera for its current LED settings; the answer arrives later through
     * LuDeviceParamReceiver, not as a return value. An offline camera gets no request, so
     * mInfraredInfo stays null and the screen stays inert.
     */
    private void initData(){
        if (mCamModel.isOnline()==false){
            return ;
        }

        JSONObject jSendObj = new JSONObject();
        try {
            jSendObj.put("cmd", "GetLedInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(jSendObj, mCamModel.devId);
    }

    /**
     * Compares times as numbers after removing the colon. "08:30" becomes 830 and "22:00" becomes
     * 2200, so 830 <= 2200 passes, while "23:00" to "06:00" gives 2300 > 600 and is refused. Equal
     * times pass. The first failing window shows the invalid-time message and returns false.
     */
    private boolean checkTime(){
        int startTime = Integer.valueOf(startTimeTv.getText().toString().replace(":", ""));
        int endTime = Integer.valueOf(endTimeTv.getText().toString().replace(":", ""));
        if(startTime > endTime){
            UiUtil.showMsg(this,getString(R.string.dev_setting_alarm_time_invalid));
            return false;
        }
        int flag=0;
        // With no reply or no flag key, flag stays 0 and only the first window is checked.
        if(mInfraredInfo !=null &&mInfraredInfo.has("flag")){
            try {
                flag=mInfraredInfo.getInt("flag");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(flag == 1){
            startTime = Integer.valueOf(startTime2Tv.getText().toString().replace(":", ""));
            endTime = Integer.valueOf(endTime2Tv.getText().toString().replace(":", ""));
            if(startTime > endTime){
                UiUtil.showMsg(this,getString(R.string.dev_setting_alarm_time_invalid));
                return false;
            }
        }
        return true;
    }
    /**
     * 0:开始时间 1:结束时间 2:start time 2 3:end time 2
     * @param flag
     * @throws JSONException
     */
    private void showTimeDialog(final int flag) throws JSONException {
        // flag picks which of four keys seeds the picker and which key and label receive the
        // chosen time. A missing key throws JSONException, which goes back to the click handler.
        // Any other flag leaves time null, so the picker opens at 00:00 and ignores the choice.
        if (mInfraredInfo == null) return;
        String time = null;
        if(flag==0){
            time = mInfraredInfo.getString("starttime");
        }else if (flag==1){
            time = mInfraredInfo.getString("endtime");
        }else if (flag==2){
            time = mInfraredInfo.getString("twotime");
        }else if (flag==3){
            time = mInfraredInfo.getString("twoend");
        }
        int defHour=0,defMin=0;
        // Parses "HH:mm", so "07:05" gives 7 and 5. If parsing fails part way, for example "08"
        // with no colon, defHour keeps 8 and defMin is reset to 0.
        if(time!=null){
            try {
                String[] dt=time.split(":");
                defHour=Integer.valueOf(dt[0]);
                defMin=Integer.valueOf(dt[1]);
            } catch (Exception e) {
                defMin=0;
            }
        }
        // The final true selects the 24-hour picker, which matches the zero-padded 24-hour string
        // written back.
        TimePickerDialog newFragment = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // %02d pads each part to two digits, so 9 and 5 give "09:05". This keeps the
                // format that checkTime and the next picker open both read.
                String setTime=String.format("%02d:%02d", hourOfDay, minute);
                if(flag==0){
                    try {
                        mInfraredInfo.put("starttime",setTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startTimeTv.setText(setTime);
                }else if (flag==1){
                    try {
                        mInfraredInfo.put("endtime",setTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    endTimeTv.setText(setTime);
                }else if (flag==2){
                    try {
                        mInfraredInfo.put("twotime",setTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startTime2Tv.setText(setTime);
                }else if (flag==3){
                    try {
                        mInfraredInfo.put("twoend",setTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    endTime2Tv.setText(setTime);
                }
            }
        },defHour,defMin,true);
        newFragment.show();
    }

    /**
     * Wires the mode rows, the four time rows and the OK and Cancel buttons. The mode rows write
     * control into mInfraredInfo and redraw the same way uiHandler does, so the screen and the
     * object stay in step.
     */
    private void initOnClick(){
        manualRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInfraredInfo == null) return;
                try {
                    mInfraredInfo.put("control",0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                timerLl.setVisibility(View.GONE);
                timer2Ll.setVisibility(View.GONE);
                manualIv.setBackgroundResource(R.mipmap.gou);
                timerIv.setBackgroundResource(R.mipmap.ic_right);
            }
        });

        timerRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInfraredInfo == null) return;
                int flag = 0;
                try {
                    mInfraredInfo.put("control",1);
                    // flag is read again so the second window shows only if the camera reported
                    // one.
                    flag = mInfraredInfo.has("flag") ? mInfraredInfo.getInt("flag") : 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                timerLl.setVisibility(View.VISIBLE);
                timer2Ll.setVisibility(flag == 1? View.VISIBLE:View.GONE);
                manualIv.setBackgroundResource(R.mipmap.ic_right);
                timerIv.setBackgroundResource(R.mipmap.gou);
            }
        });

        // Arguments 0 to 3 map to start 1, end 1, start 2 and end 2, the same codes that
        // showTimeDialog switches on.
        startTimeRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showTimeDialog(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        endTimeRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showTimeDialog(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        startTime2Rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showTimeDialog(2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        endTime2Rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showTimeDialog(3);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check runs before cmd is changed, so a rejected time leaves the object as
                // the last edit made it.
                if(mInfraredInfo == null || checkTime()==false){
                    return ;
                }

                // The reply object itself becomes the request. Its cmd is swapped to SetLedInfo,
                // and it is sent with every other key the device returned plus the on-screen
                // edits.
                try {
                    mInfraredInfo.put("cmd","SetLedInfo");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UiUtil.showWaitDialog(m_context, getString(R.string.wait));
                // The reply-returning send runs on a new thread, so the main thread stays free
                // while the wait dialog shows. The result reaches the UI only through uiHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LuPPCSDataCenter pcsDataCenter = LuPPCSDataCenter.getInstance();
                        JSONObject jsonData= pcsDataCenter.sendUserData(mInfraredInfo, mCamModel.devId,true,2000);
                        try {
                            // state defaults to -1, so a null reply or one without state still
                            // sends a message that dismisses the wait dialog and reports failure.
                            int state=-1;
                            if(jsonData!=null&&jsonData.has("state")){
                                state=jsonData.getInt("state");
                            }
                            Message msg = new Message();
                            msg.what = g_save_succeed_msg;
                            msg.arg1=state;
                            uiHandler.sendMessage(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        // Leaves without sending. The edits stay only in the static mInfraredInfo, which the next
        // opening of this screen clears.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back(null);
            }
        });
    }
}
