/*
 * Static Android helpers. They read the Wi-Fi IPv4 address as dotted text, start activities, and
 * open share or view choosers for local files. They also colour regex matches in text, hide the
 * soft keyboard on touches outside an EditText, and format byte counts. The rest check a
 * permission, open this app's settings page, probe for a 64-bit runtime by reflection and place a
 * view in a RelativeLayout. Every share and play method turns paths into Uris through
 * getFileUriForPath, so they all share its rules for empty paths and for choosing between
 * FileProvider and file Uris.
 */
package com.view.ppcs.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LuUtils {
    public static String TAG = LuUtils.class.getSimpleName();
    public static  boolean isLogcatMode = false;

    public static String getLocalIPAddress(Context context)
    {
        // Returns an empty string when there is no WifiManager, and also when reading the
        // connection info or its address throws, since that exception is swallowed.
        WifiManager wm = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        if(wm != null)
        {
            String strLastIP = "";
            try
            {
                strLastIP = intToIp(wm.getConnectionInfo().getIpAddress());
            }catch (Exception e) {}

            return  strLastIP;
        }

        return "";
    }

    /**
     * Format an integer Ip to a human readable string
     * @param i
     *            the IPV4 address as an integer
     * @return the IPV4 address in human readable form
     */
    public static String intToIp(int i)
    {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    public static void gotoActivity(Context context, Class<?> goto_cls, Bundle bundle)
    {
        // A null class or context is ignored silently rather than throwing.
        if((goto_cls == null) || (context == null))
            return;

        Intent intent = new Intent();
        intent.setClass(context, goto_cls);
        // NEW_TASK lets a non-Activity context start the activity. CLEAR_TOP with SINGLE_TOP
        // reuses an instance already on the stack, finishing the ones above it, and hands it the
        // intent through onNewIntent instead of creating a new one.
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
        flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        flags |= Intent.FLAG_ACTIVITY_CLEAR_TOP;

        intent.setFlags(flags);
        if(bundle != null)
            intent.putExtras(bundle);

        context.startActivity(intent);
    }

    public static SpannableString matcherSearchTitle(int color, String text, String[] key) {
        SpannableString result = null;
        result = new SpannableString(text);

        for(int i = 0; i < key.length; i++) {
            // Each key is compiled as a regular expression, so metacharacters act as patterns (a
            // "." matches any character). Every match of every key gets the same colour. The key
            // array must not be null.
            Pattern p = Pattern.compile(key[i]);

            Matcher m = p.matcher(result);

            while(m.find()) {
                int start = m.start();
                int end = m.end();
                ForegroundColorSpan span = new ForegroundColorSpan(color);
                result.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return result;
    }

    public static boolean isShouldHideSoftKeyBoard(View v, MotionEvent event) {
        boolean bRet = false;

        // Returns true only for an EditText touched outside its bounds. The event's coordinates
        // must be window-relative to compare with getLocationInWindow. The comparisons are strict,
        // so with left 20 and width 100 a touch at x=120 counts as outside.
        if ((v != null) && (v instanceof EditText)) {
            int[] l = { 0, 0 };
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();

            int right = left + v.getWidth();
            bRet = true;

            if (((event.getX() > left) && (event.getX() < right))
                    && (
                    (event.getY() > top) && (event.getY() < bottom)
            )) {
                bRet = false;
            }
        }

        return bRet;
    }

    public static void hideSoftKeyBoard(Context context, IBinder token) {
        // A null token does nothing. HIDE_NOT_ALWAYS leaves a keyboard that was shown with
        // SHOW_FORCED in place.
        if (token != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static Uri getFileUriForPath(Context context, String file) {
        // Returns null for a null context or a null or empty path. Callers that collect Uris pass
        // that null on as it is.
        if(!((context != null) && (file != null) && !file.equals(""))) {
            return null;
        }
        File curFile = new File(file);
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= 24) {
            imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", curFile);
        } else {
            //filePath为文件的绝对路径
            imageUri = Uri.fromFile(curFile);
        }

        return imageUri;
    }

    public static void shareImages(Context context, ArrayList<String> imglist, String title) {
        Intent intent= new Intent();
        ArrayList<Uri> uriArrayList = new ArrayList<>();
        // Always sends ACTION_SEND_MULTIPLE, even for a single image. The grant flags let the
        // chosen app open the content Uris.
        for(String file : imglist) {
            uriArrayList.add(getFileUriForPath(context, file));
        }

        intent.setAction(Intent.ACTION_SEND_MULTIPLE);//设置分享行为
        intent.setType("image/*");//设置分享内容的类型
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList);
        context.startActivity(Intent.createChooser(intent, title));
    }

    public static void shareVideos(Context context, ArrayList<String> videolist, String title)
    {
        ArrayList<Uri> uris = new ArrayList<>();
        for(int i = 0; i < videolist.size(); i++) {
            Uri uri = getFileUriForPath(context, videolist.get(i));
            uris.add(uri);
        }

        // One Uri is sent with ACTION_SEND as a single EXTRA_STREAM, and two or more with
        // ACTION_SEND_MULTIPLE as a list. The list must hold at least one path, because the single
        // branch reads index 0.
        boolean bMultiple = (uris.size() > 1);
        Intent intent = new Intent(
                bMultiple ? Intent.ACTION_SEND_MULTIPLE
                        : Intent.ACTION_SEND);
        if (bMultiple)
        {
            intent.setType("video/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                    uris);
        }
        else
        {
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }


        context.startActivity(Intent.createChooser(intent, title));
    }

    public static void shareFiles(Context context, ArrayList<String> filist, String filetype) {
        Intent intent= new Intent();
        ArrayList<Uri> uriArrayList = new ArrayList<>();
        // Works like shareImages, but the caller supplies the MIME type and the chooser gets an
        // empty title.
        for(String file : filist) {
            uriArrayList.add(getFileUriForPath(context, file));
        }

        intent.setAction(Intent.ACTION_SEND_MULTIPLE);//设置分享行为
        intent.setType(filetype);//设置分享内容的类型
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList);
        context.startActivity(Intent.createChooser(intent, ""));
    }

    public static void playVideoBySystem(String filepath, Context context)
    {
        Intent watchPlaybackVideo = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the player open the content Uri built for API 24 and up. setFlags
        // replaces any other flags on this intent.
        watchPlaybackVideo.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File videoFile = new File(filepath);
        Uri videoUri ;
        videoUri = getFileUriForPath(context, filepath);

        watchPlaybackVideo.setDataAndType(videoUri, "video/*");
        context.startActivity(watchPlaybackVideo);
    }

    public static String stringFromBytes(long bytes) {
        // Uses 1024-based units with one decimal, so 1536 gives "1.5 KB" and 3145728 gives "3.0
        // MB". There is no unit above MB, so 5 GiB shows as "5120.0 MB". The default locale
        // decides the decimal separator.
        if (bytes < 1024) {
            return String.format("%.1f B", (double)bytes);
        }
        else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", (float)bytes / 1024);
        }
        else {
            return String.format("%.1f MB", (float)bytes / (1024 * 1024));
        }
    }

    public static String MBFromBytes(long bytes) {
        // Only exactly zero gets the plain "0 MB". Small non-zero sizes still round, so 1024 bytes
        // gives "0.0 MB".
        if(bytes == 0) {
            return "0 MB";
        }

        return String.format("%.1f MB", (float)bytes / (1024 * 1024));
    }
    /**
     * 判断是否缺少该权限
     */
    public static boolean lacksPermission(Context mContexts, String permission) {
        // Only PERMISSION_DENIED counts as lacking the permission.
        return ContextCompat.checkSelfPermission(mContexts, permission) ==
                PackageManager.PERMISSION_DENIED;
    }

    public static void toSelfSetting(Context context) {
        Intent localIntent = new Intent();
        // NEW_TASK lets this run from a non-Activity context.
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On API 9 and above this opens the app-details settings page for this package through a
        // package: Uri. The other branch targets the installed-app-details activity by class name
        // and passes the package as an extra.
        if (Build.VERSION.SDK_INT >= 9) {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }

        context.startActivity(localIntent);
    }

    public static boolean is64BitImpl() {
        try {
            // Android 5.0之前没有ABI标签不可能是64位的
            if (Build.VERSION.SDK_INT < 21) {
                return false;
            }

            // 反射 VMRuntime.getRuntime() API
            Class<?> vmRuntimeCLS = Class.forName("dalvik.system.VMRuntime");
            if (vmRuntimeCLS == null) return false;

            Method getRuntimeMethod = vmRuntimeCLS.getDeclaredMethod("getRuntime");
            if (getRuntimeMethod == null) return false;

            Object vmRuntimeObject = getRuntimeMethod.invoke(null);
            if (vmRuntimeObject == null) return false;

            // 反射 VMRuntime.is64Bit()
            Method is64BitMethod = vmRuntimeCLS.getDeclaredMethod("is64Bit");
            if (is64BitMethod == null) return false;

            Object retObj = is64BitMethod.invoke(vmRuntimeObject);
            // A result that is not a Boolean also falls through to false.
            if (retObj instanceof Boolean) {
                return (boolean) retObj;
            }
        }catch (Throwable t) {

        }

        return false;
    }

    public static void setViewRelativeLayout(float posx, float posy, float width, float height, View view)
    {
        if (view == null) {
            return;
        }

        // The float casts truncate toward zero, so 10.9 becomes 10. New params replace the view's
        // old ones, which drops earlier rules and margins. They only take effect when the parent
        // is a RelativeLayout.
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams((int)width, (int)height);
        rlParams.setMargins((int)posx, (int)posy, 0, 0);
        view.setLayoutParams(rlParams);
    }

}
