/*
 * Runs a QR-code scan over the camera preview. The camera is opened in onResume and released in
 * onPause, and the preview starts once the surface exists. Each preview frame goes through
 * onPreviewFrame to decodeFrame. The first frame that decodes sets an OK result with the converted
 * id and finishes, and mDone stops later frames from setting it again. The cancelled result set in
 * onCreate stands if the screen ends any other way.
 */
package com.view.ppcs.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.view.ppcs.DataCenter.LuPPCSSession;
import com.view.ppcs.R;
import com.view.ppcs.util.LuUtils;

import java.io.IOException;

/**
 * Scans a camera's QR code: decodes the camera preview frames and returns the id as the String
 * extra "result". Back or no camera returns no data.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final String TAG = "CaptureActivity";
    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * Set once a code has been read. Frames that still arrive before the activity closes are then
     * ignored.
     */
    private boolean mDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        mHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        mHolder.addCallback(this);
        // Default result, so back, a missing permission or a camera failure all return
        // RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without camera permission the scan cannot run, so the screen closes with the cancelled
        // result.
        if (LuUtils.lacksPermission(this, android.Manifest.permission.CAMERA)) {
            finish();
            return;
        }
        try {
            mCamera = Camera.open();
            // The callback is set before the preview starts, so the first frames already reach
            // onPreviewFrame.
            mCamera.setPreviewCallback(this);
        } catch (RuntimeException e) {
            Log.e(TAG, "no camera " + e);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The callback is cleared before stopping and releasing, so no frame is delivered for
            // a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // mCamera is null when opening failed. There is then nothing to preview.
        if (mCamera == null) return;
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "preview failed " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview size is read from the camera for every frame and gives decodeFrame the frame
        // dimensions.
        Camera.Size size = camera.getParameters().getPreviewSize();
        decodeFrame(data, size.width, size.height);
    }

    /** Decodes one NV21 preview frame; a QR code in it ends the scan. */
    public void decodeFrame(byte[] nv21, int width, int height) {
        if (mDone) return;
        // Only the luminance plane is used. In NV21 these are the first width*height bytes. The
        // crop is the whole frame and the image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        try {
            // Throws a ReaderException when the frame holds no readable code. The next frame then
            // tries again.
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            mDone = true;
            // A label may carry the dashed P2P form of the id.
            setResult(RESULT_OK, new Intent().putExtra("result", LuPPCSSession.convertToViturlDevID(result.getText())));
            finish();
        } catch (ReaderException e) {
            // no code in this frame
        }
    }
}
