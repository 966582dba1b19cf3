/*
 * Stores the saved cameras in the device table of the database that DatabaseHelper opens. The
 * context constructor creates the table; getDeviceList turns up to 50 rows into LuCameraModel
 * objects and raises the shared LuCameraModel.g_maxIndex, and clearDevice empties the table. Each
 * method opens its own helper and database and closes both before returning.
 */
package com.view.ppcs.DataCenter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DeviceDB {
	static final String TableName = "device";
	public static DeviceDB deviceDB;
	private Context context;
	/**
	 * Lazily builds one shared instance from the first context passed; contexts passed on later
	 * calls are ignored.
	 */
	public static DeviceDB getInstance(Context context) {
		if (deviceDB == null) {
			deviceDB = new DeviceDB(context);
		}
		return deviceDB;
	}


	public DeviceDB(Context context) {
		this.context = context;
		if (this.context != null) {
			/*APP模块需要使用获取数据库实例*/
			SQLiteDatabase db = null;
			DatabaseHelper dbHelper = null;
			try {
				dbHelper = new DatabaseHelper(this.context, null);
				db = dbHelper.getWritableDatabase();
				/*创建表*/
				db.execSQL(DatabaseHelper.SQLCMD_CREATE_TABLE_DEVICE);
			} catch(SQLException sqlex) {
				// 建表失败时忽略，数据库在 finally 中关闭
			}
			finally {
				if (db != null)
					db.close();
				if (dbHelper != null)
					dbHelper.close();
			}
		}
	}


	public DeviceDB() {

	}


	public List<LuCameraModel> getDeviceList() {
		DatabaseHelper dbHelper = new DatabaseHelper(this.context, null);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String cols[] = new String[] { "_id", "dev_did", "dev_name", "dev_pwd", "dev_lid"};
		String limit = "50"; // 最多加载50条数据
		// The limit rides on the orderBy string, so rows come in _id order and at most 50 are
		// read.
		Cursor cursor = db.query(TableName, cols, null, null, null, null, "_id LIMIT " + limit);
		List<LuCameraModel> deviceModelList = new ArrayList<LuCameraModel>();
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			String did = cursor.getString(1);
			String name = cursor.getString(2);
			String pwd = cursor.getString(3);
			String lid = cursor.getString(4);
			LuCameraModel model = new LuCameraModel(context,lid.toUpperCase());
			model.camAlias = name;
			model.camPwd = pwd;
			// The row _id replaces the index the constructor took from g_maxIndex, and g_maxIndex
			// is then raised to it: with rows 1, 2 and 7, a later new model starts at index 8.
			model.index = (int)id;
			if (LuCameraModel.g_maxIndex < model.index) LuCameraModel.g_maxIndex = model.index;
			deviceModelList.add(model);
		}
		cursor.close();
		db.close();
		dbHelper.close();
		return deviceModelList;
	}


	public void clearDevice() {
		DatabaseHelper dbHelper = new DatabaseHelper(this.context, null);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Removes the whole table, not just its rows, and creates it again empty, so later reads on
		// this instance still find it.
		db.execSQL("DROP TABLE device");
		db.execSQL(DatabaseHelper.SQLCMD_CREATE_TABLE_DEVICE);
		db.close();
		dbHelper.close();
	}


}
