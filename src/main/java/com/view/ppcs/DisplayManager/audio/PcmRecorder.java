package com.view.ppcs.DisplayManager.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Captures 16-bit mono PCM from the microphone on its own thread and hands each chunk to the
 * RecordListener. One recorder records once: after stop() a new one is made.
 */
public class PcmRecorder implements Runnable {
    private static final String TAG = "PcmRecorder";
    private final int mSampleRate;
    private RecordListener mListener;
    /**
     * Volatile: stop() clears it on the caller's thread while run() polls it on the recording
     * thread.
     */
    private volatile boolean isRecording = false;

    /**
     * @param channels   1 for mono
     * @param sampleRate samples a second, 8000 for talk
     * @param format     1 for 16-bit PCM
     */
    public PcmRecorder(int channels, int sampleRate, int format) {
        mSampleRate = sampleRate;
    }

    public void setRecordListener(RecordListener listener) {
        mListener = listener;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public synchronized void start() {
        isRecording = true;
        new Thread(this, TAG).start();
    }

    public void stop() {
        isRecording = false;
    }

    @Override
    public void run() {
        int minSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // 640 bytes are 320 16-bit samples, which is 40 ms at 8000 Hz. The native buffer holds at
        // least four chunks.
        int chunk = 640;
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, chunk * 4));
        try {
            record.startRecording();
            if (mListener != null) mListener.onStartRecord();
            byte[] buffer = new byte[chunk];
            while (isRecording) {
                int n = record.read(buffer, 0, chunk);
                if (n > 0 && mListener != null) {
                    // Odd counts are cut to whole samples, e.g. 639 bytes become 638. A fresh
                    // array is handed over because buffer is reused.
                    byte[] data = new byte[n & ~1];
                    System.arraycopy(buffer, 0, data, 0, data.length);
                    mListener.onRecordData(data);
                } else if (n < 0) {
                    // A negative count is an error code and ends the recording. A zero count just
                    // reads again.
                    Log.e(TAG, "read error " + n);
                    break;
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "record failed " + e);
        } finally {
            // Runs on every exit, including a failed startRecording, so onStopRecord can come
            // without onStartRecord.
            isRecording = false;
            record.release();
            if (mListener != null) mListener.onStopRecord();
        }
    }
}
