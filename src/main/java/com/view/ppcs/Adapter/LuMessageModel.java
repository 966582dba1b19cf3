/*
 * Builds an alarm message record from either a server JSON object or a local database row. Both
 * paths cut the timestamp to the yyyy-MM-dd HH:mm:ss form, derive the date part, and sort the
 * attached file URLs into picture and video lists using FileUtil's checks. The public fields they
 * fill are read directly by list rows and adapters.
 */
package com.view.ppcs.Adapter;

import android.content.Context;
import android.database.Cursor;

import com.view.ppcs.R;
import com.view.ppcs.util.DateUtil;
import com.view.ppcs.util.FileUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuMessageModel {
    private final static String TAG = "LuMessageModel";

    /**
     * Separator between URLs in the stored fileurls column, read back in the Cursor constructor.
     */
    public static String g_fileurl_split = "###";
    public static int g_server_msg_query_max_count = 100;

    public int type;                            // * 消息类型（3：移动侦测报警；15：音频/移动报警）

    public String devid;                         // * 侦测到动态的目标设备ID
    public String datetimeStr;
    public String date;
    public Date datetime;
    public boolean isSelected;
    public double lat, lng;

    public long msgid;           // 消息ID

    public List<String> fileArr = new ArrayList<>();  // 文件地址
    public List<String> picArr = new ArrayList<>();   // * 图片地址
    public List<String> videoArr = new ArrayList<>(); // * 视频地址

    public int positionInAdapter = -1;                  // 对Adapter里的position排序

    private boolean delFlag;

    public LuMessageModel(Context context, JSONObject jdata, String strdata) throws JSONException {
        type = jdata.getInt("name");
        devid = jdata.getString("deviceid");
        datetimeStr = jdata.getString("createtime");
        // A longer createtime is cut to its first 19 characters, so a 23-character value with
        // milliseconds keeps only up to the seconds; date then takes the first 10 characters, and
        // a value shorter than 10 throws.
        if(datetimeStr.length() > "yyyy-MM-dd HH:mm:ss".length()){
            datetimeStr = datetimeStr.substring(0, "yyyy-MM-dd HH:mm:ss".length());
        }
        datetime = DateUtil.parseStrToDate(datetimeStr, "yyyy-MM-dd HH:mm:ss");
        date = datetimeStr.substring(0, 10);
        lat = jdata.getDouble("lat");
        lng = jdata.getDouble("lon");

        msgid = jdata.getLong("id");


        delFlag = false;

        List<String> fileurlArr = new ArrayList<>();
        // Each entry of list must carry a fileurl string, otherwise getString throws JSONException
        // out of the constructor.
        JSONArray jarr = jdata.getJSONArray("list");
        for(int i =0; i < jarr.length(); i++){
            JSONObject jsonObject = jarr.getJSONObject(i);
            String url = jsonObject.getString("fileurl");
            fileurlArr.add(url);
        }
        // fileArr keeps every URL in server order, including ones that are neither image nor
        // video.
        fileArr = fileurlArr;

        List<String> pictureArr = new ArrayList<>();
        List<String> videoArr = new ArrayList<>();
        for(int i =0; i< fileArr.size(); i++){
            String url = fileArr.get(i);
            if (FileUtil.isImage(url)){
                pictureArr.add(url);
            }else if (FileUtil.isVideo(url)){
                videoArr.add(url);
            }
        }
        this.picArr = pictureArr;
        this.videoArr = videoArr;
    }

    public LuMessageModel(Cursor cursor) {
        type = cursor.getInt(cursor.getColumnIndex("type"));
        datetimeStr = cursor.getString(cursor.getColumnIndex("datetime"));
        if(datetimeStr.length() > "yyyy-MM-dd HH:mm:ss".length()){
            datetimeStr = datetimeStr.substring(0, "yyyy-MM-dd HH:mm:ss".length());
        }
        datetime = DateUtil.parseStrToDate(datetimeStr, "yyyy-MM-dd HH:mm:ss");
        date = datetimeStr.substring(0, 10);
        devid = cursor.getString(cursor.getColumnIndex("devid"));
        lat = cursor.getDouble(cursor.getColumnIndex("lat"));
        lng = cursor.getDouble(cursor.getColumnIndex("lng"));
        // A delflag of 1 gives true; any other value gives false.
        delFlag = (cursor.getInt(cursor.getColumnIndex("delflag")) == 1);
        msgid = cursor.getLong(cursor.getColumnIndex("id"));

        String fileurls = cursor.getString(cursor.getColumnIndex("fileurls"));
        List<String> fileurlArr = new ArrayList<>();
        // fileurls must not be null. Empty pieces from leading or repeated separators are skipped,
        // so "###a.jpg######b.mp4" yields just a.jpg and b.mp4.
        if (fileurls.length() > 0) {
            String[] strArr = fileurls.split(g_fileurl_split);
            for (int i =0; i<strArr.length; i++){
                String subStr = strArr[i];
                if (subStr.length() > 0){
                    fileurlArr.add(subStr);
                }
            }
        }

        List<String> pictureArr = new ArrayList<>();
        List<String> videoArr = new ArrayList<>();
        for(int i =0; i< fileurlArr.size(); i++){
            String url = fileurlArr.get(i);
            if (FileUtil.isImage(url)){
                pictureArr.add(url);
            }else if (FileUtil.isVideo(url)){
                videoArr.add(url);
            }
        }
        this.picArr = pictureArr;
        this.videoArr = videoArr;
        // Unlike the JSON constructor, fileArr is rebuilt as all pictures then all videos, so URLs
        // of any other kind are dropped and the stored order is not kept.
        this.fileArr = new ArrayList<>();
        if (pictureArr.size() > 0){
            fileArr.addAll(pictureArr);
        }
        if (videoArr.size() > 0){
            fileArr.addAll(videoArr);
        }
    }

    @Override
    public String toString(){
        String msg = "id: " + msgid + ", type: " + type + ", devid: " + devid + ", datetime: " +
                     datetimeStr + ", delflat: " + delFlag + ", files: " + fileArr.toString();

        return msg;
    }

    /**
     * Types 3 and 15 have their own labels; any other type falls back to the motion label.
     */
    public String getTypeStr(Context context) {
        if (type == 3) {                                 // 移动侦测报警
            return context.getString(R.string.lu_message_type_motion);
        }
        else if (type == 15){                       // 音频/移动报警
            return context.getString(R.string.lu_message_type_audio_motion);
        }
        return context.getString(R.string.lu_message_type_motion);
    }
}
