/*
 * Persists LuLocalFileModel records in a SQLite table named LocalFileModel, keyed by fileID,
 * through a helper created lazily and shared via getInstance. insertModel writes one row per
 * model. queryAll and queryFileByFileID read rows back through getFileModel, which drops rows
 * whose media file no longer exists on disk. deleteFiles removes rows together with their
 * thumbnail and media files. Query results are sorted newest first using the model's compareTo,
 * and a version change drops the table and recreates it empty.
 */
package com.view.ppcs.DataCenter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.view.ppcs.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LuLocalFileSQLiteOpenHelper extends SQLiteOpenHelper
{

	/**
	 * Starts as the fully qualified class name; initDatabase trims it to the part after the last
	 * dot.
	 */
	public String TAG = this.getClass().getName();

	public String sqliteDBName = null;
	public int mVersion = 0;
	private Context mContext = null;
	public LuLocalFileSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
		// sqliteDBName stays null when the name is null or empty.
		if (name != null && !name.equals(""))
		{
			this.sqliteDBName = name;
		}
		this.mVersion = version;
		this.mContext = context;
		initDatabase();
	}
	
	public LuLocalFileSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler)
	{
		super(context, name, factory, version, errorHandler);
		if (name != null && !name.equals(""))
		{
			this.sqliteDBName = name;
		}
		this.mVersion = version;
		this.mContext = context;
		initDatabase();
	}


	private static LuLocalFileSQLiteOpenHelper g_localFileDB = null;
	/**
	 * The Context given on the first call is the one kept; later calls ignore their argument.
	 */
	public static LuLocalFileSQLiteOpenHelper getInstance(Context context)
	{
		if (g_localFileDB == null)
			g_localFileDB = new LuLocalFileSQLiteOpenHelper(context, "LocalFilesInfo.db", null, 1);
		return g_localFileDB;
	}

	
	public void initDatabase()
	{
		String myclass = this.getClass().getName();
		if (myclass.lastIndexOf(".") > 0)
			TAG = myclass.substring(myclass.lastIndexOf(".")+1);
	}

	/**
	 * Column names here must match onCreate; dateTime is stored in the fileTime column.
	 * SQLiteDatabase.insert reports failure by returning -1 instead of throwing, so a duplicate
	 * fileID leaves the existing row unchanged.
	 */
	public void insertModel(LuLocalFileModel model)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("fileID", model.fileID);
		values.put("devid", model.devid);
		values.put("fileName", model.fileName);
		values.put("filePath", model.filePath);
		values.put("previewPath", model.previewPath);
		values.put("fileTime", model.dateTime);
		values.put("videoDuration", model.videoDuration);
		values.put("fileSize", model.fileSize);
		values.put("filetype", model.filetype);
		db.insert("LocalFileModel", null, values);
	}

	/**
	 * The row deletions commit together when the transaction ends, but the thumbnail and media
	 * files are deleted immediately inside the loop.
	 */
	public void deleteFiles(List<LuLocalFileModel> models) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		for (int i = 0; i < models.size(); i++) {
			LuLocalFileModel model = models.get(i);
			Log.d(TAG, "will delete fileID " + model.fileID);
			db.delete("LocalFileModel", "fileID=?", new String[]{model.fileID});
			FileUtil.deleteFile(model.previewPath);
			FileUtil.deleteFile(model.filePath);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public List<LuLocalFileModel> queryAll(String devid) {
		SQLiteDatabase db = this.getWritableDatabase();
		List<LuLocalFileModel> models = new ArrayList<>();
		Cursor cursor = null;
		// A null devid returns rows for every device.
		if (devid == null)
			cursor = db.query("LocalFileModel", null, null, null, null, null, null);
		else
			cursor = db.query("LocalFileModel", null, "devid=?", new String[] {devid}, null, null, null);
		
		// Rows whose file is missing are skipped but stay in the table, so the list can be shorter
		// than the row count.
		while (cursor.moveToNext()) {
			LuLocalFileModel model = getFileModel(cursor);
			if (model != null)
				models.add(model);
		}
		cursor.close();
		Collections.sort(models);
		return models;
	}

	public List<LuLocalFileModel> queryAll(String devid,int fileType) {
		SQLiteDatabase db = this.getWritableDatabase();
		List<LuLocalFileModel> models = new ArrayList<>();
		Cursor cursor = null;
		if (devid == null)
			cursor = db.query("LocalFileModel", null, "filetype=?", new String[] {Integer.valueOf(fileType).toString()}, null, null, null);
		else
			cursor = db.query("LocalFileModel", null, "devid=? and filetype=?", new String[] {devid, Integer.valueOf(fileType).toString()}, null, null, null);

		while (cursor.moveToNext()) {
			LuLocalFileModel model = getFileModel(cursor);
			if (model != null)
				models.add(model);
		}
		cursor.close();
		Collections.sort(models);
		return models;
	}

	public LuLocalFileModel queryFileByFileID(String fileID) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query("LocalFileModel", null, "fileID=?", new String[] {fileID}, null, null, null);
		// fileID is unique, so at most the first row is returned.
		while (cursor.moveToNext()) {
			// Returns null when the row exists but its media file is gone, the same result as no
			// row at all.
			LuLocalFileModel model = getFileModel(cursor);
			cursor.close();
			return model;
		}
		cursor.close();
		return null;
	}

	/**
	 * Reads columns by name, so the order of columns in the schema does not matter.
	 */
	public LuLocalFileModel getFileModel(Cursor cursor) {
		String fileID = cursor.getString(cursor.getColumnIndex("fileID"));
		String devid = cursor.getString(cursor.getColumnIndex("devid"));
		String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
		String filePath = cursor.getString(cursor.getColumnIndex("filePath"));
		String previewPath = cursor.getString(cursor.getColumnIndex("previewPath"));
		String fileTime = cursor.getString(cursor.getColumnIndex("fileTime"));
		String videoDuration = cursor.getString(cursor.getColumnIndex("videoDuration"));
		long fileSize = cursor.getLong(cursor.getColumnIndex("fileSize"));
		int filetype = cursor.getInt(cursor.getColumnIndex("filetype"));

		// This existence check is what filters out records whose media file has been removed
		// outside this helper.
		File file = new File(filePath);
		if (!file.exists())
			return null;

		LuLocalFileModel model = new LuLocalFileModel(fileID, devid, fileName, filePath, previewPath, fileTime, videoDuration, fileSize, filetype);
		return model;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
    	// fileID is the primary key, which is what makes insertModel reject duplicate IDs.
    	sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS LocalFileModel "
    			+ "(fileID TEXT PRIMARY KEY,"
                + "devid TEXT,"
    			+ "fileName TEXT,"
    			+ "filePath TEXT,"
    			+ "previewPath TEXT,"
    			+ "fileTime TEXT,"
    			+ "videoDuration TEXT,"
                + "fileSize INTEGER,"
                + "filetype INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
		// Any version change discards every stored record; thumbnail and media files on disk are
		// left in place.
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS LocalFileModel");
		onCreate(sqLiteDatabase);
	}
}
