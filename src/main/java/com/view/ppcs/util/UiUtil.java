package com.view.ppcs.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.view.ppcs.AppApplication;
import com.view.ppcs.BuildConfig;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.R;

import java.io.File;

/**
 * UI helpers shared by every screen, and the build's OEM and push settings.
 */
public class UiUtil {
    /** This build's OEM. */
    public static final int g_oem_lookcam = 1;
    /** The other OEM: no push, no message server, "delete all" in the device menu. */
    public static final int g_oem_look = 2;
    /**
     * Fixed by the build config, so OEM checks elsewhere cannot differ between runs of one build.
     */
    public static int g_current_oem = BuildConfig.g_current_oem;

    /**
     * Holds the dialog, and with it its activity, until dismissWaitDialog drops it.
     */
    private static ProgressDialog g_waitDialog = null;

    public interface LuConfirmDialogInterface {
        void didClickedOK();
    }

    /** A toast; safe to call from any thread. */
    public static void showMsg(final Context ctx, final String msg) {
        if (msg == null) return;
        // On the main thread the toast shows at once; from other threads it is posted, as toasts
        // need a looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /** One modal wait dialog at a time; a new one replaces the one showing. */
    public static void showWaitDialog(Context ctx, String msg) {
        // Any dialog still showing is closed first, so the static field never loses track of one.
        dismissWaitDialog();
        g_waitDialog = new ProgressDialog(ctx);
        g_waitDialog.setMessage(msg);
        // Back and outside taps do not close it; only dismissWaitDialog does.
        g_waitDialog.setCancelable(false);
        g_waitDialog.show();
    }

    public static void dismissWaitDialog() {
        if (g_waitDialog == null) return;
        Context ctx = g_waitDialog.getContext();
        // A finishing activity's window may already be gone, so its dialog is not dismissed.
        boolean ownerGone = ctx instanceof Activity && ((Activity) ctx).isFinishing();
        if (g_waitDialog.isShowing() && !ownerGone) {
            g_waitDialog.dismiss();
        }
        // The field is cleared either way, so a second call does nothing.
        g_waitDialog = null;
    }

    public static void showConfirmDialog(Context ctx, String title, String message, LuConfirmDialogInterface listener) {
        okDialog(ctx, title, message, listener).setNegativeButton(R.string.global_cancel, null).show();
    }

    public static void showOnlyOKDialog(Context ctx, String title, String message, LuConfirmDialogInterface listener) {
        // Back and outside taps are ignored, so OK is the only way to close it.
        okDialog(ctx, title, message, listener).setCancelable(false).show();
    }

    /** A message, a title when one is given, and OK calling the listener. */
    private static AlertDialog.Builder okDialog(Context ctx, String title, String message, final LuConfirmDialogInterface listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setMessage(message)
                .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null listener just closes the dialog.
                        if (listener != null) listener.didClickedOK();
                    }
                });
        // With a null title the dialog has no title bar rather than an empty one.
        if (title != null) builder.setTitle(title);
        return builder;
    }

    /** Tints the image: normalColor, or pressedColor while pressed. */
    public static void setSelectorDrawable(ImageView view, int normalColor, int pressedColor) {
        // The first matching state set wins, and the empty set matches every state, so pressed
        // must come first.
        ColorStateList colors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{pressedColor, normalColor});
        ImageViewCompat.setImageTintList(view, colors);
    }

    /** A QR code of the text, or null. */
    public static Bitmap createQrcode(String content) {
        try {
            // 480 by 480 gives 230400 pixels, one int each.
            int size = 480;
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // BitMatrix takes (x, y), while the array is row by row, y * size + x.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            // An empty or otherwise unencodable text gives null rather than an exception.
            return null;
        }
    }

    public static int dip2px(Context ctx, float dp) {
        // The 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 is 5.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The app's media folder, ending with "/". */
    public static String getCacheRootPath() {
        File dir = AppApplication.appContext.getExternalFilesDir(null);
        // External storage can be unavailable, in which case the app's internal folder is used.
        if (dir == null) dir = AppApplication.appContext.getFilesDir();
        return dir.getAbsolutePath() + "/";
    }

    /** The camera's last preview picture, or null. */
    public static Bitmap getLastSnap(Context ctx, LuCameraModel cam) {
        // Null when the camera has no preview path or the file is gone.
        if (cam.previewPath == null || !new File(cam.previewPath).exists()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at half width and half height, a quarter of the pixels.
        options.inSampleSize = 2;
        return BitmapFactory.decodeFile(cam.previewPath, options);
    }

    /** The region lock for MYKJ-platform cameras; off in this build. */
    public static boolean isWarningMode() {
        // Always false, so callers never enter the warning branch.
        return false;
    }

    // Push keys of the vendor accounts: placeholders, the push services are stand-ins here.
    public static String getUMengAPPKey() {
        return "UMENG_APP_KEY";
    }

    public static String getUMengMessageSecret() {
        return "UMENG_MESSAGE_SECRET";
    }

    public static String getUMengMasterSecret() {
        return "UMENG_MASTER_SECRET";
    }

    public static String getFCMSecretKey() {
        return "FCM_SECRET_KEY";
    }

    public static String getXiaomiAppID() {
        return "XIAOMI_APP_ID";
    }

    public static String getXiaomiKey() {
        return "XIAOMI_APP_KEY";
    }
}
