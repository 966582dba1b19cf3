/*
 * Opens the app's SQLite database file at schema version 9 and holds table-creation SQL that
 * callers run themselves, because its create and upgrade hooks do nothing.
 */
package com.view.ppcs.DataCenter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{
	/**
	 * Device rows keyed by an autoincrement _id; IF NOT EXISTS lets the statement run on every
	 * open.
	 */
	public static final String SQLCMD_CREATE_TABLE_DEVICE = "CREATE TABLE IF NOT EXISTS device(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,dev_did VARCHAR(20) NULL,dev_name VARCHAR(30) NULL,dev_pwd VARCHAR(30) NULL,dev_lid VARCHAR(30) NULL);";
	public static final String SQLCMD_CREATE_TABLE_FILE_DOWNLOAD ="CREATE TABLE IF NOT EXISTS file_down(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, file_name VARCHAR(20) NULL,file_state INTEGER(2));";
	/*APP模块需要的表*/
	private static final String _Name = "UBIAcamViewer.db";
	private static final int _Version = 9;

	public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, _Name, factory, _Version);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/**
	 * No tables are made here; DeviceDB runs its own create statement after opening the database.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
