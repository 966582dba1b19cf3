/*
 * A FrameLayout widget that shows a device's live or playback stream, plays its audio, captures
 * talkback audio from the microphone, and records video and snapshots. Media objects come in
 * through pushMediaData and are queued for an inner runnable that runs on its own thread. That
 * thread decodes video into a shared YUV buffer, which is drawn and can be snapshotted. It hands
 * audio to a second thread that writes PCM to an AudioTrack, and it feeds both streams into a
 * record cache so a recording can start at the latest key frame. Worker threads change the UI
 * through mUIHandler. Callers must call initMediaDecoder before pushing data or recording, and
 * initListenDecoder before any audio can be heard.
 */
package com.view.ppcs.DisplayManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuMediaObject;
import com.view.ppcs.DisplayManager.audio.LuG711Encoder;
import com.view.ppcs.DisplayManager.audio.PcmRecorder;
import com.view.ppcs.DisplayManager.audio.RecordListener;
import com.view.ppcs.R;
import com.view.ppcs.util.FileUtil;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import mykj.ppcstool.com.LuMediaDecoder;

/**
 * Serves as the listener for its own DisplayManagerView, which reports touch and selection events,
 * and for its PcmRecorder, which delivers raw microphone PCM.
 */
public class LuDisplayManager extends FrameLayout implements DisplayManagerView.OnDisplayManagerViewListener, RecordListener {
    /**
     * Starts as the fully qualified class name; init trims it to the simple name.
     */
    public String TAG = getClass().getName();
    /**
     * When non-null, the next stop-loading message takes a snapshot to this path on a background
     * thread and then clears it, so one preview is saved per assignment.
     */
    public String previewPath = null;
    private Context m_context = null;
    private DisplayManagerView mDispMan = null;
    private SurfaceView mSurfaceview = null;
    private AVLoadingIndicatorView mLoadingView = null;

    private LinearLayout mRecordLayout = null;
    private ImageView mRecordImageView = null;
    private TextView mRecordTextview = null;

    private String mDevid = "defaultDevid";
    /**
     * Created by initListenDecoder and dropped by destroyListenDecoder; playAudio writes to it
     * only while it exists.
     */
    private AudioTrack mAudioTrack = null;
    /**
     * Used for the AudioTrack, passed to the native audio decoder, and passed as the sample rate
     * when a recording is opened.
     */
    private int mSamplerate = 8000;
    /**
     * Set by initListenDecoder and also overwritten by the decode thread whenever an incoming
     * audio object has a different type; startRecord reads it to choose the recording's audio
     * code.
     */
    private LuMediaObject.LuAudioType mAudioType = LuMediaObject.LuAudioType.LuAudioType_PCM;
    private PcmRecorder mPCMRecorder = null;
    /**
     * When true, pushData stops dropping late video frames and doDecodeVideo sleeps for the full
     * pacing gap instead of shortening it.
     */
    public boolean isPlaybackMode = false;

    public LuDisplayManager(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public LuDisplayManager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LuDisplayManager(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        String fullClassName = this.getClass().getName();
        // For example, "com.view.ppcs.DisplayManager.LuDisplayManager" becomes "LuDisplayManager";
        // a name with no dot past index zero is kept unchanged.
        if (fullClassName.lastIndexOf(".") > 0) {
            TAG = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
        }
        m_context = context;
        // Inflating with attachToRoot set to true makes this FrameLayout the parent, so the
        // lookups below search the inflated children inside it.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_lu_display_manager, this, true);
        mDispMan = rootView.findViewById(R.id.display_view);
        mDispMan.setOnDisplayManagerViewListener(this);
        // One exclusive display slot is configured, so currentDisplay() in the decoder always
        // refers to that single view.
        mDispMan.setLayout(1);
        mDispMan.setDisplayNum(1);
        mDispMan.setExclusive(true);
        mSurfaceview = rootView.findViewById(R.id.display_surfaceview);

        mLoadingView = rootView.findViewById(R.id.loading_view);
        // Software-decoded frames are drawn into mDispMan, so it starts out visible; the
        // SurfaceView appears only when a show_hwdecode message swaps the two.
        mSurfaceview.setVisibility(GONE);
        mDispMan.setVisibility(VISIBLE);
        mSurfaceview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInterface != null) {
                    mInterface.didSingleTapDisplayView();
                }
            }
        });
        mRecordLayout = rootView.findViewById(R.id.recordflag_layout);
        mRecordImageView = rootView.findViewById(R.id.recordflag_imageview);
        mRecordTextview = rootView.findViewById(R.id.recordtime_textview);
    }

    /**
     * Clears any pending preview snapshot and stops audio playback; the decode thread keeps
     * running until deinitMediaDecoder is called.
     */
    public void destroyDisplayManager() {
        previewPath = null;
        destroyListenDecoder();
    }

    /**
     * handleMediaData is invoked on the decode thread for every item that reaches the record path;
     * didEndRecord runs on whichever thread calls stopRecord; didEncodeAudio runs from
     * onRecordData.
     */
    public interface LuDisplayManagerCallback {
        void didSingleTapDisplayView();
        void didEndRecord(int reason, String path);
        void didEncodeAudio(byte[] encData);
        void handleMediaData(LuMediaObject recData);
    }

    public void setInterface(LuDisplayManagerCallback mInterface) {
        this.mInterface = mInterface;
    }

    private LuDecodeMediaRunable mDecodeRunnable = null;
    private LuDisplayManagerCallback mInterface = null;
    /**
     * Touches views directly, so off-main-thread code reaches it through the start and stop
     * messages on mUIHandler.
     */
    public void startAnimal(boolean isShow) {
        if (isShow) {
            mLoadingView.show();
        } else {
            mLoadingView.hide();
        }
    }

    /**
     * Message codes for mUIHandler; the decode thread sends them so that visibility changes happen
     * on the handler's looper thread.
     */
    private int LuUIHandler_stop_animal = 0;
    private int LuUIHandler_start_animal = 1;
    private int LuUIHandler_show_softdecode = 2;
    private int LuUIHandler_show_hwdecode = 3;
    /**
     * A Handler built without an explicit Looper binds to the thread that constructs the view,
     * which is where its view updates run.
     */
    Handler mUIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == LuUIHandler_stop_animal) {
                startAnimal(false);
                // The snapshot runs on its own thread after a 200 ms pause, reading previewPath at
                // that moment, so a decoded frame is already in the shared YUV buffer when snapsot
                // copies it.
                if (previewPath != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            snapsot(previewPath);
                            previewPath = null;
                        }
                    }).start();
                }
            } else if (msg.what == LuUIHandler_start_animal) {
                startAnimal(true);
            } else if (msg.what == LuUIHandler_show_softdecode) {
                mDispMan.setVisibility(VISIBLE);
                mSurfaceview.setVisibility(GONE);
            } else if (msg.what == LuUIHandler_show_hwdecode) {
                mDispMan.setVisibility(GONE);
                mSurfaceview.setVisibility(VISIBLE);
            }
            // Returning false lets the Handler go on to its own handleMessage, which this
            // anonymous Handler does not override.
            return false;
        }
    });

    /**
     * Only one decode thread exists at a time: a second call returns early even with a different
     * devid until deinitMediaDecoder clears the runnable.
     */
    public void initMediaDecoder(String devid) {
        if (mDecodeRunnable != null) {
            return;
        }
        mDevid = devid;
        mDecodeRunnable = new LuDecodeMediaRunable(devid, mDispMan);
        new Thread(mDecodeRunnable).start();
    }

    /**
     * exitThread only signals the loop; the thread releases its decoder and audio thread on its
     * own afterward, while the reference is dropped at once so a new runnable can be started.
     */
    public void deinitMediaDecoder() {
        if (mDecodeRunnable != null) {
            mDecodeRunnable.exitThread();
            mDecodeRunnable = null;
        }
    }

    /**
     * Objects pushed before initMediaDecoder or after deinitMediaDecoder are silently discarded.
     */
    public void pushMediaData(LuMediaObject mediaObj) {
        if (mDecodeRunnable != null) {
            mDecodeRunnable.pushData(mediaObj);
        }
    }

    /**
     * The recorder is built and registered once and reused until stopPCMRecord drops it; start is
     * skipped while it is already recording.
     */
    public void startPCMRecord() {
        if (mPCMRecorder == null) {
            mPCMRecorder = new PcmRecorder(1, 8000,1);
            mPCMRecorder.setRecordListener(this);
        }

        if (!mPCMRecorder.isRecording()) {
            mPCMRecorder.start();
        }
    }

    public void stopPCMRecord() {
        if (mPCMRecorder != null && mPCMRecorder.isRecording()) {
            // Dropping the reference after stop means the next startPCMRecord builds and registers
            // a fresh recorder.
            mPCMRecorder.stop();
            mPCMRecorder = null;
        }
    }

    /**
     * Returns -1 when no decoder is running; otherwise the runnable's result, which is also -1
     * until a frame has been decoded.
     */
    public int snapsot(String path) {
        if (mDecodeRunnable != null) {
            return mDecodeRunnable.snapsot(path);
        }
        return -1;
    }

    public int startRecord(String path) {
        if (mDecodeRunnable != null) {
            // The flag is shown and the timer restarted from 00:00:00 before the runnable's result
            // is known, whatever value it returns.
            recordFlagHandler.resetRecTime();
            recordFlagHandler.sendEmptyMessage(0);
            mRecordLayout.setVisibility(VISIBLE);
            return mDecodeRunnable.startRecord(path);
        }
        return -1;
    }

    public int stopRecord() {
        // Hides the flag and stops the timer even when no decoder is running; removing what-code 0
        // ends the self-rescheduling loop.
        mRecordLayout.setVisibility(GONE);
        recordFlagHandler.removeMessages(0);
        if (mDecodeRunnable != null) {
            return mDecodeRunnable.stopRecord();
        }

        return -1;
    }

    public void initListenDecoder(int sampleRate, int audioType) {
        // An existing track is replaced only when the rate changes, so calling again at the same
        // rate leaves both the track and mAudioType untouched, e.g. (8000, 0) then (8000, 3) stays
        // G711A.
        if (mAudioTrack != null && sampleRate != mSamplerate) {
            mAudioTrack.stop();
            mAudioTrack = null;
        }

        if (mAudioTrack == null) {
            mSamplerate = sampleRate;
            // Codes map 0 to G711A, 1 to PCM, 2 to AAC and 3 to G711U; any other code keeps the
            // previous type.
            if (audioType == 0) {
                mAudioType = LuMediaObject.LuAudioType.LuAudioType_G711A;
            } else if (audioType == 3) {
                mAudioType = LuMediaObject.LuAudioType.LuAudioType_G711U;
            } else if (audioType == 2) {
                mAudioType = LuMediaObject.LuAudioType.LuAudioType_AAC;
            } else if (audioType == 1) {
                mAudioType = LuMediaObject.LuAudioType.LuAudioType_PCM;
            }

            int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            // The track is mono 16-bit PCM, and its buffer is twice the minimum that AudioTrack
            // reports for that rate.
            int bufsize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT);

            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    bufsize * 2, AudioTrack.MODE_STREAM);

            // In stream mode the track must be playing before data is written; playAudio then
            // feeds it one PCM block at a time.
            mAudioTrack.play();
        }
    }

    private void destroyListenDecoder() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack = null;
        }
    }

    /**
     * With no track, decoded audio is simply dropped, so decoding keeps running while the speaker
     * stays silent.
     */
    private void playAudio(byte[] data, int dataLen) {
        if (mAudioTrack != null) {
            mAudioTrack.write(data, 0, dataLen);
        }
    }

    /**
     * Dereferences mDecodeRunnable directly, so it must be called only between initMediaDecoder
     * and deinitMediaDecoder.
     */
    public void pauseDecode(boolean isPause) {
        mDecodeRunnable.pauseDecode(isPause);
    }

    /**
     * A touch on the display view reports the same single-tap callback as a click on the
     * SurfaceView.
     */
    @Override
    public void onTouchStart() {
        if (mInterface != null) {
            mInterface.didSingleTapDisplayView();
        }
    }

    @Override
    public void onSelectionChanged(LuDisplayView oldView, LuDisplayView newView) {

    }

    @Override
    public void onSwipeOnDisplay(LuDisplayView display, int nDirection)
    {
    }

    /**
     * mOutputStream exists only when bWriteAudioFile is true; the three recorder callbacks open,
     * append to and flush it only under that flag.
     */
    private FileOutputStream mOutputStream;
    /**
     * Field initializers run before init assigns m_context, so the thumbnail path is resolved with
     * the value m_context holds at that point.
     */
    private File mTempRecordFile = new File(FileUtil.getThumbnailPath(m_context) + "/record.g711a");
    private boolean bWriteAudioFile = false;
    @Override
    public void onStartRecord() {
        // Each recording session reopens the file from the start, so a new session overwrites the
        // previous one's audio.
        if (bWriteAudioFile) {
            try {
                mOutputStream = new FileOutputStream(mTempRecordFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRecordData(byte[] rawdata) {
        Log.d(TAG, "onRecordData " + rawdata.length);

        // 对rawdata进行G711编码
        byte[] encData = new byte[rawdata.length / 2];
        // The output holds one byte per 16-bit input sample, so 320 bytes of PCM (160 samples)
        // become 160 encoded bytes; input shorter than 2 bytes yields an empty array, and the
        // callback is skipped.
        LuG711Encoder.encode(rawdata, 0, rawdata.length, encData);
        if (encData.length > 0 && mInterface != null) {
            mInterface.didEncodeAudio(encData);
        }
        if (bWriteAudioFile) {
            try {
                mOutputStream.write(encData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStopRecord() {
        // Data is only flushed here; the stream stays open and is replaced at the next
        // onStartRecord.
        if (bWriteAudioFile) {
            try {
                mOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drives the recording indicator on the constructing thread's looper: each message toggles the
     * flag image and adds 500 ms, so the flag blinks once a second and the time text updates every
     * half second.
     */
    public LuRecordFlagHandler recordFlagHandler = new LuRecordFlagHandler();
    class LuRecordFlagHandler extends Handler {
        private boolean mIsVisible = true;
        private int mRecSecond = 0;
        /**
         * Only the elapsed time is reset; mIsVisible keeps its phase, so a new recording may start
         * by hiding the flag.
         */
        public void resetRecTime() {
            mRecSecond = 0;
        }
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (mIsVisible) {
                Log.d(TAG, "recordFlagHandler hide");
                mRecordImageView.setImageAlpha(0);
            } else {
                Log.d(TAG, "recordFlagHandler show");
                mRecordImageView.setImageAlpha(255);
            }

            mIsVisible = !mIsVisible;
            // For example, after seven messages mRecSecond is 3500, which shows 00:00:03;
            // 3,725,000 ms gives 3725 s, shown as 01:02:05.
            mRecSecond += 500;

            int totalSeconds = mRecSecond / 1000;
            int hours = totalSeconds / 3600;
            int min = (totalSeconds % 3600) / 60;
            int seconds = totalSeconds % 60;

            String timestr = String.format("%02d:%02d:%02d", hours, min, seconds);
            mRecordTextview.setText(timestr);

            // Messages keep rescheduling themselves until stopRecord removes what-code 0.
            recordFlagHandler.sendEmptyMessageDelayed(0,  500);
        }
    }

    /**
     * Owns the incoming queue, the video decoder state, the shared YUV frame and the record cache.
     * run() executes on the thread started by initMediaDecoder, while pushData, snapsot,
     * startRecord and stopRecord are called from other threads and are coordinated by the three
     * lock objects.
     */
    public class LuDecodeMediaRunable implements Runnable {
        /**
         * Counts of items waiting in dataList, changed under mDataLock; pushData compares
         * mVideoCount with 10 to decide whether to drop frames.
         */
        private int mAudioCount = 0;
        private int mVideoCount = 0;
        private LinkedList<LuMediaObject> dataList = new LinkedList<>();
        private final Object mDataLock = new Object();
        private final Object mRecordLock = new Object();
        private boolean isRunning = true;
        /**
         * The fixed 1920x1080 size is what initVideoRecord receives; mOutWidth and mOutHeight hold
         * the size of the last decoded frame, guarded by mYUVLock.
         */
        private int mWidth = 1920, mHeight = 1080;
        private int mOutWidth = 0, mOutHeight = 0;
        private String mDevid = "defaultDevid";
        private DisplayManagerView mDisplayView = null;
        private byte[] mYUVBuf = null;
        private Object mYUVLock = new Object();
        private String mRecordPath = null;
        private boolean isRecording = false;
        /**
         * Holds every recordable item from the most recent video key frame onward, so startRecord
         * can begin on a key frame.
         */
        private LinkedList<LuMediaObject> recordCacheList = new LinkedList<>();// 用于录像缓存的数据
        /**
         * Stream timestamp and local wall-clock time of the previous video frame; -1 means no
         * frame has been paced yet.
         */
        private long mLastLocalTime = -1, mLastFrameTime = 0;
        private LuHardwareDecoder mHWDecoder = null;
        /**
         * Starts true so decoding begins only at the first key frame; mLastFrameNum tracks
         * continuity so a gap sets the flag again.
         */
        private boolean bWaitKeyframe = true;
        private long mLastFrameNum = -1;

        private boolean bDropFrame = false;// 是否在丢帧

        /**
         * The decoder type goes from none to soft on the first decodable frame; run() reads it on
         * exit to choose which decoder to release.
         */
        private int LuVideoDecoderType_none = 0;
        private int LuVideoDecoderType_hw_decode = 1;
        private int LuVideoDecoderType_soft_decode = 2;
        private int mDecoderType = LuVideoDecoderType_none;

        private PlayAudioDataThread mPlayAudioThread = null;
        /**
         * Decouples blocking AudioTrack writes from decoding: the decode thread enqueues PCM
         * blocks and this thread writes them in order.
         */
        class PlayAudioDataThread extends Thread {
            private boolean isPlayAudio = false;
            private Object mLock = new Object();
            private LinkedList<ByteBuffer> mAudioList = new LinkedList<>();
            public PlayAudioDataThread() {
                isPlayAudio = true;
            }
            /**
             * Notifying wakes run() even with an empty queue, so it sees the cleared flag and
             * leaves its loop.
             */
            public void exitPlayAudio() {
                isPlayAudio = false;
                synchronized (mLock) {
                    mLock.notify();
                }
            }
            /**
             * After exitPlayAudio, pushes are ignored. ByteBuffer.wrap shares the caller's array
             * rather than copying it, so the array must not be reused while it is queued.
             */
            public void pushData(byte[] data, int dataLen) {
                synchronized (mLock) {
                    if (isPlayAudio) {
                        ByteBuffer byteBuffer = ByteBuffer.wrap(data, 0, dataLen);
                        mAudioList.add(byteBuffer);
                        mLock.notify();
                    }
                }
            }
            @Override
            public void run() {
                Log.d(TAG, "will enter PlayAudioDataThread");
                ByteBuffer byteBuffer = null;
                // The thread waits once per pass and then re-checks; a wake-up without data, or
                // for exit, leaves byteBuffer null, and the loop tries again or ends.
                while (isPlayAudio) {
                    byteBuffer = null;
                    synchronized (mLock) {
                        if (mAudioList.size() == 0) {
                            try {
                                mLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (isPlayAudio && mAudioList.size() > 0) {
                            byteBuffer = mAudioList.removeFirst();
                        }
                    }
                    // The whole backing array is played, not just dataLen; these match because
                    // pushers pass the full array length. The blocking write runs outside mLock so
                    // pushData does not wait for it.
                    if (byteBuffer != null && byteBuffer.array().length > 0) {
                        playAudio(byteBuffer.array(), byteBuffer.array().length);
                    }
                }
                mAudioList.clear();

                Log.d(TAG, "did exit PlayAudioDataThread");
            }
        };

        /**
         * The audio thread starts with the runnable, before run() is on a thread, and lives until
         * run() leaves its loop.
         */
        public LuDecodeMediaRunable(String devid, DisplayManagerView displayView) {
            isRunning = true;
            mDisplayView = displayView;
            if (devid != null && devid.length() > 0) {
                mDevid = devid;
            }
            mPlayAudioThread = new PlayAudioDataThread();
            mPlayAudioThread.start();
        }

        public void pushData(LuMediaObject mediaObj) {
            // The most recent audio object's type wins, and startRecord later reads it.
            if (!mediaObj.isVideo && mAudioType != mediaObj.audioType) {
                mAudioType = mediaObj.audioType;
            }

            // In live mode, once more than 10 video frames are queued, non-key frames are dropped
            // until a key frame arrives, which clears the flag and is queued. Audio is never
            // dropped here.
            if (!isPlaybackMode && mediaObj.isVideo) {
                if (!bDropFrame && mVideoCount > 10) {
                    bDropFrame = true;
                }

                if (bDropFrame && !mediaObj.isKeyFrame()) {
                    Log.d(TAG, "will drop frame...");
                    return;
                } else if (bDropFrame && mediaObj.isKeyFrame()) {
                    bDropFrame = false;
                }
            }

            // Counts and the list change together under mDataLock so run() sees consistent values;
            // notify wakes it if it is waiting for data.
            synchronized (mDataLock) {
                if (mediaObj.isVideo) {
                    mVideoCount ++;
                } else {
                    mAudioCount ++;
                }
                dataList.add(mediaObj);
                mDataLock.notify();
            }

        }

        /**
         * Leaves queued items in place; run() clears them and releases its resources after it sees
         * isRunning is false.
         */
        public void exitThread() {
            isRunning = false;
            synchronized (mDataLock) {
                mDataLock.notify();
            }
        }

        /**
         * Runs on the caller's thread. The frame and its size are copied under mYUVLock, so the
         * decode thread can overwrite mYUVBuf right after, and conversion and file writing happen
         * outside the lock. It returns 0 once saveBitmap has been called.
         */
        public int snapsot(String path) {
            byte[] rgbbuf = null;
            int ret = -1;

            if (mYUVBuf != null) {
                Log.d(TAG, "will snapshot with path: " + path);

                long t1 = System.currentTimeMillis();
                byte[] tmpYUVArr = null;
                int tmpOutWidth, tmpOutHeight;
                synchronized (mYUVLock) {
                    tmpYUVArr = new byte[mYUVBuf.length];
                    System.arraycopy(mYUVBuf, 0, tmpYUVArr, 0, mYUVBuf.length);
                    tmpOutWidth = mOutWidth;
                    tmpOutHeight = mOutHeight;
                }
                Log.d(TAG, "did duration " + (System.currentTimeMillis() - t1));

                rgbbuf = LuMediaDecoder.convertYUV2RGB(
                        tmpYUVArr,
                        tmpOutWidth,
                        tmpOutHeight);

                if (rgbbuf.length == 0) {
                    return -1;
                }
                Log.d(TAG, "rgbbuf length = " + rgbbuf.length);
                // copyPixelsFromBuffer needs at least width*height*4 bytes for ARGB_8888, e.g.
                // 3,686,400 for a 1280x720 frame.
                Bitmap bitmap = Bitmap.createBitmap(tmpOutWidth, tmpOutHeight, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgbbuf));

                FileUtil.saveBitmap(bitmap, path);
                Log.d(TAG, "take photo duration " + (System.currentTimeMillis() - t1));
                ret = 0;
            }
            return ret;
        }

        /**
         * The recording is opened with the cached key frame as its first frame, then the cache is
         * written with the times it was captured. With no key frame cached yet it returns -1.
         */
        public int startRecord(String path) {
            synchronized (mRecordLock) {
                if (recordCacheList.isEmpty()) return -1;
                // 录像从缓存的关键帧开始，先写入已缓存的帧
                LuMediaObject keyFrame = recordCacheList.get(0);

                // Audio code for the recorder: G711A gives 0, G711U and any type other than AAC or
                // PCM give 1, and AAC or PCM keep 5.
                int audioType = 5;
                if (mAudioType == LuMediaObject.LuAudioType.LuAudioType_G711A) {
                    audioType = 0;
                } else if (mAudioType == LuMediaObject.LuAudioType.LuAudioType_G711U ||
                        (mAudioType != LuMediaObject.LuAudioType.LuAudioType_AAC &&
                        mAudioType != LuMediaObject.LuAudioType.LuAudioType_PCM)) {
                    audioType = 1;
                }
                Log.d(TAG, "====mAudioType = " + mAudioType + " audioType = " + audioType);
                // The first cached item is always a video key frame, because handleRecordData
                // starts the cache only on one; its bytes are passed when the recorder is opened.
                int ret = LuMediaDecoder.initVideoRecord(mDevid, path, 15, 10, mWidth, mHeight, keyFrame.mediadata, keyFrame.length,
                        audioType, mSamplerate);
                if (ret >= 0) {
                    Log.d(TAG, "will cache data...");
                    // Everything runs under mRecordLock, so the decode thread cannot append to the
                    // cache or write live data while it is replayed.
                    for (int i = 0; i < recordCacheList.size(); i ++) {
                        LuMediaObject mediaObj = recordCacheList.get(i);
                        doWriteRecordData(mediaObj, mediaObj.recordTimestamp);
                    }
                    Log.d(TAG, "write cache data ok");
                    // Once recording is on, handleRecordData writes live items directly, and the
                    // cache refills from the next key frame.
                    recordCacheList.clear();
                    mRecordPath = path;
                    isRecording = true;
                }

                return ret;
            }
        }

        /**
         * Returns -1 without a callback when not recording; otherwise didEndRecord receives the
         * native close result and the path on the calling thread, while mRecordLock is still held.
         */
        public int stopRecord() {
            int retval = -1;
            synchronized (mRecordLock) {
                if (!isRecording) {
                    retval = -1;
                } else {
                    isRecording = false;
                    retval = LuMediaDecoder.closeVideoRecorder(mDevid);
                    Log.d(TAG, "stop record " + retval);

                    if (mInterface != null) {
                        mInterface.didEndRecord(retval, mRecordPath);
                    }
                    mRecordPath = null;
                }
            }

            return retval;
        }

        private boolean isPause = false;
        /**
         * Notifying lets run() re-check isPause, so a resume takes effect at once.
         */
        public void pauseDecode(boolean pause) {
            synchronized (mDataLock) {
                isPause = pause;
                mDataLock.notify();
            }
        }

        public int getRecordingSecond() {
            return LuMediaDecoder.getRecordingSecond(mDevid);
        }

        /**
         * Receives every video frame, every non-AAC audio object and AAC audio already decoded to
         * PCM. The interface sees each item first, then the cache, then any active recording.
         */
        public void handleRecordData(@NonNull LuMediaObject mediaObj) {
            if (mInterface != null) {
                mInterface.handleMediaData(mediaObj);
            }
            synchronized (mRecordLock) {
                // A video key frame restarts the cache, so with the sequence K1 A P K2 the cache
                // holds only [K2]. Items arriving before the first key frame are not cached.
                if (mediaObj.isVideo && mediaObj.isKeyFrame()) {
                    recordCacheList.clear();
                }
                if (((mediaObj.isVideo && recordCacheList.size() == 0 && mediaObj.isKeyFrame()) || recordCacheList.size() > 0)) {
                    // Capture time is in microseconds from nanoTime; startRecord replays cached
                    // items with this stamp so their spacing is kept.
                    mediaObj.recordTimestamp = System.nanoTime() / 1000;
                    recordCacheList.add(mediaObj);
                }
            }

            // The live write takes mRecordLock again, so it cannot interleave with startRecord's
            // replay or with stopRecord.
            writeRecordData(mediaObj, System.nanoTime() / 1000);
        }

        public void writeRecordData(LuMediaObject mediaObj, long timestamp) {
            synchronized (mRecordLock) {
                if (isRecording) {
                    doWriteRecordData(mediaObj, timestamp);
                }
            }
        }

        /**
         * Both callers hold mRecordLock, and the native recorder for mDevid must already be open.
         */
        public void doWriteRecordData(LuMediaObject mediaObj, long timestamp) {
            if (mediaObj.isVideo) {
                Log.d(TAG, "frame id " + mediaObj.framenum);
                LuMediaDecoder.writeVideoData(mDevid, mediaObj.mediadata, mediaObj.length,
                        timestamp, mediaObj.isKeyFrame() ? 1 : 0);
            } else {
                LuMediaDecoder.writeAudioData(mDevid, mediaObj.mediadata, mediaObj.length, timestamp);
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "will start LuDecodeMediaRunable");
            LuMediaObject mediaObj = null;
            while (isRunning) {
                synchronized (mDataLock) {
                    // The thread waits once while the queue is empty or paused; after any wake-up
                    // it re-checks and loops back, so pause, exit and empty wake-ups do not poll a
                    // null item.
                    if (dataList.size() == 0 || isPause) {
                        try {
                            mDataLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (dataList.size() == 0 || isPause || !isRunning) {
                        continue;
                    }

                    mediaObj = dataList.poll();
                    if (mediaObj.isVideo) {
                        mVideoCount --;
                    } else {
                        mAudioCount --;
                    }
                }

                if (mediaObj != null) {
                    if (mediaObj.isVideo) {
                        // Video reaches the record path before decoding, so recording does not
                        // depend on decode success. Audio takes the record path inside
                        // doDecodeAudio.
                        handleRecordData(mediaObj);
                        doDecodeVideo(mediaObj);
                        // Pacing references are set after doDecodeVideo returns, including its
                        // sleep, so the next gap is measured from the end of this frame's
                        // handling.
                        mLastFrameTime = mediaObj.timestamp;
                        mLastLocalTime = System.currentTimeMillis();
                        mediaObj = null;
                    } else {
                        doDecodeAudio(mediaObj);
                    }
                }
            }

            // Cleanup runs on the decode thread: the audio thread is stopped, queued items and
            // counts are dropped, and only the decoder that was initialized is released.
            mPlayAudioThread.exitPlayAudio();
            mPlayAudioThread = null;
            dataList.clear();
            mAudioCount = 0;
            mVideoCount = 0;
            if (mDecoderType == LuVideoDecoderType_hw_decode) {
                mHWDecoder.release();
            } else if (mDecoderType == LuVideoDecoderType_soft_decode) {
                LuMediaDecoder.deinitDecoder(mDevid);
            }

            mDecoderType = LuVideoDecoderType_none;
            Log.d(TAG, "did exit LuDecodeMediaRunable");
        }

        public void doDecodeAudio(LuMediaObject mediaObj) {

            // AAC is not recorded in its encoded form; its decoded PCM is recorded as a new object
            // further down.
            if (mediaObj.audioType != LuMediaObject.LuAudioType.LuAudioType_AAC) {
                handleRecordData(mediaObj);
            }

            // PCM is played as-is. Other types go through the native decoder, which skips a 4-byte
            // header for AAC and none otherwise.
            if (mediaObj.audioType == LuMediaObject.LuAudioType.LuAudioType_PCM) {
                if (mPlayAudioThread != null) {
                    mPlayAudioThread.pushData(mediaObj.mediadata, mediaObj.length);
                }
            } else {
                int headerLen = 0;
                if (mediaObj.audioType == LuMediaObject.LuAudioType.LuAudioType_AAC) {
                    headerLen = 4;
                }
                byte[] pcmData = LuMediaDecoder.decodeAudio(mDevid, mediaObj.mediadata, headerLen, mSamplerate);
                // An empty decode result is neither played nor recorded.
                if (pcmData.length > 0) {
                    if (mPlayAudioThread != null) {
                        mPlayAudioThread.pushData(pcmData, pcmData.length);
                    }

                    if (mediaObj.audioType == LuMediaObject.LuAudioType.LuAudioType_AAC) {
                        LuMediaObject newObj = new LuMediaObject(pcmData, pcmData.length, 0, 0, "PCMA", false, false);
                        handleRecordData(newObj);
                    }
                }
            }
        }

        public void doDecodeVideo(LuMediaObject mediaObj) {
            // Empty frames are ignored before they can touch the continuity state.
            if (mediaObj.length == 0) {
                return;
            }

            // 帧号不连续时，等待下一个关键帧
            if (mediaObj.framenum - 1 > mLastFrameNum) {
                bWaitKeyframe = true;
            }

            // A gap forces a wait for a key frame: with last frame 41, frame 43 gives 42 > 41, so
            // decoding waits, while frame 42 gives 41 > 41, which is false. Numbers that go
            // backward never trigger a wait.
            mLastFrameNum = mediaObj.framenum;
            if (bWaitKeyframe) {
                if (mediaObj.isKeyFrame()) {
                    bWaitKeyframe = false;
                }
            }

            if (bWaitKeyframe) {
                Log.d(TAG, "wait key frame");
                return;
            }
            // The queue length is sampled before decoding and later chooses how much of the pacing
            // sleep to skip.
            int count = dataList.size();
            // The first frame that gets past the key-frame wait initializes the software decoder
            // and switches the UI to the software display view.
            if (mDecoderType == LuVideoDecoderType_none) {
                Log.d(TAG, String.format("mediaObj.width == %d && mediaObj.height == %d", mediaObj.width, mediaObj.height));
                mDecoderType = LuVideoDecoderType_soft_decode;
                mUIHandler.sendEmptyMessage(LuUIHandler_show_softdecode);
                LuMediaDecoder.initDecoder(mDevid, 10);
            }

            if (mDecoderType == LuVideoDecoderType_hw_decode) {
                mHWDecoder.onFrameDecod(mediaObj.mediadata, 1920, 1080);
            } else if (mDecoderType == LuVideoDecoderType_soft_decode) {
                // A negative result skips display and pacing, and mYUVBuf keeps the previous frame
                // for snapshots.
                int ret = LuMediaDecoder.decodeVideo(mDevid, mediaObj.mediadata, mediaObj.width, mediaObj.height);

                if (ret >= 0) {
                    int[] myWidth = new int[1];
                    int[] myHeight = new int[1];
                    // The native call fills the one-element arrays with the decoded frame's width
                    // and height.
                    byte[] yuvbuffer = LuMediaDecoder.getYUVBuffer(mDevid, myWidth, myHeight);
                    // The shared buffer is reallocated only when the decoded size changes, so
                    // snapshots and the display keep reusing one array at a steady resolution.
                    // The buffer, the copy and the size change under mYUVLock so snapsot never
                    // sees a half-written frame; snapsot copies the buffer out under the same lock.
                    synchronized (mYUVLock) {
                        if (mYUVBuf == null || mYUVBuf.length != yuvbuffer.length) {
                            mYUVBuf = new byte[yuvbuffer.length];
                        }
                        System.arraycopy(yuvbuffer, 0, mYUVBuf, 0, yuvbuffer.length);
                        mOutWidth = myWidth[0];
                        mOutHeight = myHeight[0];
                    }
                    try {
                        mDisplayView.currentDisplay().displayVideo(mYUVBuf,
                                mOutWidth,
                                mOutHeight,
                                0);
                        // The loading view is dismissed through mUIHandler because this runs on
                        // the decode thread; that message also triggers any pending previewPath
                        // snapshot.
                        if (mLoadingView.isShown()) {
                            mUIHandler.sendEmptyMessage(LuUIHandler_stop_animal);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "exception: " + e.toString());
                    }

                    // The sleep is the stream gap minus the local time elapsed, and it applies
                    // only when 0 < sleep < 150, treating stream timestamps as milliseconds. For
                    // example, a 66 ms stream gap after 20 ms of local time gives 46.
                    if (mLastLocalTime != -1) {
                        long networktimedif = mediaObj.timestamp - mLastFrameTime;
                        long localtimedif = System.currentTimeMillis() - mLastLocalTime;
                        long sleeptime = networktimedif - localtimedif;
                        if (sleeptime > 0 && sleeptime < 150) {
                            if (!isPlaybackMode) {
                                // In live mode, a longer backlog shortens the sleep so playback
                                // catches up: 46 ms with 4 queued frames becomes 27 ms after the
                                // long truncation, and 10 or more queued frames means no sleep.
                                // Playback mode sleeps the full time.
                                if (count < 3) {
                                    // 如果计算出来的sleeptime值，实际上需要休眠很久
                                    // 我们适当缩减休眠时间，追帧
                                    sleeptime *= 0.7;
                                } else if (count < 6) {
                                    sleeptime *= 0.6;
                                } else if (count < 10) {
                                    sleeptime *= 0.3;
                                } else {
                                    sleeptime *= 0;
                                }
                            }
                            if (sleeptime > 0) {
                                try {
                                    Thread.sleep(sleeptime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
