/*
 * Plays back a file stored on a remote camera device and shows it in a display manager with a seek
 * bar, a time label and toolbars that hide themselves. The caller sets the static fileModel and
 * passes a device id, and onCreate resolves that id to a camera model, registers two broadcast
 * receivers and starts the decoders. On the first onResume the activity registers as the
 * data-center interface and sends a play request; each later pause, resume, seek or stop is a
 * playDeviceFile call with a control code and the same user id. Frames arrive in handleVideoData
 * and handleAudioData and go to the display manager, while handleMediaData feeds progress to the
 * UI handler. End of playback comes from either an empty media object or a control-result
 * broadcast, and both paths lead through doPlayEnd to an end dialog and doBackAction.
 */
package com.view.ppcs.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDevFileManager;
import com.view.ppcs.DataCenter.LuMediaObject;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenterInterface;
import com.view.ppcs.DisplayManager.LuDisplayManager;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.DisplayUtil;
import com.view.ppcs.util.LuUtils;
import com.view.ppcs.util.UiUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LuDeviceFilePlayActivity extends BaseActivity implements LuDisplayManager.LuDisplayManagerCallback, LuPPCSDataCenterInterface {



    /**
     * Indexed by the audio codeType: 0 gives G711A, 1 PCMA, 2 AAC and 3 G711U.
     */
    private static List<String> mAudioCodecList = Arrays.asList("G711A", "PCMA", "AAC", "G711U");
    /**
     * Must be set before the activity starts, because setupSubviews reads its display name and
     * every control request sends its device-side path.
     */
    public static LuDevFileManager.LuDevFileModel fileModel;
    public Context m_context = null;

    private String TAG = "LuDeviceFilePlayActivity";
    public LuCameraModel mCamModel = null;
    /**
     * Set by doBackAction, so onDestroy skips a second teardown and the state receiver ignores
     * late broadcasts.
     */
    private boolean isDestroyed = false;
    private boolean isPlaying = false;
    private boolean isListening = true;
    private boolean isRecording = false;

    /**
     * Together with mLastFrameNum this gates decoding: frames are dropped until a key frame
     * arrives after start-up or after a gap in frame numbers.
     */
    private boolean bWaitKeyframe = true;
    private long mLastFrameNum = -1;

    private LuDeviceParamReceiver mParamReceiver = null;
    private LuDeviceStateReceiver mStateReceiver = null;



    /**
     * Control codes passed as the third argument of playDeviceFile.
     */
    private int LuPlaybackControl_play = 1;
    private int LuPlaybackControl_pause = 2;
    private int LuPlaybackControl_resume = 3;
    private int LuPlaybackControl_seek = 4;
    private int LuPlaybackControl_stop = 5;

    /**
     * Local playback states; mPlayState keeps only these values.
     */
    private int LuPlaybackState_play = 1;
    private int LuPlaybackState_pause = 2;
    private int LuPlaybackState_stop = 3;

    private int mPlayState = LuPlaybackState_stop;

    private ImageButton mPlayBtn = null;
    private LuDisplayManager     mDispMan = null;
    private LinearLayout mBottomLayout = null;
    private LinearLayout mTopLayout = null;
    private SeekBar       mSeekbar = null;
    private TextView       mTimeTextview = null;
    /**
     * True while the user drags the seek bar, so incoming progress does not pull the thumb back.
     */
    private boolean        isSeeking = false;
    private boolean        mIsFirstAppear = true;
    /**
     * True between onResume and onPause; the state receiver ignores broadcasts while this is
     * false.
     */
    private boolean        isActiveState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_lu_device_file_play);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String did = extras.getString("devid");
            if (did == null) {
                did = this.getIntent().getStringExtra("devid");
            }
            // If the id is missing or unknown, mCamModel stays null, yet the decoder setup below
            // reads its devId, so a valid id in the intent is a precondition.
            if (did != null) {
                LuCameraModel camModel = LuPPCSDataCenter.getInstance().camModelForDevID(did);
                if (camModel != null) {
                    mCamModel = camModel;
                }
            }
        }

        setupSubviews();

        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter itFilter = new IntentFilter();
        itFilter.addAction("g_controlResultNotification");
        m_context.registerReceiver(mParamReceiver,itFilter);

        mStateReceiver = new LuDeviceStateReceiver();
        IntentFilter stateItFilter = new IntentFilter();
        stateItFilter.addAction("LuDeviceStateUpdateIntentAction");
        m_context.registerReceiver(mStateReceiver,stateItFilter);

        // One-second ticks drive the auto-hide of the toolbars in landscape (see timerAction).
        startTimer(1000);

        mDispMan.initMediaDecoder(mCamModel.devId);
        // The listen decoder takes the sample rate and audio type that the data center holds for
        // this device.
        mDispMan.initListenDecoder(LuPPCSDataCenter.getInstance().getSamplerate(mCamModel.devId), LuPPCSDataCenter.getInstance().getAudioType(mCamModel.devId));

    }


    public void setupSubviews() {
        mPlayBtn = findViewById(R.id.play_btn);
        // A selected button means playing; playBtnAction and setPlaying keep this in step with the
        // stream.
        mPlayBtn.setSelected(true);

        mBottomLayout = findViewById(R.id.bottomtool_layout);
        mTopLayout = findViewById(R.id.toptool_layout);
        mSeekbar = findViewById(R.id.seekbar);
        mTimeTextview = findViewById(R.id.duration_textview);

        LinearLayout backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In landscape, back only rotates to portrait; leaving the screen needs a second
                // press in portrait.
                if (isLandscape) {
                    quitFullScreen();
                } else {
                    doBackAction();
                }
            }
        });

        TextView backText = findViewById(R.id.back_textview);
        backText.setText(fileModel.displayName);

        mDispMan = findViewById(R.id.displayManagerView);
        mDispMan.setInterface(this);

        mDispMan.isPlaybackMode = true;
        mSeekbar.setEnabled(false);
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The progress is in the same milliseconds as mTotalTime, because the UI handler
                // sets the seek bar maximum to that total.
                int position = seekBar.getProgress();
                seek2Position(position);
                isSeeking = false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        isActiveState = true;

        // The first appearance registers this activity for data-center callbacks before sending
        // play, so no early frames are missed, and then lays out the views once. Later appearances
        // send a resume for the stream paused in onPause.
        if (mIsFirstAppear) {
            mIsFirstAppear = false;
            LuPPCSDataCenter.getInstance().setInterface(this);
            play();
            doLayoutSubviews();
        } else {
            resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActiveState = false;
        // Pauses only a playing stream, so one that the user has already paused gets no second
        // pause request.
        if (mPlayState == LuPlaybackState_play) {
            pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Each unregister is wrapped because unregistering a receiver that is not registered
        // throws, and teardown must go on regardless.
        try {
            m_context.unregisterReceiver(mStateReceiver);
        } catch (Exception ex) {

        }

        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception ex) {

        }
        // Destroyed by the system rather than through back: stop and release the same way.
        if (!isDestroyed) {
            doBackAction();
        }

        super.onDestroy();
    }




    @Override
    public void onBackPressed() {
        doBackAction();
    }

    private void quitFullScreen() {
        Log.d(TAG, "will exit fullscreen");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    /*=================================                   timer start        =============================================*/

    private Handler mTimerHandler = null;
    private boolean isStartTimer = false;
    private TimerRunnable mRunnable = null;
    private int mTimerMSecond = 0;
    public  int mTimerCount = 0;
    private int tapStaticCount;

    /**
     * Resets the tick count and creates the handler lazily. A runnable is posted only when none
     * exists, so a repeated call does not start a second loop. The ticks themselves come from
     * TimerRunnable, which calls timerAction directly; the handler's handleMessage calls it only
     * when isStartTimer is true.
     */
    public void startTimer(int timeMSecond){
        mTimerCount = 0;
        mTimerMSecond = timeMSecond;
        if (mTimerHandler==null) {
            mTimerHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (isStartTimer)
                        timerAction();
                }
            };
        }
        if (mRunnable == null){
            mRunnable = new TimerRunnable();
            mTimerHandler.postDelayed(mRunnable, mTimerMSecond);
        }
    }

    /**
     * Removing the callback and clearing the handler ends the loop, because TimerRunnable reposts
     * only while the handler is non-null.
     */
    public void stopTimer(){
        isStartTimer = false;
        Log.d(TAG, "stopTimer...");
        if (mRunnable!=null) {
            Log.d(TAG,"stopTimer...22");
            mTimerHandler.removeCallbacks(mRunnable);
            mRunnable = null;
            mTimerHandler = null;
        }
    }

    /**
     * Counts ticks only in landscape and hides both toolbars once the count passes 5, that is, on
     * the sixth one-second tick with no tap. didSingleTapDisplayView resets the count.
     */
    public void timerAction(){
        if (isLandscape) {
            tapStaticCount++;
            if (tapStaticCount>5) {
                hideToolViews(true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "this.getResources().getConfiguration().orientation = " +this.getResources().getConfiguration().orientation);
        // The orientation is read from the current resources, and the layout is redone for it.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }

        doLayoutSubviews();
    }

    private boolean isLandscape = false;

    /**
     * Landscape fills the screen. Portrait uses a 16:9 box centred vertically: for 1080x1920,
     * cameraHeight = 1080*9/16 = 607 after integer division, placed at top (1920-607)/2 = 656.
     */
    public void doLayoutSubviews() {
        if (m_context == null) return;
        if(mDispMan == null) return;
        int width = DisplayUtil.widthPixels(m_context);
        int height = DisplayUtil.heightPixels(m_context);

        if (isLandscape) {
            Log.d(TAG, "is landscape = " +isLandscape);
            LuUtils.setViewRelativeLayout(0, 0, width, height, mDispMan);
        } else {
            Log.d(TAG, "is landscape = " +isLandscape);
            int cameraHeight = width*9/16;

            LuUtils.setViewRelativeLayout(0, (height-cameraHeight)/2, width, cameraHeight, mDispMan);
        }

        mTopLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Picks a random id from 1 to 100 (Math.random()*100 truncates to 0..99, plus 1) that differs
     * from the previous one, so each play request carries a fresh id. mUserid starts at 0, so the
     * first pick accepts any value.
     */
    public void updateUserid() {
        int temp = (int) (Math.random()*100) + 1;
        while (temp == mUserid) {
            temp = (int) (Math.random()*100) + 1;
        }
        mUserid = temp;
    }


    public void play() {
        // Every control call changes mPlayState and sends its request inside the same lock, so
        // state and request stay in step across the UI and callback threads.
        synchronized (this) {
            updateUserid();
            LuPPCSDataCenter.getInstance().playDeviceFile(fileModel.devAbsolutPath, mUserid, LuPlaybackControl_play, 0, mCamModel.devId);
            mPlayState = LuPlaybackState_play;
        }
    }

    public void pause() {
        Log.d(TAG, "will pause");
        // Local decoding stops before the device is asked to pause; resume reverses this order.
        mDispMan.pauseDecode(true);
        synchronized (this) {
            LuPPCSDataCenter.getInstance().playDeviceFile(fileModel.devAbsolutPath, mUserid, LuPlaybackControl_pause, 0, mCamModel.devId);
            mPlayState = LuPlaybackState_pause;
        }
    }

    public void resume() {
        Log.d(TAG, "will resume");
        mDispMan.pauseDecode(false);
        synchronized (this) {
            LuPPCSDataCenter.getInstance().playDeviceFile(fileModel.devAbsolutPath, mUserid, LuPlaybackControl_resume, 0, mCamModel.devId);
            mPlayState = LuPlaybackState_play;
        }
    }


    public void stop() {
        synchronized (this) {
            LuPPCSDataCenter.getInstance().playDeviceFile(fileModel.devAbsolutPath, mUserid, LuPlaybackControl_stop, 0, mCamModel.devId);
            mPlayState = LuPlaybackState_stop;
        }

    }


    /**
     * Asks the device to continue from pos in milliseconds and counts the stream as playing again.
     */
    public void seek2Position(int pos) {
        synchronized (this) {
            LuPPCSDataCenter.getInstance().playDeviceFile(fileModel.devAbsolutPath, mUserid, LuPlaybackControl_seek, pos, mCamModel.devId);
            mPlayState = LuPlaybackState_play;
        }

    }

    /**
     * It can be reached from a receiver or a data callback, so the UI part is posted to mUIHandler
     * rather than done here.
     */
    public void doPlayEnd() {
        stop();
        mUIHandler.sendEmptyMessage(LuUIHandlerMsg_playend);
    }


    /**
     * Back press, the back layout, the end dialog and onDestroy all lead here. It marks the
     * activity destroyed first, then stops the timer and the device stream before releasing the
     * decoders and finishing.
     */
    public void doBackAction() {
        isDestroyed = true;
        isPlaying = false;
        stopTimer();
        stop();
        mDispMan.deinitMediaDecoder();
        mDispMan.destroyDisplayManager();
        finish();
    }

    public void playBtnAction(View view) {
        // Toggles the selection first, so the new state decides the action: now selected sends a
        // resume, deselected sends a pause.
        mPlayBtn.setSelected(!mPlayBtn.isSelected());
        if (mPlayBtn.isSelected()) {
            resume();

        } else {
            pause();
        }
    }


    public void hideToolViews(boolean isHide) {
        if (isHide) {
            mBottomLayout.setVisibility(View.GONE);
            mTopLayout.setVisibility(View.GONE);
        } else {
            mBottomLayout.setVisibility(View.VISIBLE);
            mTopLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run calls timerAction and reposts itself after mTimerMSecond, for as long as the
     * handler exists.
     */
    private class TimerRunnable implements Runnable{

        @Override
        public void run() {
            LuDeviceFilePlayActivity.this.timerAction();
            if(mTimerHandler != null){
                mTimerHandler.postDelayed(this, mTimerMSecond);
            }
        }
    }

    /*=================================                   timer end        =============================================*/

    /*=================================                   handle callbabk         ==================================*/

    @Override
    public void handleVideoData(final String devId, final int index, final byte[] data, final int length, final int offset,
                                final int frameCount, final long frameNumber, final int isIFrame, final long timestamp, final long totalSize,  int[] frameInfoBuf) {
        // A jump in frame number marks lost data: after frame 10, frame 12 sets the wait flag, but
        // frame 11 does not. Since mLastFrameNum starts at -1, frame 0 is no gap, yet the initial
        // wait flag still requires a key frame first.
        if (frameNumber - mLastFrameNum > 1) {
            Log.d(TAG, "missed frame...");
            bWaitKeyframe = true;
        }
        mLastFrameNum = frameNumber;
        boolean bKeyFrame = false;
        if (isIFrame == 1) {
            bKeyFrame = true;
        }
        if (bWaitKeyframe && bKeyFrame) {
            bWaitKeyframe = false;
        }
        if (bWaitKeyframe) {
            Log.d(TAG,"wait key frame...");
            return;
        }

        // totalSize is stored as videoDuration and timestamp as videoTimespace; handleMediaData
        // reads these fields to drive the seek bar and time label.
        LuMediaObject mediaData = new LuMediaObject(data, length, offset, frameCount, "H264", true, bKeyFrame);
        mediaData.timestamp = timestamp;
        mediaData.videoDuration = totalSize;
        mediaData.videoTimespace = timestamp;
        mediaData.framenum = frameNumber;
        mDispMan.pushMediaData(mediaData);

        if (!isPlaying) {
            this.isPlaying = true;
        }
    }

    @Override
    public void handleAudioData(String devid, byte[] data, int length, int codeType) {

        if (!isListening) {
            return;
        }
        String format = "PCMA";
        try {
            // An out-of-range codeType throws and is caught, leaving PCMA: codeType 2 gives AAC,
            // while 7 falls back to PCMA.
            format = mAudioCodecList.get(codeType);
        } catch (Exception e) {
            Log.e(TAG,"audio type is " + codeType);
            Log.e(TAG,e.toString());
        }

        LuMediaObject mediaData = new LuMediaObject(data, length, 0, 0, format, false, false);
        mDispMan.pushMediaData(mediaData);
    }

    @Override
    public void handleDownloadData(String devId, byte[] data, int length, int offset, int size) {

    }

    @Override
    public void didEncodeAudio(byte[] data) {

    }

    @Override
    public void didEndRecord(int status, String filePath) {

    }


    class LuDeviceStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if( intent.getAction().equals("LuDeviceStateUpdateIntentAction") ){
                String notifyDevId = intent.getExtras().getString("devid");
                if (notifyDevId == null) return;
                if (mCamModel == null) return;
                if (!notifyDevId.equals(mCamModel.devId)) return;

                if (isDestroyed) return;

                if (!isActiveState) {
                    return;
                }

            }
        }

    }


    class LuDeviceParamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            if( intent.getAction().equals("g_controlResultNotification") ){
                // Broadcasts for other devices, or sent before a camera model exists, are ignored.
                String notifyDevId = intent.getExtras().getString("devid");
                if (notifyDevId == null) return;
                if (mCamModel == null) return;
                if (!notifyDevId.equals(mCamModel.devId)) return;

                String userinfo = intent.getExtras().getString("userinfo");

                JSONObject result = null;
                try {
                    // A userinfo that is not valid JSON, or lacks cmd or state, only prints the
                    // exception and changes nothing.
                    result = new JSONObject(userinfo);
                    if (result.getString("cmd").equals("PlaybackFile")) {
                        if (result.getInt("state") == 4) { //play file end
                            doPlayEnd();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

    }


    /**
     * Message codes for mUIHandler, whose callback runs on the main thread because the handler is
     * created with the activity.
     */
    private final int LuUIHandlerMsg_updatetime = 1;
    private final int LuUIHandlerMsg_playend = 2;

    private Handler mUIHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case LuUIHandlerMsg_updatetime:
                    // The bar maximum is the total in milliseconds and the progress is the current
                    // time, while the label shows both as mm:ss/mm:ss.
                    mSeekbar.setMax(mTotalTime);
                    mSeekbar.setProgress(mCurrentTime);

                    mTimeTextview.setText(String.format("%s/%s", mCurrentTimeStr, mTotalTimeStr));
                    break;

                case LuUIHandlerMsg_playend:
                    // Marks the button as stopped and waits for the user; only the OK button
                    // leaves the screen.
                    setPlaying(false);
                    UiUtil.showOnlyOKDialog(m_context,null, getString(R.string.lu_download_playback_end), new UiUtil.LuConfirmDialogInterface() {
                        @Override
                        public void didClickedOK() {
                            doBackAction();
                        }
                    });
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    private int mTotalTime = 0;
    private int mCurrentTime = 0;
    private String mTotalTimeStr = "00:00";
    private String mCurrentTimeStr = "00:00";

    /**
     * Milliseconds become mm:ss: 125000 gives 125 s, 2 minutes and 5 seconds, so "02:05". Past 99
     * minutes the minute field simply grows wider.
     */
    public void setTotalTime(int totalTime) {
        mTotalTime = totalTime;
        int seconds = totalTime/1000;
        int mins = seconds/60;
        seconds = seconds%60;
        mTotalTimeStr = String.format("%02d:%02d", mins, seconds);
    }

    /**
     * Same conversion as setTotalTime, but for the playback position.
     */
    public void setCurrentTime(int currentTime) {
        mCurrentTime = currentTime;
        int seconds = currentTime/1000;
        int mins = seconds/60;
        seconds = seconds%60;
        mCurrentTimeStr = String.format("%02d:%02d", mins, seconds);
    }

    public void setPlaying(boolean playing) {
        mPlayBtn.setSelected(playing);
    }


    ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            doLayoutSubviews();
        }
    };


    private int mUserid = 0;

    @Override
    public void handleMediaData(LuMediaObject mediaObject) {
        // Both times are set to the duration, so the bar shows full before the end is handled.
        if (mediaObject.length == 0) { // an empty object marks the end of playback
            setTotalTime((int) mediaObject.videoDuration);
            setCurrentTime((int) mediaObject.videoDuration);
            mUIHandler.sendEmptyMessage(LuUIHandlerMsg_updatetime);

            doPlayEnd();
        } else {

            // Audio objects carry no progress, so only video updates the time, and not while the
            // user is dragging.
            if (!mediaObject.isVideo) return;
            if (!isSeeking) {
                setTotalTime((int) mediaObject.videoDuration);
                setCurrentTime((int) mediaObject.videoTimespace);
                mUIHandler.sendEmptyMessage(LuUIHandlerMsg_updatetime);
            }
        }
    }

    @Override
    public void didSingleTapDisplayView() {
        // A tap restarts the idle count for auto-hide and, in landscape only, toggles both
        // toolbars together.
        tapStaticCount = 0;
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            if (mBottomLayout.getVisibility() == View.GONE) {
                hideToolViews(false);
            } else {
                hideToolViews(true);
            }
        }
    }


}
