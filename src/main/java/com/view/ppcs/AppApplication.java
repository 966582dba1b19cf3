/*
 * Sets up process-wide state when the app starts: a crash handler, optional capture of logcat into
 * a file, the shared LuPPCSDataCenter, push registration and the global ImageLoader. It also ends
 * the whole process once the app goes to the background unless isBackgroundRun is set, checked
 * both by an activity lifecycle listener and by onTrimMemory. A push click either opens
 * VideoActivity for the device named in the message or, if MainActivity has not finished its
 * setup, leaves that device ID in g_pushEventDid. Static fields hold the application context and
 * global flags.
 */
package com.view.ppcs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import com.albelio.AiPNSDK;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.activity.VideoActivity;
import com.view.ppcs.push.google.FcmUtil;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.AppFrontBackHelper;
import com.view.ppcs.util.CrashHandler;
import com.view.ppcs.util.DateUtil;
import com.view.ppcs.util.LuDefaultSetting;
import com.view.ppcs.util.LuHttpUtil;
import com.view.ppcs.util.UiUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.xiaomi.MiPushRegistar;
import org.json.JSONException;
import org.json.JSONObject;

public class AppApplication extends Application {

    private AppApplication instance;

    private static Map<String, Activity> destoryMap = new HashMap<>();
    /**
     * Set at the start of onCreate; the push thread and the static uploadPushToken read it.
     */
    public static Context appContext;
    /**
     * While false, going to the background finishes every tracked activity and calls
     * System.exit(0); set it to true to keep the process running.
     */
    public static boolean isBackgroundRun = false;
    public static boolean isFormRecv =false;
    public static String recvDid;
    public static boolean g_enableNotification = true; // 是否接受推送消息
    public static String g_pushEventDid = null; // 推送事件打开某个设备
    private static String TAG = "AppApplication";

    //----Log---
    public static boolean isLogcatMode = false;
    /**
     * Null unless logcat mode was on at startup; then the path of the file logcat writes to.
     */
    public static String g_logPath = null;


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();

        CrashHandler.getInstance().init(appContext);


        isLogcatMode = LuDefaultSetting.getLogcatMode(appContext);
        if (isLogcatMode == true) {
            File logpath = this.getExternalFilesDir("Log");
            String logpathstr = "";
            if (logpath != null) logpathstr = logpath.getPath();
            if (logpath != null && !logpath.exists()) {
                logpath.mkdir();
            }
            // Milliseconds since the epoch, formatted as yyyyMMddHHmmss in the file name, so each
            // start to the second gets its own appLog_ file.
            long currentTimeSeconds = System.currentTimeMillis();
            g_logPath = logpathstr + "/appLog_" + DateUtil.getDateToString(currentTimeSeconds, "yyyyMMddHHmmss") + ".txt";

            try {
                Log.i(TAG, "打开本地Log: " + g_logPath);
                // The buffer is cleared and waited on before the file writer starts, so the file
                // begins with this run's entries; the second logcat process is not waited on and
                // keeps writing in the background.
                Runtime.getRuntime().exec("logcat -c").waitFor();
                Runtime.getRuntime().exec("logcat -f " + g_logPath);
            } catch(IOException | InterruptedException e) {
                Log.e(TAG, "Error: 打开本地 Log 失败。");
            }
        }

        // The data center is initialized before initPushService because the push thread and the
        // token callbacks read its device list.
        Log.d(TAG, "onCreate.....Application");
        //初始化数据管理中心
        LuPPCSDataCenter.getInstance().initDataCenter(getApplicationContext());

        // 启动推送协议
        initPushService();

        // Called in onCreate so ImageLoader is configured before any activity displays images; the
        // library rejects display calls made before init.
        initImageLoader();
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
        AppFrontBackHelper helper = new AppFrontBackHelper();
        //注册监听每个activity的生命周期,便于主动获取前后台状态
        helper.register(this, new AppFrontBackHelper.OnAppStatusListener() {
            @Override
            public void onFront() {
                Log.i("guo..", "前台");
            }

            @Override
            public void onBack() {
                Log.i("background", "onBack 后台");
                // This callback and onTrimMemory end the process the same way: finishAll closes
                // the tracked activities, then the process exits.
                if(!isBackgroundRun){
                    Log.d("background", "appapplication onback");
                    ActivityManager.getInstance().finishAll();
                    System.exit(0);
                }
            }
        });
    }

    /**
     * Returns at once for the g_oem_look OEM, so none of the push registration below happens.
     */
    private void initPushService(){
        if (UiUtil.g_current_oem == UiUtil.g_oem_look){
            return;
        }
        // The worker thread configures AiPNSDK, initializes NDT push in the data center, uploads
        // the FCM token only if AiPNSDK already holds one, and starts FcmUtil's server, all while
        // onCreate goes on.
        new Thread(){
            public void run() {
                AiPNSDK.getInstance().configAiPNSDK(appContext);
                LuPPCSDataCenter.getInstance().initNDTPush();
                if (AiPNSDK.g_fcmToken != null){
                    LuHttpUtil.uploadPushToken(appContext, LuPPCSDataCenter.getInstance().getDevlist(), AiPNSDK.g_fcmToken,LuHttpUtil.PushTokenType_fcm);
                }
                FcmUtil.getInstance(appContext).starDpsServer();
                super.run();
            }
        }.start();

        // Umeng registration runs on the calling thread alongside the worker; onSuccess uploads
        // the returned device token for the current device list, tagged PushTokenType_umeng.
        UMConfigure.setLogEnabled(true);
        UMConfigure.init(this, UiUtil.getUMengAPPKey(),"Umeng", UMConfigure.DEVICE_TYPE_PHONE, UiUtil.getUMengMessageSecret());
        final PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.register(new IUmengRegisterCallback() {

            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回device token
                Log.i(TAG,"注册成功：deviceToken：-------->  " + deviceToken);
                LuHttpUtil.uploadPushToken(appContext, LuPPCSDataCenter.getInstance().getDevlist(),deviceToken,LuHttpUtil.PushTokenType_umeng);
            }

            @Override
            public void onFailure(String s, String s1) {
                Log.e(TAG,"注册失败：-------->  " + "s:" + s + ",s1:" + s1);

            }
        });
        // 展示通知栏的数量
        mPushAgent.setDisplayNotificationNumber(10);
        // The vendor channels register with IDs and keys taken from UiUtil.
        MiPushRegistar.register(this, UiUtil.getXiaomiAppID(), UiUtil.getXiaomiKey());

        HuaWeiRegister.register(this);

        //设置推送消息被点击事件，目前只针对透传消息
        mPushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage uMessage) {
                Log.i(TAG, "dealWithCustomAction " + uMessage.custom);
            }

            @Override
            public void launchApp(Context context, UMessage uMessage) {
                Log.i(TAG, "launchApp " + uMessage.extra);
                // Clicks are ignored when notifications are turned off, when the message has no
                // extra map, or when that map has no transmission entry.
                if (AppApplication.g_enableNotification == false) return;

                if (uMessage.extra == null) return;
                String transmission =  uMessage.extra.get("transmission");
                if (transmission == null) return;
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(transmission);
                    // transmission must be a JSON object with a deviceid string; otherwise the
                    // JSONException is caught and printed and nothing opens.
                    String notification_did = jsonObject.getString("deviceid");
                    Log.d(TAG, "will open video by application launchApp " + notification_did);

                    // NEW_TASK is needed to start an activity from the application context, and
                    // CLEAR_TOP with SINGLE_TOP reuses a VideoActivity already in the task instead
                    // of stacking another.
                    if (MainActivity.g_didInitMainActivity) {
                        // MainActivity init finished
                        Log.d(TAG, "will open video by AppApplication " + notification_did);
                        Intent intent = new Intent(AppApplication.this.getApplicationContext(), VideoActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("devid", notification_did);
                        startActivity(intent);
                    } else {
                        Log.d(TAG, "did not init main activity, wait moment");
                        // The device ID is left in g_pushEventDid and the default handler only
                        // launches the app.
                        g_pushEventDid = notification_did;
                        super.launchApp(context, uMessage);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends both the Umeng token kept in LuHttpUtil.g_umengPushToken and the FCM token for the
     * current device list, then calls checkSubscribInfo.
     */
    public static void uploadPushToken(){
        List<LuCameraModel> devs = LuPPCSDataCenter.getInstance().getDevlist();
        LuHttpUtil.uploadPushToken(appContext, devs, LuHttpUtil.g_umengPushToken, LuHttpUtil.PushTokenType_umeng);
        LuHttpUtil.uploadPushToken(appContext, devs, AiPNSDK.g_fcmToken, LuHttpUtil.PushTokenType_fcm);
        LuPPCSDataCenter.getInstance().checkSubscribInfo();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i("background", "onTrimMemory 后台");
        // Only TRIM_MEMORY_UI_HIDDEN, sent when all of the app's UI is hidden, leads to the exit;
        // other levels only log.
        if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            if(!isBackgroundRun){
                Log.d("background", "appapplication onTrimMemory");
                ActivityManager.getInstance().finishAll();
                System.exit(0);
            }
        }
    }


    public void initImageLoader() {
        // icon_default shows while loading and on failure; IN_SAMPLE_POWER_OF_2 decodes at
        // downsampling factors of 1, 2, 4 and so on, and ARGB_8888 takes 4 bytes per pixel.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.icon_default)        // resource or drawable
                .showImageOnFail(R.mipmap.icon_default)       // resource or drawable
                .resetViewBeforeLoading(false)
                .delayBeforeLoading(0)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();
        

        // The disk cache lives under MyApp/files on external storage, with file names made from
        // URL hash codes.
        File cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "MyApp" + File.separator + "files");
        // 2 * 1024 * 1024 is 2,097,152 bytes of memory cache and 50 * 1024 * 1024 is 52,428,800
        // bytes of disk cache, capped at 1000 files; three loader threads take tasks in FIFO
        // order.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCacheExtraOptions(480, 800)
                .diskCacheExtraOptions(480, 800, null)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(1000)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(getApplicationContext()))
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(options)
                .writeDebugLogs() // 当前版本调试版本，上线时请屏蔽
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Returns the installed package's versionCode, or 0 if the lookup throws.
     */
    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionCode;
    }

}
