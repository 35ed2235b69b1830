/*
 * Opens the local database WarstoryTable.db, creating the gcmdevice key/value table and the
 * gcmlist table. gcmdevice starts with one DEVICE_REGID row holding an empty value.
 */
package com.callatra.kakaomodule;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class WarstorySQLiteHelper extends SQLiteOpenHelper {
	public WarstorySQLiteHelper(Context context) 
	{
		// Raising this version number makes onUpgrade run on existing installs.
		super(context, "WarstoryTable.db", null, 5);		
	}
	public WarstorySQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	final  String TAG = "WARSTORY_SQLITE_HELPER";
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		Log.i(TAG,"onCreate()");
		
		db.execSQL("CREATE TABLE gcmdevice (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT);");
		db.execSQL("CREATE TABLE gcmlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, delay INT, ticker TEXT, title TEXT, message TEXT, duetime DATE, sendtime DATE, sended INT);");
		// This seeded row is the one InitDeviceRegId updates; without it that update matches
		// nothing.
		db.execSQL("insert into gcmdevice VALUES (1,\"DEVICE_REGID\",\"\")");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		Log.i(TAG,"onUpgrade()");
		
		db.execSQL("DROP TABLE IF EXISTS gcmdevice");
		db.execSQL("DROP TABLE IF EXISTS gcmlist");
		// An upgrade drops every stored row, including the registration id, and recreates both
		// tables with a fresh seed row.
		onCreate(db);
	}

}
