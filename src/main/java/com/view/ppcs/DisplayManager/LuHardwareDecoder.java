package com.view.ppcs.DisplayManager;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class LuHardwareDecoder {
	
	private static final String TAG = "LuHardwareDecoder";
	private static final String MIME_TYPE = "video/avc";

	private Surface mSurface = null;
	private MediaCodec mDecoder = null;
	private int mWidth = 0;
	private int mHeight = 0;

	private LuReceiveRunable mReceiveRunable = null;
	public LuHardwareDecoderInterface Interface = null;

	MediaCodec.BufferInfo mOutBufferInfo = new MediaCodec.BufferInfo();
	
	public LuHardwareDecoder(Surface surface)
	{
		this.mSurface = surface;
	}
	
	public int getWidth()
	{
		return mWidth;
	}
	
	public int getHeight()
	{
		return mHeight;
	}
	
	public synchronized void onFrameDecod(byte[] data, int width, int height)
	{
		// A size change or a missing decoder rebuilds the codec and its output thread before the
		// frame is queued.
		if(mWidth != width || mHeight != height || mDecoder == null) {
			initMediaCodec(width, height);
		}
		// initMediaCodec leaves mDecoder null on failure, so the frame is dropped rather than
		// queued.
		if(mDecoder != null && mReceiveRunable != null) {
			mReceiveRunable.push264Data(data, width, height);
		}
	}

	private boolean initMediaCodec(int width, int height) {
		// The old thread is stopped before its codec is released, so only one thread drains
		// output and none drains a released codec.
		if(mReceiveRunable != null) {
			mReceiveRunable.stopRun();
			mReceiveRunable = null;
		}
		if(mDecoder != null){
			mDecoder.stop();
			mDecoder.release();
			mDecoder = null;
		}
		//create the format
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
		format.setInteger(MediaFormat.KEY_WIDTH, width);
		format.setInteger(MediaFormat.KEY_HEIGHT, height);
		//using the mime_type to create an decoder
		try {
			mDecoder = MediaCodec.createDecoderByType(MIME_TYPE);
			// Output is rendered straight to mSurface; the codec must be configured before start.
			mDecoder.configure(format, mSurface, null, 0);
			mDecoder.start();
		} catch (Exception e) {
			e.printStackTrace();
			if (mDecoder != null) mDecoder.release();
			mDecoder = null;
			return false;
		}
		// Size is recorded only after a successful start, so a failed init is retried on the next
		// frame.
		mWidth = width;
		mHeight = height;

		//create decode runable
		mReceiveRunable = new LuReceiveRunable();
		new Thread(mReceiveRunable).start();
		return true;
	}
	
	synchronized public void release() {
		if(mReceiveRunable != null) {
			mReceiveRunable.stopRun();
			mReceiveRunable = null;
		}
		if(mDecoder != null) {
			mDecoder.stop();
			mDecoder.release();
			mDecoder = null;
		}
		mSurface = null;
	}

	public interface LuHardwareDecoderInterface
	{
		public abstract void LuHardwareDecoderOutput();
	}
	
	public class LuReceiveRunable implements Runnable
	{
		private volatile boolean isRun = true;
		MediaCodec.BufferInfo mOutBufferInfo = new MediaCodec.BufferInfo();
		private Object mDecodeLock = new Object();
		
		/** Returns once the thread is past its last use of the codec. */
		public void stopRun()
		{
			synchronized (mDecodeLock) {
				this.isRun = false;
			}
		}

		public void push264Data(byte[] data, int width, int height){
			int inputBufferIndex;
			// keep trying until an input buffer becomes available
			while (true) {
				// The timeout argument is in microseconds; passing the current wall-clock time in
				// milliseconds makes each wait effectively unbounded, and the loop repeats until a
				// buffer is free.
				inputBufferIndex = mDecoder.dequeueInputBuffer(System.currentTimeMillis());
				if (inputBufferIndex >= 0) {
					ByteBuffer inputBuffer = null;
					if (android.os.Build.VERSION.SDK_INT < 21) {
						inputBuffer = mDecoder.getInputBuffers()[inputBufferIndex];
					} else {
						inputBuffer = mDecoder.getInputBuffer(inputBufferIndex);
					}
					if (null != inputBuffer) {
						inputBuffer.clear();
						inputBuffer.put(data, 0, data.length);
					}
					mDecoder.queueInputBuffer(inputBufferIndex, 0, data.length, 0, 0);//timestamp
					break;
				}
			}
		}

		@Override
		public void run() {
			while(isRun) {
				// With no decoder this loops without sleeping, keeping the thread busy until
				// stopRun is called.
				synchronized (mDecodeLock) {
					if(!isRun || mDecoder == null) continue;
					// A zero timeout polls, so the loop returns immediately when no output is ready.
					int index = mDecoder.dequeueOutputBuffer(mOutBufferInfo, 0);
					if (index >= 0) {
						// If a valid surface was specified when configuring the codec,
						// passing true renders this output buffer to the surface.
						mDecoder.releaseOutputBuffer(index, true);
					}
				}
			}
			Log.d(TAG, "exit decode runable...");
		}
	}
}
