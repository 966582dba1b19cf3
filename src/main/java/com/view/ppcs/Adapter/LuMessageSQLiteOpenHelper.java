/*
 * Stores alarm messages for devices in one SQLite table, AlarmMessageTable, through a single
 * shared helper obtained from getInstance. Messages arrive as a JSON array in addMessages, which
 * inserts unseen ids and merges new file URLs into rows already present. Deletion only sets
 * delflag to 1, so every count and list query filters on delflag=0, and such rows are also skipped
 * when the same id arrives again. List queries return rows newest first (highest id first), and
 * the id-bounded variants let a caller page backwards by passing the smallest id it already holds.
 * The table is created on first open and dropped and recreated on a version increase.
 */
package com.view.ppcs.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuMessageSQLiteOpenHelper extends SQLiteOpenHelper {
    /**
     * Replaced by the simple class name in initDatabase, which each constructor calls.
     */
    public String TAG = getClass().getName();

    /**
     * Stays null when the given name is null or empty; the superclass still receives the name
     * unchanged.
     */
    public String sqliteDBName = null;
    public int mVersion = 0;
    private Context mContext = null;

    /**
     * Shared instance created lazily by getInstance.
     */
    private static LuMessageSQLiteOpenHelper g_messageDB = null;

    public LuMessageSQLiteOpenHelper(Context mContext,String sqliteDBName,SQLiteDatabase.CursorFactory factory,int version){
        super(mContext,sqliteDBName,factory,version);

        if (sqliteDBName != null && !sqliteDBName.equals(""))
        {
            this.sqliteDBName = sqliteDBName;
        }

        this.mVersion = version;
        this.mContext = mContext;

        initDatabase();
    }

    public LuMessageSQLiteOpenHelper(Context mContext,String sqliteDBName,SQLiteDatabase.CursorFactory factory,int version,DatabaseErrorHandler errorHandler){
        super(mContext,sqliteDBName,factory,version,errorHandler);

        if (sqliteDBName != null && !sqliteDBName.equals(""))
        {
            this.sqliteDBName = sqliteDBName;
        }

        this.mVersion = version;
        this.mContext = mContext;

        initDatabase();
    }

    /**
     * Creates the helper on the first call with database "alarmData.db" at version 1; later calls
     * return that same instance and ignore the context they pass.
     */
    public static LuMessageSQLiteOpenHelper getInstance(Context mContext){
        if (LuMessageSQLiteOpenHelper.g_messageDB == null){
            LuMessageSQLiteOpenHelper.g_messageDB = new LuMessageSQLiteOpenHelper(mContext,"alarmData.db",null,1);
        }

        return LuMessageSQLiteOpenHelper.g_messageDB;
    }

    /**
     * Trims TAG to the part after the last dot, e.g.
     * com.view.ppcs.Adapter.LuMessageSQLiteOpenHelper becomes LuMessageSQLiteOpenHelper; a name
     * with no dot keeps the full TAG.
     */
    public void initDatabase(){
        String name = getClass().getName();
        if (name.lastIndexOf(".") > 0)
        {
            name = name.substring(name.lastIndexOf(".") + 1);
            TAG = name;
        }
    }

    /**
     * Counts rows not marked deleted, for one device or, when devid is null, for all devices; the
     * result is the cursor's row count.
     */
    public int msgCountForDevid(String devid){
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        if (devid == null) {
            cursor = db.query("AlarmMessageTable",null,"delflag=0",null,null,null,null);
        } else {
            cursor = db.query("AlarmMessageTable",null,"devid=? and delflag=0",new String[]{devid},null,null,null);
        }

        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Counts non-deleted rows whose id is below msgid, i.e. the older rows a later page could
     * still return; e.g. with ids 5, 8 and 12 stored and msgid 10 the result is 2.
     */
    public int msgCountForDevid(String devid,long msgid){
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        if (devid == null) {
            cursor = db.query("AlarmMessageTable",null,"id<? and delflag=0",new String[]{String.valueOf(msgid)},null,null,null);
        } else {
            cursor = db.query("AlarmMessageTable",null,"devid=? and id<? and delflag=0",new String[]{devid,String.valueOf(msgid)},null,null,null);
        }

        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Soft-deletes each message by setting delflag to 1 on the row with its msgid, all inside one
     * transaction so the updates commit together; rows stay in the table but drop out of the
     * delflag=0 queries.
     */
    public void deleteMessages(List<LuMessageModel> messageList){
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        Integer i = 0;
        for (i = 0; i < messageList.size(); i ++){
            LuMessageModel msginfo = messageList.get(i);
            Log.d(TAG,"will delete msgid " + msginfo.msgid);

            ContentValues cv = new ContentValues();
            cv.put("delflag", 1);
            String where = "id=?";

            // Matches on id alone, so the row with that id is marked whatever its devid.
            db.update("AlarmMessageTable",cv,where,new String[]{String.valueOf(msginfo.msgid)});
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Single-message form of deleteMessages: marks the row with this id as deleted.
     */
    public void deleteMessage(long msgid){
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        Log.d(TAG,"will delete msgid " + msgid);

        ContentValues cv = new ContentValues();
        cv.put("delflag", 1);
        String where = "id=?";

        db.update("AlarmMessageTable",cv,where,new String[]{String.valueOf(msgid)});

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Each JSON element must carry id and list, and new rows also need uploadtime, deviceid, name,
     * lat and lon; a missing field throws JSONException before setTransactionSuccessful, so rows
     * written for earlier elements of the same call are rolled back.
     */
    public void addMessages(JSONArray message_list,String devid) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < message_list.length(); i ++){
                JSONObject msgbd = message_list.getJSONObject(i);
                long msgid = msgbd.getLong("id");

                // Looks the message up by both device and id to decide between merging and
                // inserting.
                Cursor cursor = db.query("AlarmMessageTable",null,"devid=? and id=?",new String[]{devid,String.valueOf(msgid)},null,null,null);
                if (cursor.moveToNext()){
                    int delflag = cursor.getInt(cursor.getColumnIndex("delflag"));
                    boolean bdel = (delflag == 1) ? true : false;

                    // A message the user deleted stays deleted: a re-sent copy neither revives it
                    // nor changes its URLs.
                    if (bdel){
                        cursor.close();
                        continue;
                    }
                    String oldurls = cursor.getString(cursor.getColumnIndex("fileurls"));
                    cursor.close();
                    List<String> oldulrlist = new ArrayList<>(0);
                    if (oldurls.length() > 0) {
                        // Stored URLs are one string joined by LuMessageModel.g_fileurl_split;
                        // empty pieces from the split are dropped.
                        String[] tmps = oldurls.split(LuMessageModel.g_fileurl_split);
                        for (int l = 0; l < tmps.length; l ++){
                            String ele = tmps[l];
                            if (ele.length() > 0) {
                                oldulrlist.add(ele);
                            }
                        }
                    }

                    JSONArray url_list = msgbd.getJSONArray("list");
                    boolean bupdate = false;
                    for (int k = 0; k < url_list.length(); k ++){
                        JSONObject urlinfo = url_list.getJSONObject(k);
                        String fileurl = urlinfo.getString("fileurl");
                        // Appends only URLs not already stored, keeping the old ones first; e.g.
                        // stored [a, b] and incoming [b, c] give [a, b, c] and set bupdate.
                        if (!oldulrlist.contains(fileurl)){
                            oldulrlist.add(fileurl);
                            bupdate = true;
                        }
                    }

                    // Writes only when at least one URL was new; an identical re-send leaves the
                    // row as it was.
                    if (bupdate) {
                        String format = "msgid %d need update with old[%s] and new[%s]";
                        Log.d(TAG,String.format(format,msgid,oldurls,oldulrlist.toString()));

                        // Rebuilds the stored string by prefixing each URL with the separator and
                        // then cutting the leading one, so [a, b, c] becomes a, b and c joined by
                        // single separators.
                        oldurls = "";
                        for (int k = 0; k < oldulrlist.size(); k ++){
                            oldurls = oldurls + LuMessageModel.g_fileurl_split + oldulrlist.get(k);
                        }
                        if (oldurls.startsWith(LuMessageModel.g_fileurl_split)) {
                            oldurls = oldurls.substring(LuMessageModel.g_fileurl_split.length());
                        }

                        ContentValues cv_update = new ContentValues();
                        cv_update.put("fileurls", oldurls);
                        String where_update = "id=?";

                        db.update("AlarmMessageTable", cv_update, where_update, new String[]{String.valueOf(msgid)});
                    }
                } else {
                    cursor.close();
                    JSONArray url_list = msgbd.getJSONArray("list");
                    // New rows join all incoming URLs the same way; an empty list stores an empty
                    // string.
                    String fileurls = "";
                    for (int k = 0; k < url_list.length(); k ++){
                        JSONObject urlinfo = url_list.getJSONObject(k);
                        String fileurl = urlinfo.getString("fileurl");

                        fileurls = fileurls + LuMessageModel.g_fileurl_split + fileurl;
                    }
                    if (fileurls.startsWith(LuMessageModel.g_fileurl_split)){
                        fileurls = fileurls.substring(LuMessageModel.g_fileurl_split.length());
                    }

                    ContentValues cv = new ContentValues();
                    // JSON names map to columns here: uploadtime to datetime, name to type and lon
                    // to lng; delflag starts at 0 so the row is visible to the queries.
                    cv.put("datetime",msgbd.getString("uploadtime"));
                    cv.put("id",msgid);
                    cv.put("devid",msgbd.getString("deviceid"));
                    cv.put("type",msgbd.getString("name"));
                    cv.put("lat",msgbd.getString("lat"));
                    cv.put("lng",msgbd.getString("lon"));
                    cv.put("delflag",0);
                    cv.put("fileurls",fileurls);

                    db.insert("AlarmMessageTable",null,cv);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            // also when a field is missing, so the shared connection is not left in the transaction
            db.endTransaction();
        }
    }

    /**
     * Returns non-deleted messages newest first, for one device or for all when devid is null;
     * maxcount 0 means no limit, otherwise at most maxcount rows, e.g. maxcount 20 gives the 20
     * highest ids. Each row is turned into a LuMessageModel by its cursor constructor.
     */
    public List<LuMessageModel> queryMessageForDevid(String devid,int maxcount) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        List<LuMessageModel> msglist = new ArrayList<>();
        if (devid != null) {
            if (maxcount == 0) {
                cursor = db.query("AlarmMessageTable", null, "devid=? and delflag=0",new String[]{devid}, null, null, "id desc");
            } else {
                cursor = db.query("AlarmMessageTable", null, "devid=? and delflag=0", new String[]{devid}, null, null, "id desc", String.valueOf(maxcount));
            }
        } else {
            if (maxcount == 0) {
                cursor = db.query("AlarmMessageTable", null, "delflag=0", null, null, null, "id desc");
            } else {
                cursor = db.query("AlarmMessageTable", null, "delflag=0", null, null, null, "id desc", String.valueOf(maxcount));
            }
        }

        while (cursor.moveToNext()){
            LuMessageModel msginfo = new LuMessageModel(cursor);
            Log.d(TAG,"msginfo: " + msginfo.toString());
            msglist.add(msginfo);
        }

        return msglist;
    }

    /**
     * Paging form of queryMessageForDevid: only ids strictly below maxmsgid are returned, so
     * passing the lowest id from the previous page, e.g. 100, with maxcount 20 yields up to 20
     * rows starting at the next lower id.
     */
    public List<LuMessageModel> queryMsgForDevid(String devid,int maxcount,long maxmsgid) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        List<LuMessageModel> msglist = new ArrayList<>();
        if (devid != null) {
            if (maxcount == 0) {
                cursor = db.query("AlarmMessageTable", null, "devid=? and id<? and delflag=0",new String[]{devid,String.valueOf(maxmsgid)}, null, null, "id desc");
            } else {
                cursor = db.query("AlarmMessageTable", null, "devid=? and id<? and delflag=0", new String[]{devid,String.valueOf(maxmsgid)}, null, null, "id desc", String.valueOf(maxcount));
            }
        } else {
            if (maxcount == 0) {
                cursor = db.query("AlarmMessageTable", null, "delflag=0 and id<?", new String[]{String.valueOf(maxmsgid)}, null, null, "id desc");
            } else {
                cursor = db.query("AlarmMessageTable", null, "delflag=0 and id<?", new String[]{String.valueOf(maxmsgid)}, null, null, "id desc", String.valueOf(maxcount));
            }
        }

        while (cursor.moveToNext()){
            LuMessageModel msginfo = new LuMessageModel(cursor);
            Log.d(TAG,"msginfo: " + msginfo.toString());
            msglist.add(msginfo);
        }

        return msglist;
    }

    /**
     * Returns the smallest id stored for the device, counting rows marked deleted too since there
     * is no delflag filter, or -1 when the device has no rows.
     */
    public long lastMessageForDevid(String devid){
        SQLiteDatabase db = getWritableDatabase();
        List<LuMessageModel> msglist = new ArrayList<>();

        Cursor cursor = db.query("AlarmMessageTable",null,"devid=?",new String[]{devid},null,null,"id asc");
        if (cursor.moveToNext()){
            return cursor.getLong(cursor.getColumnIndex("id"));
        }

        return -1;
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        // delflag holds 0 or 1, written as integers by the methods above.
        db.execSQL("CREATE TABLE IF NOT EXISTS AlarmMessageTable(id INTEGER PRIMARY KEY,datetime VARCHAR(20),devid VARCHAR(64),type INTEGER,lat FLOAT,lng FLOAT,fileurls VARCHAR(2048),delflag BOOLEAN)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
        // Any version increase discards every stored message before the table is recreated empty.
        db.execSQL("DROP TABLE IF EXISTS AlarmMessageTable");
        onCreate(db);
    }
}
