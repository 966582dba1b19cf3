/*
 * Keeps small app settings in private SharedPreferences files. These hold a token, a video quality
 * per uid, a once-a-day report gate and three "last operated" device ids. Most values sit alone in
 * a file whose name equals their key; video quality is keyed by uid, and the report time is stored
 * in "AppDefaultSetting". Getters return null, or 2 for quality, when nothing is stored. Every
 * write uses commit, so the value is on disk before the setter returns and the next getter sees
 * it.
 */
package com.view.ppcs.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;
import java.util.Map;

public class SharedPreferencesManager {
    private static final String HW_TOKEN = "HW_TOKEN";
    private static final String VIDEO_QUALITY = "VIDEO_QUALITY";

    public static String getHwToken(Context ctx){
        String hwToken=null;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(HW_TOKEN, Context.MODE_PRIVATE);
        Map<String, ?> map = sharedPreferences.getAll();
        // An empty file skips the lookup, and the result stays null.
        if(!map.isEmpty()){
            hwToken = sharedPreferences.getString(HW_TOKEN, null);
        }
        return hwToken;
    }

    public static void setHwToken(Context ctx, String hwToken){
        ctx.getSharedPreferences(HW_TOKEN, Context.MODE_PRIVATE).edit().putString(HW_TOKEN, hwToken).commit();
    }


    public static int getVideoQuality(Context ctx, String uid){
        // A uid with no saved entry gets quality 2.
        int model=2;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(VIDEO_QUALITY, Context.MODE_PRIVATE);
        Map<String, ?> map = sharedPreferences.getAll();
        if(!map.isEmpty()){
            model =sharedPreferences.getInt(uid, model);
        }
        return model;
    }

    public static void setVideoQuality(Context ctx, String uid, int mode){
        ctx.getSharedPreferences(VIDEO_QUALITY, Context.MODE_PRIVATE).edit().putInt(uid, mode).commit();
    }

    /**
     * Returns true, and stores the current time, when no time is saved or more than 24 hours have
     * passed. Otherwise it returns false without updating, so the window runs from the last
     * permitted report and each true result uses up the day's slot. Mode 0 is MODE_PRIVATE.
     */
    public static boolean isEnableReportAppInfo(Context ctx)
    {
        boolean bEnable = true;
        String prefer_name = "AppDefaultSetting";
        SharedPreferences setting = ctx.getSharedPreferences(prefer_name, 0);
        String key = "reporttime";
        String strLastReportTime = setting.getString(key, null);
        if (strLastReportTime != null) {
            String reporttimeformat = "yyyy-MM-dd HH:mm:ss";

            Date lastrpTime = DateUtil.parseStrToDate(strLastReportTime, reporttimeformat);
            Date currTime = new Date(System.currentTimeMillis());
            // Both times become whole seconds, so the gap is counted in seconds.
            long rptcurTime = currTime.getTime()/1000;
            long lastrpDate = lastrpTime.getTime()/1000;
            String dfmt = String.valueOf(lastrpTime);

            long timeSapce = rptcurTime-lastrpDate;
            String lastreport = "reporttime "+strLastReportTime+" date = "+dfmt+" date time = "+lastrpDate+" curTime = "+rptcurTime+" sapce = "+timeSapce;
            // 86400 seconds is 24 hours, and a gap of exactly that still blocks. For example, a
            // last report at 10:00:00 allows the next at 10:00:01 the following day (86401
            // seconds).
            if(timeSapce <= (24*3600)) {
                bEnable = false;
            }
            Log.d("LuHttpUtil", lastreport);

        }

        if(bEnable)
        {
            // The time is saved in the same format it is parsed with above, with only second
            // precision.
            setting.edit().putString(key, DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss")).commit();
        }

        return bEnable;
    }

    private static final String g_lastOperateDevid = "g_lastOperateDevid";
    public static String getLastOperateDevid(Context ctx) {

        SharedPreferences setting = ctx.getSharedPreferences(g_lastOperateDevid, 0);
        return setting.getString(g_lastOperateDevid, null);
    }

    public static void setLastOperateDevid(Context ctx, String devid) {
        SharedPreferences setting = ctx.getSharedPreferences(g_lastOperateDevid, 0);
        // Passing null removes the entry, so the getter returns null again.
        if(devid == null) {
            setting.edit().remove(g_lastOperateDevid).commit();

        }else {
            setting.edit().putString(g_lastOperateDevid, devid).commit();
        }
    }
    private static final String g_lastAlbumOperateDevid = "g_lastAlbumOperateDevid";
    public static String getLastAlbumOperateDevid(Context ctx) {

        SharedPreferences setting = ctx.getSharedPreferences(g_lastAlbumOperateDevid, 0);
        return setting.getString(g_lastAlbumOperateDevid, null);
    }

    /**
     * Follows the same null-removes rule as the device id above, in a file of its own.
     */
    public static void setLastAlbumOperateDevid(Context ctx, String devid) {
        SharedPreferences setting = ctx.getSharedPreferences(g_lastAlbumOperateDevid, 0);
        if(devid == null) {
            setting.edit().remove(g_lastAlbumOperateDevid).commit();

        }else {
            setting.edit().putString(g_lastAlbumOperateDevid, devid).commit();
        }
    }

    private static final String g_lastDevFileOperateDevid = "g_lastDevFileOperateDevid";
    public static String getLastDevFileOperateDevid(Context ctx) {

        SharedPreferences setting = ctx.getSharedPreferences(g_lastDevFileOperateDevid, 0);
        return setting.getString(g_lastDevFileOperateDevid, null);
    }

    /**
     * Same pattern again: null removes the entry, and any other value overwrites it with commit.
     */
    public static void setLastDevFileOperateDevid(Context ctx, String devid) {
        SharedPreferences setting = ctx.getSharedPreferences(g_lastDevFileOperateDevid, 0);
        if(devid == null) {
            setting.edit().remove(g_lastDevFileOperateDevid).commit();

        }else {
            setting.edit().putString(g_lastDevFileOperateDevid, devid).commit();
        }
    }

}
