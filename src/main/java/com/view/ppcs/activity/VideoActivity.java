/*
 * Runs the live-view screen for one camera: it starts the device video stream, feeds the arriving
 * H264 and audio frames into the display manager, and gives controls for quality, snapshot,
 * recording, listening, push-to-talk, flips, light, LED, lock, brightness and saturation. Device
 * commands go out as JSON through the data center singleton, and the replies come back as
 * "g_controlResultNotification" broadcasts that the inner receiver turns into state fields and
 * handler messages. Video starts only when the model reports the device online; otherwise a flag
 * is set and a later device-state broadcast starts it. Frames are dropped after a gap in frame
 * numbers until the next key frame arrives, and the first frame that is pushed marks the stream as
 * playing, which unlocks capture and recording.
 */
package com.view.ppcs.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;

import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDeviceStateCenter;
import com.view.ppcs.DataCenter.LuLocalFileModel;
import com.view.ppcs.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.view.ppcs.DataCenter.LuMediaObject;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenterInterface;
import com.view.ppcs.DataCenter.LuPPCSSession;
import com.view.ppcs.DisplayManager.LuDisplayManager;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.DateUtil;
import com.view.ppcs.util.FileUtil;
import com.view.ppcs.util.LuUtils;
import com.view.ppcs.util.UiUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends BaseActivity implements LuDisplayManager.LuDisplayManagerCallback, LuPPCSDataCenterInterface {
    @BindView(R.id.display_manager)
    public LuDisplayManager mDispMan;
    @BindView(R.id.bottom_bar_ll)
    public LinearLayout bottomBarLl;
    @BindView(R.id.top_bar_rl)
    public RelativeLayout topBarLl;
    @BindView(R.id.quality_tv)
    public TextView qualityTv;
    @BindView(R.id.record_btn)
    public ImageView recordBtn;
    @BindView(R.id.capture_btn)
    public ImageView captureBtn;
    @BindView(R.id.mute_btn)
    public ImageView muteBtn;
    @BindView(R.id.record_time_tv)
    public TextView recordTimeTv;
    @BindView(R.id.record_flag_ll)
    public LinearLayout recordFlagLl;
    @BindView(R.id.v_flip_btn)
    public ImageView VFlipBtn;
    @BindView(R.id.h_flip_btn)
    public ImageView HFlipBtn;
    @BindView(R.id.light_img)
    public ImageView lightBtn;
    @BindView(R.id.mic_clip_img)
    public ImageView micClipImg;
    @BindView(R.id.led_img)
    public ImageView ledBtn;
    @BindView(R.id.lock_img)
    public ImageView lockBtn;
    @BindView(R.id.brightness_seekbar)
    public SeekBar brightnessSeekBar;
    @BindView(R.id.saturated_seekbar)
    public SeekBar saturatedSeekBar;
    @BindView(R.id.brightness_img)
    public ImageView brightnessBtn;
    @BindView(R.id.saturated_img)
    public ImageView saturatedBtn;
    @BindView(R.id.brightness_seekbar_rl)
    public LinearLayout brightnessSeekbarRl;
    @BindView(R.id.saturated_seekbar_rl)
    public LinearLayout saturatedSeekbarRl;
    @BindView(R.id.talk_btn)
    public ImageView talkBtn;
    @BindView(R.id.talk_flag_rl)
    public RelativeLayout talkFlgRl;
    private LuCameraModel mCamModel;
    public Context m_context = null;
    private String TAG = "VideoActivity";

    //analyze stream
    private JSONArray mResInfoArr = null;
    /**
     * Rebuilt by initMenuDialog each time the quality dialog opens, so the buttons always show the
     * current stream list; the click listeners dismiss the dialog through qualityDialog.
     */
    private AlertDialog.Builder builder;
    private AlertDialog qualityDialog;

    //play async var
    private boolean bIgnoreVideo = false;
    /**
     * Starts true and is set back to true by every stop or restart, so handleVideoData drops
     * frames until a key frame arrives.
     */
    private boolean bWaitKeyframe = true;
    /**
     * Frame number of the last video frame received; -1 means the first frame 0 counts as no gap.
     */
    private long mLastFrameNum = -1;
    /**
     * Set only by doBackAction; after that, record-end toasts and device-state broadcasts are
     * ignored.
     */
    private boolean isDestroyed = false;
    /**
     * Becomes true when handleVideoData pushes its first frame and false in stopVideo; capture and
     * starting a recording need it.
     */
    private boolean isPlaying = false;
    private boolean isListening = false;
    private boolean isSpeaking = false;
    private boolean isRecording = false;
    /**
     * Set when video was wanted while the device was offline; the receiver then starts video on
     * the first state update that shows the device online.
     */
    private boolean bStartVideoWhenOnline = false;  //online video
    private LuDeviceParamReceiver mParamReceiver = null;

    /**
     * Message codes for micClipHandler, sent by the talk button on release and press.
     */
    private static final int g_close_speak_msg = 111;
    private static final int g_open_speak_msg = 110;
    private int videoBrightness, videoSaturation, recordTime;
    /**
     * 0 and 1 are the off and on states sent to and read from the device; the light and LED
     * handlers leave the button untouched for state 2.
     */
    private int lightState, ledState;
    /**
     * True between onStart and onStop; device-state broadcasts that arrive while stopped do not
     * restart video.
     */
    private boolean isActiveState = false;
    /**
     * Drawable of the mic image; its level is reset to 0 when talking ends.
     */
    private Drawable drawable;
    /**
     * Sets up a full-screen, keep-screen-on window, resolves the camera model from the "devid"
     * extra, binds the controls, registers the reply receiver, makes this activity the data
     * center's receiver of media data, and asks the device for its info, video settings and
     * streams.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_context = this;
        AppApplication.g_enableNotification = false; //关闭提醒
        //去掉Activity上面的状态栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before setContentView, which is why the title is
        // removed and the flags are set before the layout is inflated.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        setContentView(R.layout.activity_video);
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().addActivity(this);
        // The raw id from the intent is converted before lookup; all later commands use
        // mCamModel.devId rather than this string.
        String devId = LuPPCSSession.convertToViturlDevID(getIntent().getStringExtra("devid"));
        mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(devId);
        // Cached stream list used by the quality dialog until a "GetDevStream" reply replaces it.
        mResInfoArr = mCamModel.resArr;
        initView();
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("g_controlResultNotification");
        filter.addAction("LuDeviceStateUpdateIntentAction");
        // Listens both for command replies and for device online/offline changes; only
        // doBackAction unregisters it.
        m_context.registerReceiver(mParamReceiver, filter);
        LuPPCSDataCenter.getInstance().setInterface(this);
        loadDeviceInfo();
    }

    /**
     * Re-registers this activity as the data-center receiver, which matters when another screen
     * took it over while this one was stopped, then starts video at once or defers it until the
     * device comes online.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isActiveState = true;
        LuPPCSDataCenter.getInstance().setInterface(this);
        if (mCamModel.isOnline()) {
            bStartVideoWhenOnline = false;
            startVideo();
        } else {
            bStartVideoWhenOnline = true;
        }
    }

    /**
     * Tears down playback without finishing: audio listening is closed, recording and the stream
     * are stopped, and the loading animation is shown so a later onStart can restart cleanly.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isActiveState = false;
        bIgnoreVideo = true;
        bWaitKeyframe = true;
        if (isListening) {
            openListen(false, false);
        }
        stopVideo();
        mDispMan.startAnimal(true);
    }

    /**
     * Both the toolbar back button and the system back key go through the same teardown.
     */
    @Override
    public void back(View v) {
        doBackAction();
    }
    @Override
    public void onBackPressed() {
        doBackAction();
    }
    /**
     * Ends the screen: notifications are turned back on, isDestroyed stops later toasts and
     * reconnects, and the stream, audio and display manager are released before finish.
     */
    public void doBackAction() {
        AppApplication.g_enableNotification = true; // reminders back on once live view closes
        isDestroyed = true;
        isPlaying = false;
        if (isListening) {
            openListen(false, false);
        }
        stopVideo();
        mDispMan.destroyDisplayManager();
        // A failed unregister, for example when the receiver is not registered, is ignored so
        // finish is still reached.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {
        }
        finish();
    }

    /**
     * Sends three queries; their answers arrive asynchronously as broadcasts handled by
     * LuDeviceParamReceiver, which fills light, LED, brightness, saturation and the stream list.
     */
    private void loadDeviceInfo() {
        JSONObject cmd = new JSONObject();
        try {
            cmd.put("cmd", "GetDevInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(cmd, mCamModel.devId);

        cmd = new JSONObject();
        try {
            cmd.put("cmd", "GetDevVideoInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(cmd, mCamModel.devId);

        cmd = new JSONObject();
        try {
            cmd.put("cmd", "GetDevStream");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(cmd, mCamModel.devId);
    }

    /**
     * Wires every control to its command and hands the display manager this activity as callback
     * with the camera's preview path, in live rather than playback mode.
     */
    private void initView() {
        //Lock
        if (mCamModel.getDevType().equals("lock")) {
            // Lock devices get the lock layout through lockHandler, the same path the "OpenLock"
            // reply uses for state 3.
            lockHandler.sendEmptyMessage(g_lock_type_msg);
        }
        drawable = micClipImg.getDrawable();
        bottomBarLl.setVisibility(View.VISIBLE);
        topBarLl.setVisibility(View.VISIBLE);
        qualityTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQualityDialog();
            }
        });
        captureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capture();
            }
        });
        muteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mute();
            }
        });
        VFlipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject cmd = new JSONObject();
                try {
                    cmd.put("cmd", "VerticalFlip");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(cmd, mCamModel.devId, false);
            }
        });
        HFlipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject cmd = new JSONObject();
                try {
                    cmd.put("cmd", "LevelFlip");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(cmd, mCamModel.devId, false);
            }
        });
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                record();
            }
        });
        // Toggles the local LED state (any value other than 1 becomes 1), sends it, and updates
        // the icon at once without waiting for a device reply.
        ledBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ledState == 1) {
                    ledState = 0;
                } else {
                    ledState = 1;
                }
                JSONObject cmd = new JSONObject();
                try {
                    cmd.put("cmd", "SetLed");
                    cmd.put("ledstatus", ledState);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(cmd, mCamModel.devId, true);
                ledHandler.sendEmptyMessage(0);
            }
        });
        // Same toggle pattern as the LED: 1 becomes 0, anything else becomes 1, then the icon is
        // refreshed through lightHandler.
        lightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lightState == 1) {
                    lightState = 0;
                } else {
                    lightState = 1;
                }
                JSONObject cmd = new JSONObject();
                try {
                    cmd.put("cmd", "SetLight");
                    cmd.put("lightstatus", lightState);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(cmd, mCamModel.devId, true);
                lightHandler.sendEmptyMessage(0);
            }
        });
        lockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the OpenLock command with fixed password and value fields; the device's
                // reply state is shown by lockHandler.
                JSONObject cmd = new JSONObject();
                try {
                    cmd.put("cmd", "OpenLock");
                    cmd.put("lockpwd", "1234");
                    cmd.put("value", 103);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(cmd, mCamModel.devId, false);
            }
        });
        // Brightness is sent only when the user lets go of the bar, so one drag yields a single
        // command instead of one per progress step.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SeekBar bar = seekBar;
                setBrightness(bar.getProgress());
            }
        });
        saturatedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SeekBar bar = seekBar;
                setSaturation(bar.getProgress());
            }
        });
        // The brightness and saturation panels are exclusive: opening one closes the other and
        // resets its icon.
        brightnessBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                saturatedSeekbarRl.setVisibility(View.GONE);
                saturatedBtn.setImageResource(R.mipmap.video_icon_compared);
                if(brightnessSeekbarRl.getVisibility() == View.GONE) {
                    brightnessSeekbarRl.setVisibility(View.VISIBLE);
                    brightnessBtn.setImageResource(R.mipmap.video_icon_brightness_pressed);
                }else {
                    brightnessSeekbarRl.setVisibility(View.GONE);
                    brightnessBtn.setImageResource(R.mipmap.video_icon_brightness);
                }
            }
        });
        saturatedBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                brightnessSeekbarRl.setVisibility(View.GONE);
                brightnessBtn.setImageResource(R.mipmap.video_icon_brightness);
                if(saturatedSeekbarRl.getVisibility()==View.GONE) {
                    saturatedSeekbarRl.setVisibility(View.VISIBLE);
                    saturatedBtn.setImageResource(R.mipmap.video_icon_compared_pressed);
                }else {
                    saturatedSeekbarRl.setVisibility(View.GONE);
                    saturatedBtn.setImageResource(R.mipmap.video_icon_compared);
                }
            }
        });
        // Push-to-talk: pressing starts microphone capture and releasing stops it; returning true
        // consumes the press so the release event is delivered to this listener.
        talkBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d("test", "cansal button ---> cancel");
                    VideoActivity.this.openSpeak(false);
                    micClipHandler.sendEmptyMessage(g_close_speak_msg);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d("test", "cansal button ---> down");
                    VideoActivity.this.openSpeak(true);
                    micClipHandler.sendEmptyMessage(g_open_speak_msg);
                }
                return true;
            }
        });
        mDispMan.setInterface(this);
        mDispMan.previewPath = mCamModel.previewPath;
        mDispMan.isPlaybackMode = false;
    }
    //对讲按钮状态切换
    Handler micClipHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Switches the talk button between pressed and idle looks; on close the talk flag is
            // hidden and the mic level drawable is reset.
            switch (msg.what) {
                case g_open_speak_msg:
                    talkBtn.setBackgroundResource(R.mipmap.video_tab_yy_pressed);
                    talkFlgRl.setVisibility(View.VISIBLE);
                    break;
                case g_close_speak_msg:
                    talkBtn.setBackgroundResource(R.mipmap.video_tab_yy);
                    talkFlgRl.setVisibility(View.GONE);
                    drawable.setLevel(0);
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    //设置亮度
    private void setBrightness(int value) {
        // Sends only the brightness field of SetDevVideoInfo; saturation is sent separately by
        // setSaturation.
        JSONObject cmd = new JSONObject();
        try {
            cmd.put("cmd", "SetDevVideoInfo");
            cmd.put("brightness", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(cmd, mCamModel.devId, false);
    }
    //设置饱和度
    private void setSaturation(int value) {
        // Sends only the saturation field, from the value where the saturation bar was released.
        JSONObject cmd = new JSONObject();
        try {
            cmd.put("cmd", "SetDevVideoInfo");
            cmd.put("saturation", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(cmd, mCamModel.devId, false);
    }
    //开始/停止录像
    private void record() {
        // Stopping is always allowed while recording, but a new recording needs a playing stream.
        if (!isRecording && !isPlaying) {
            return;
        }
        if (!isRecording) {
            //check permissions
            boolean bLackPermission = LuUtils.lacksPermission(m_context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without storage permission no file is started; the dialog only offers to open the
            // app's settings page.
            if (bLackPermission) {
                UiUtil.showConfirmDialog(m_context, getString(R.string.lu_permission_request_title), getString(R.string.lu_permission_storage_message), new UiUtil.LuConfirmDialogInterface() {
                    @Override
                    public void didClickedOK() {
                        LuUtils.toSelfSetting(m_context);
                    }
                });
                return;
            }
            isRecording = true;
            // The file name is the device id, a dash, a 17-digit timestamp down to milliseconds
            // and ".mov", so two recordings in the same second still get different names.
            String timeStamp = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
            String filename = mCamModel.devId + "-" + timeStamp + ".mov";
            String filepath = FileUtil.getVideoPath(m_context) + filename;
            Log.i(TAG, "record filepath " + filepath);
            mDispMan.startRecord(filepath);
        } else {
            isRecording = false;
            mDispMan.stopRecord();
        }
        if (isRecording) {
            recordBtn.setBackgroundResource(R.mipmap.video_tab_video_pressed);
        } else {
            recordBtn.setBackgroundResource(R.mipmap.video_tab_video);
        }
    }

    /**
     * Fills up to three quality buttons from mResInfoArr entries 0, 1 and 2 by their "title"
     * field; the third button and its divider are hidden when there are fewer than three entries.
     */
    private void initMenuDialog() {
        builder = new AlertDialog.Builder(this);
        View dialogView = View.inflate(this, R.layout.dialog_video_quality, null);
        TextView nameTv = dialogView.findViewById(R.id.name_tv);
        TextView hdBtn = dialogView.findViewById(R.id.hd_btn);
        TextView sdBtn = dialogView.findViewById(R.id.sd_btn);
        TextView vgaBtn = dialogView.findViewById(R.id.vga_btn);
        TextView cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        if (mResInfoArr.length() > 0) {
            try {
                hdBtn.setText(mResInfoArr.getJSONObject(0).getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (mResInfoArr.length() > 1) {
            try {
                sdBtn.setText(mResInfoArr.getJSONObject(1).getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (mResInfoArr.length() > 2) {
            try {
                vgaBtn.setText(mResInfoArr.getJSONObject(2).getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (mResInfoArr.length() < 3) {
            vgaBtn.setVisibility(View.GONE);
            dialogView.findViewById(R.id.vga_btn_line).setVisibility(View.GONE);
        } else {
            vgaBtn.setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.vga_btn_line).setVisibility(View.VISIBLE);
        }
        nameTv.setText(mCamModel.devId);
        // Each button passes its list entry to willChangeResolution, which restarts the stream
        // only if the choice differs from the current one.
        hdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    willChangeResolution(mResInfoArr.getJSONObject(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                qualityDialog.dismiss();
            }
        });
        sdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    willChangeResolution(mResInfoArr.getJSONObject(1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                qualityDialog.dismiss();
            }
        });
        vgaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    willChangeResolution(mResInfoArr.getJSONObject(2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                qualityDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qualityDialog.dismiss();
            }
        });
        builder.setView(dialogView);
        qualityDialog = builder.create();
    }
    /**
     * Rebuilds the dialog before showing it so titles reflect the latest stream list.
     */
    private void showQualityDialog() {
        initMenuDialog();
        qualityDialog.show();
    }
    /**
     * Toggles listening and updates the mute button's look.
     */
    private void mute() {
        if (isListening) {
            openListen(false, true);
        } else {
            openListen(true, true);
        }
    }
    /**
     * Starting captures microphone PCM, whose encoded chunks come back through didEncodeAudio;
     * stopping ends capture and sends a null packet with the end flag to close the talk session.
     */
    public void openSpeak(boolean bOpen) {
        if (bOpen) {
            mDispMan.startPCMRecord();
            isSpeaking = true;
        } else {
            isSpeaking = false;
            mDispMan.stopPCMRecord();
            LuPPCSDataCenter.getInstance().sendAudioData(mCamModel.devId, null, true);
        }
    }
    /**
     * setBackground is false for internal stops (onStop, back, restart), so the mute icon keeps
     * showing the user's choice; opening also sets up the listen decoder with the device's sample
     * rate and audio type.
     */
    public void openListen(boolean bOpen, boolean setBackground) {
        if (bOpen) {
            LuPPCSDataCenter.getInstance().openListen(mCamModel.devId, true);
            if (setBackground) {
                muteBtn.setBackgroundResource(R.mipmap.video_tab_jy);
            }
            isListening = true;
            mDispMan.initListenDecoder(LuPPCSDataCenter.getInstance().getSamplerate(mCamModel.devId), LuPPCSDataCenter.getInstance().getAudioType(mCamModel.devId));
        } else {
            LuPPCSDataCenter.getInstance().openListen(mCamModel.devId, false);
            if (setBackground) {
                muteBtn.setBackgroundResource(R.mipmap.video_tab_jy_pressed);
            }
            isListening = false;
        }
    }
    /**
     * Level 1 in an entry means HD mode. For example, with the model in HD mode on stream 1,
     * choosing an entry with level 2 and stream 2 differs in both, so the stream is restarted;
     * choosing the current entry does nothing.
     */
    private void willChangeResolution(JSONObject item) {
        Log.d(TAG, "willChangeResolution: " + item);
        try {
            int level = 0;
            int stream = 0;
            level = item.getInt("level");
            boolean isHdMode = level == 1;
            stream = item.getInt("stream");
            if (mCamModel.isHDMode != isHdMode || mCamModel.stream != stream) {
                doChangeResolution(item.getString("title"), isHdMode, stream);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The label is set on the UI thread, the new mode and stream are stored in the model and saved
     * through updateLocalCameraInfo, then the stream is restarted with them.
     */
    private void doChangeResolution(final String title, final boolean isHDMode, int stream) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                qualityTv.setText(title);
            }
        });
        mCamModel.isHDMode = isHDMode;
        mCamModel.stream = stream;
        LuPPCSDataCenter.getInstance().updateLocalCameraInfo();
        doStartVideo();
    }
    /**
     * Restarts the stream: everything is stopped on the calling thread, then a worker waits 200 ms
     * before starting again, or sets the flag so the receiver starts it once the device is online.
     */
    public void doStartVideo() {
        bIgnoreVideo = true;
        bWaitKeyframe = true;
        if (isListening) {
            openListen(false, false);
        }
        stopVideo();
        mDispMan.startAnimal(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mCamModel.isOnline()) {
                    bStartVideoWhenOnline = false;
                    startVideo();
                } else {
                    bStartVideoWhenOnline = true;
                }
            }
        }).start();
    }
    /**
     * Does nothing while the device reports a password error. The decoder is created before the
     * stream request so the first frames have somewhere to go; the quality code sent is 1 for HD
     * mode and 2 otherwise, plus the selected stream.
     */
    public void startVideo() {
        int state = LuDeviceStateCenter.getInstance().stateForDevID(mCamModel.devId);
        if (state == LuDeviceStateCenter.LuDeviceState_pwd_error) {
            return;
        }
        bIgnoreVideo = false;
        mDispMan.initMediaDecoder(mCamModel.devId);
        LuPPCSDataCenter.getInstance().startVideo(mCamModel.devId, mCamModel.isHDMode ? 1 : 2, mCamModel.stream);
        // For this OEM only, listening is opened automatically each time video starts, unless it
        // is already open.
        if (UiUtil.g_current_oem == UiUtil.g_oem_look) {
            if (!isListening) {
                // startVideo can run on a worker thread; the mute button is changed on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openListen(true, true);
                    }
                });
            }
        }
        // Device info is queried again after each start, off the calling thread, so light, LED,
        // video settings and streams are refreshed after a reconnect.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadDeviceInfo();
            }
        }).start();
    }
    /**
     * An active recording is ended first and its button reset; isPlaying goes false, so capture
     * and new recordings wait for the next pushed frame.
     */
    public void stopVideo() {
        if (isRecording) {
            mDispMan.stopRecord();
            isRecording = false;
            recordBtn.setBackgroundResource(R.mipmap.video_tab_video);
        }
        LuPPCSDataCenter.getInstance().stopVideo(mCamModel.devId);
        mDispMan.deinitMediaDecoder();
        isPlaying = false;
    }
    /**
     * Saves the current frame as a JPEG named like recordings, then records it in the local file
     * database as type 0.
     */
    private void capture() {
        if (!isPlaying) {
            return;
        }
        boolean bLackPermission = LuUtils.lacksPermission(m_context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (bLackPermission) {
            UiUtil.showConfirmDialog(m_context, getString(R.string.lu_permission_request_title), getString(R.string.lu_permission_storage_message), new UiUtil.LuConfirmDialogInterface() {
                @Override
                public void didClickedOK() {
                    LuUtils.toSelfSetting(m_context);
                }
            });
            return;
        }
        String timeStamp = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
        String filename = mCamModel.devId + "-" + timeStamp + ".jpg";
        String filepath = FileUtil.getPhotoPath(m_context) + filename;
        //snapshot
        int ret = mDispMan.snapsot(filepath);
        // A return of 0 from snapsot is treated as success; any other value shows the failure
        // message and nothing is stored.
        if (ret == 0) {
            long filesize = FileUtil.getFileSize(filepath); //jpg(bytes)
            // The thumbnail key is type, size in bytes and file name joined by underscores; a
            // 20480-byte photo named "X.jpg" gives "0_20480_X.jpg".
            String thumbnail = String.format("%d_%d_%s", 0, filesize, filename);
            LuLocalFileModel model = new LuLocalFileModel(m_context, filepath, mCamModel.devId, 0, thumbnail);
            LuLocalFileSQLiteOpenHelper.getInstance(m_context).insertModel(model);
            //success
            UiUtil.showMsg(m_context, getString(R.string.hw_device_record_cut_out_screen_succeed));
        } else {
            //failed
            UiUtil.showMsg(m_context, getString(R.string.video_capture_fail));
        }
    }
    //屏幕旋转
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Portrait shows both bars and landscape hides them; the saturation panel is closed on
        // every rotation.
        super.onConfigurationChanged(newConfig);
        hideTopSeekBar();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomBarLl.setVisibility(View.VISIBLE);
            topBarLl.setVisibility(View.VISIBLE);
        } else {
            bottomBarLl.setVisibility(View.GONE);
            topBarLl.setVisibility(View.GONE);
        }
    }
    /**
     * Only closes the saturation panel; the brightness panel keeps its current visibility.
     */
    private void hideTopSeekBar() {
        saturatedSeekbarRl.setVisibility(View.GONE);
        saturatedBtn.setImageResource(R.mipmap.video_icon_compared);
    }
    /**
     * Message codes for lockHandler; g_lock_succeed_msg is also sent to the other handlers, which
     * do not read msg.what.
     */
    static final int g_lock_succeed_msg = 0;
    static final int g_lock_type_msg = 3;
    /**
     * Shows the light button with its on or off icon from lightState; state 2 leaves the button as
     * it is.
     */
    Handler lightHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (lightState == 2) {
            } else {
                lightBtn.setVisibility(View.VISIBLE);
                if (lightState == 0) {
                    lightBtn.setImageResource(R.mipmap.video_icon_light);
                }
                if (lightState == 1) {
                    lightBtn.setImageResource(R.mipmap.video_icon_light_pressed);
                }
            }
            return false;
        }
    });
    /**
     * Finds the stream entry whose level and stream match the model's current mode and puts its
     * title on the quality label; if no entry matches, the label keeps its text.
     */
    Handler streamHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            for (int i = 0; i < mResInfoArr.length(); i++) {
                JSONObject item;
                try {
                    item = mResInfoArr.getJSONObject(i);
                    int level = item.getInt("level");
                    boolean isHdMode = level == 1;
                    int stream = item.getInt("stream");
                    if (mCamModel.isHDMode == isHdMode && mCamModel.stream == stream) {
                        qualityTv.setText(item.getString("title"));
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    });
    Handler lockHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // msg.what is either g_lock_type_msg from initView or the state from an "OpenLock"
            // reply, so 0 shows success, 3 takes the lock-layout branch, and any other value shows
            // failure.
            switch (msg.what) {
                case g_lock_succeed_msg:
                    showMsg(VideoActivity.this, getString(R.string.dev_lock_success));
                    break;
                case g_lock_type_msg:
                    lockBtn.setVisibility(View.VISIBLE);
                    findViewById(R.id.top_ctrl_bar).setVisibility(View.GONE);
                    // Gives the lock button a blue and white pressed selector.
                    UiUtil.setSelectorDrawable(lockBtn,getResources().getColor(R.color.title_blue),getResources().getColor(R.color.white));
                    break;
                default:
                    showMsg(VideoActivity.this, getString(R.string.dev_lock_fail));
                    break;
            }
            return false;
        }
    });
    /**
     * Mirrors lightHandler for the LED button, driven by ledState.
     */
    Handler ledHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (ledState == 2) {
            } else {
                ledBtn.setVisibility(View.VISIBLE);
                if (ledState == 0) {
                    ledBtn.setImageResource(R.mipmap.video_icon_led);
                }
                if (ledState == 1) {
                    ledBtn.setImageResource(R.mipmap.video_icon_led_pressed);
                }
            }
            return false;
        }
    });

    //START delegate
    @Override
    public void didSingleTapDisplayView() {
        // A tap on the video toggles both bars together; hiding them also closes the saturation
        // panel.
        if (bottomBarLl.getVisibility() == View.GONE) {
            bottomBarLl.setVisibility(View.VISIBLE);
            topBarLl.setVisibility(View.VISIBLE);
        } else {
            bottomBarLl.setVisibility(View.GONE);
            topBarLl.setVisibility(View.GONE);
            hideTopSeekBar();
        }
    }
    /**
     * A result of 0 or more is treated as success; the toast is skipped after the screen has been
     * closed, but the database row is still written.
     */
    @Override
    public void didEndRecord(int result, String filepath) {
        if (result >= 0) {
            if (!isDestroyed) {
                UiUtil.showMsg(m_context, getString(R.string.hw_device_record_video_finish));
            }
            // The database insert runs on a worker thread; recordings are stored as type 1 with
            // the same thumbnail key format as snapshots.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //生成记录
                    Log.d(TAG, "will insert record state to DB");
                    long filesize = FileUtil.getFileSize(filepath);
                    String thumbnail = String.format("%d_%d_%s", 1, filesize, FileUtil.lastPathComponent(filepath));
                    LuLocalFileModel model = new LuLocalFileModel(m_context, filepath, mCamModel.devId, 1, thumbnail);
                    LuLocalFileSQLiteOpenHelper.getInstance(m_context).insertModel(model);
                    Log.d(TAG, "did insert record state to DB");
                }
            }).start();
        } else {
            if (!isDestroyed) {
                UiUtil.showMsg(m_context, getString(R.string.hw_device_record_video_failed));
            }
        }
    }
    /**
     * Each encoded microphone chunk is sent with the end flag false; openSpeak(false) sends the
     * closing packet.
     */
    @Override
    public void didEncodeAudio(byte[] data) {
        Log.d(TAG, "didEncodeAudio "+ data.length);
        LuPPCSDataCenter.getInstance().sendAudioData(mCamModel.devId, data, false);
    }
    //END delegate
    //START inner data receiver delegate
    @Override
    public void handleVideoData(String devid, int index, byte[] videodata, int videosize, int fps, int width, long frameno, final int frametype, final long timestamp, long pts, int[] state) {
        // A jump of more than one in frame number means frames were lost, so decoding waits for a
        // key frame. For example, last 100 then 102 gives a gap of 2 and frames are dropped until
        // frame type 1 arrives.
        if (frameno - mLastFrameNum > 1) {
            Log.d(TAG, "missed frame...");
            bWaitKeyframe = true;
        }
        mLastFrameNum = frameno;
        //check keyframe
        boolean isKeyframe = frametype == 1;
        // Frame type 1 is the key frame; it both ends the wait and is pushed itself.
        if (bWaitKeyframe && isKeyframe) {
            bWaitKeyframe = false;	//got first key frame
        }
        if (bWaitKeyframe) {
            Log.d(TAG, "wait key frame...");
            return;
        }
        // Frames are wrapped as H264 video; the timestamp is stored both as timestamp and as
        // videoTimespace, and pts as videoDuration.
        LuMediaObject media = new LuMediaObject(videodata, videosize, fps, width, "H264", true, isKeyframe);
        media.timestamp = timestamp;
        media.videoDuration = pts;
        media.videoTimespace = timestamp;
        media.framenum = frameno;
        mDispMan.pushMediaData(media);
        //set state
        if (!isPlaying) {
            // The first pushed frame marks playback as running, which enables capture and
            // recording.
            isPlaying = true;
        }
    }
    //音频编解码
    private static List<String> mAudioCodecList = Arrays.asList("G711A", "PCMA", "AAC", "G711U");
    /**
     * Audio is pushed only while listening and not while talking, so the speaker is silent during
     * push-to-talk.
     */
    @Override
    public void handleAudioData(String devid, byte[] data, int len, int audioType) {
        //check status
        if (!isListening || isSpeaking) {
            // Dropped audio is not buffered.
            return;
        }
        // audioType indexes the codec list: 0 is G711A, 1 PCMA, 2 AAC and 3 G711U. Any other value
        // makes the list lookup throw, which is logged, and the default PCMA is kept.
        String codeName = "PCMA"; //g711a
        try {
            codeName = mAudioCodecList.get(audioType);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        Log.e(TAG, "audio type is " + audioType + " codeName = " + codeName);
        // Audio objects carry no fps or width and are marked as not video and not key frames.
        LuMediaObject object = new LuMediaObject(data, len, 0, 0, codeName, false, false);
        mDispMan.pushMediaData(object);
    }
    @Override
    public void handleMediaData(LuMediaObject mediaObj) {

    }
    @Override
    public void handleDownloadData(String devid, byte[] data, int size, int filesize, int totalsize) {

    }
    /**
     * Registered without a handler, so onReceive runs on the main thread and can touch views
     * directly; broadcasts for other device ids are ignored.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("g_controlResultNotification")) {
                String devId = intent.getExtras().getString("devid");
                // Only replies for this screen's camera are handled; the reply JSON is in the
                // "userinfo" extra.
                if (devId == null || mCamModel == null || !devId.equals(mCamModel.devId)) {
                    return;
                }
                String cmd = intent.getExtras().getString("userinfo");
                try {
                    JSONObject object = new JSONObject(cmd);
                    String type = object.getString("cmd");
                    // Light and LED states come from the device and refresh both buttons; a
                    // missing field throws, is caught below, and skips the rest of the reply.
                    if (type.equals("GetDevInfo")) {
                        lightState = object.getInt("lightstatus");
                        lightHandler.sendEmptyMessage(g_lock_succeed_msg);
                        ledState = object.getInt("ledstatus");
                        ledHandler.sendEmptyMessage(g_lock_succeed_msg);
                    } else if (type.equals("GetDevVideoInfo")) {
                        videoSaturation = object.getInt("saturation");
                        videoBrightness = object.getInt("brightness");
                        // setProgress does not call onStopTrackingTouch, so showing the device
                        // values sends no command back.
                        saturatedSeekBar.setProgress(videoSaturation);
                        brightnessSeekBar.setProgress(videoBrightness);
                    } else if (type.equals("GetDevStream")) {
                        // Builds the stream list in a fixed order: main stream as stream 1 level 1
                        // (HD), sub stream as stream 2 level 2, third stream as stream 3 level 2.
                        // A reply with only main and sub gives two entries, and the dialog hides
                        // its third button.
                        JSONArray streamJsonArray = new JSONArray();
                        if (object.has("mainstream")) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("title", object.getString("mainstream"));
                            jsonObject.put("stream", 1);
                            jsonObject.put("level", 1);
                            streamJsonArray.put(jsonObject);
                        }
                        if (object.has("substream")) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("title", object.getString("substream"));
                            jsonObject.put("stream", 2);
                            jsonObject.put("level", 2);
                            streamJsonArray.put(jsonObject);
                        }
                        if (object.has("threestream")) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("title", object.getString("threestream"));
                            jsonObject.put("stream", 3);
                            jsonObject.put("level", 2);
                            streamJsonArray.put(jsonObject);
                        }
                        // The new list replaces both the activity's copy and the model's, then the
                        // quality label is matched to the current mode.
                        mResInfoArr = streamJsonArray;
                        mCamModel.setResArr(streamJsonArray);
                        streamHandler.sendEmptyMessage(g_lock_succeed_msg);
                    } else if (type.equals("OpenLock")) {
                        // The lock result code is passed straight to lockHandler as the message
                        // code.
                        lockHandler.sendEmptyMessage(object.getInt("state"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals("LuDeviceStateUpdateIntentAction")) {
                String devid = intent.getExtras().getString("devid");
                if (devid == null || mCamModel == null || !devid.equals(mCamModel.devId)) {
                    return;
                }
                //check if no response
                if (isDestroyed || !isActiveState) {
                    // Nothing restarts after back or while the screen is stopped; onStart handles
                    // that case.
                    return;
                }
                // A deferred start runs once the device is online. If the device went offline,
                // doStartVideo tears down and, since it is still offline, sets the flag so the
                // next online update reconnects.
                if (bStartVideoWhenOnline && mCamModel.isOnline()) {
                    Log.i(TAG, devid + " device is online, will connect video");
                    bStartVideoWhenOnline = false;
                    startVideo();
                } else if (!mCamModel.isOnline()) {
                    Log.i(TAG, devid + " device is offline, will reconnect it...");
                    doStartVideo();
                }
            }
        }
    }
}
