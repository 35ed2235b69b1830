/*
 * Drives GCM registration for KakaoCallActivity and records the registration id both in
 * DEVICE_REGID and in the gcmdevice row whose key is DEVICE_REGID. OnCreate runs the library's
 * device and manifest checks. Register reuses a stored id, or requests one and keeps it only if
 * the library then returns a non-empty one. Register also sets GCM_ENABLED, which Unregister
 * requires before it calls the library. Each database write runs on its own new thread.
 */
package com.callatra.kakaomodule;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public final class GCMUtilities {
	
	static final String TAG="WARSTORY-GCM-UTIL";

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Set to true only by Register and read by Unregister; nothing in this class sets it back to
	 * false.
	 */
	static boolean GCM_ENABLED=false;

	/**
	 * Holds the last id written by InitDeviceRegId or reused by Register.
	 */
	static String DEVICE_REGID=null;
	
	static final String API_KEY="YOUR_GCM_API_KEY";

	static final int RETRY=3;
	static final int TIME_TO_LIVE = 5*60;
	static final boolean DELAY_WHILE_IDLE = true;

	public static void OnCreate(final KakaoCallActivity kkact)
	{
		GCMRegistrar.checkDevice(kkact.getApplicationContext());
		GCMRegistrar.checkManifest(kkact.getApplicationContext());		
	}
	public static void OnDestroy(final KakaoCallActivity kkact)
	{
		GCMRegistrar.onDestroy(kkact.getApplicationContext());		
	}	
	
	public static void Register(final KakaoCallActivity kkact)
	{
		Log.d("GCM","REGISTERING...");
		
		final String regId =   GCMRegistrar.getRegistrationId(kkact.getApplicationContext());
		
		if (regId.equals("") || regId==null)
		{
			// The id is read again right after register; only a non-empty value is stored.
			GCMRegistrar.register(kkact.getApplicationContext(), GCMUtilities.SENDER_ID);
			
			String new_regId =   GCMRegistrar.getRegistrationId(kkact.getApplicationContext());
			Log.i(TAG,"New Registered : " + new_regId);
			if (new_regId!=null && !"".equals(new_regId) )
			{
				Call_InitDeviceRegId(kkact, new_regId);
			}
		}
		else
		{
			Log.w(TAG,"Already Registered : " + regId);
			// A known id is still written back to the database row on every Register call.
			Call_InitDeviceRegId(kkact, regId);
			
			DEVICE_REGID = regId;				
		}
		
		// Set even when no new id was obtained above.
		GCM_ENABLED=true;
	}	
	public static void Unregister(final KakaoCallActivity kkact)
	{	
		if (GCM_ENABLED)
		{
			Log.d("GCM","UNREGISTERING...");
			GCMRegistrar.unregister(kkact.getApplicationContext());
		}
	}
	
	/**
	 * Runs the database update on a new thread so the open and write stay off the caller's thread;
	 * errors are printed there.
	 */
	private static void Call_InitDeviceRegId(final Context context, final String regId)
	{
		Thread t = new Thread(new Runnable(){
			 @Override public void run(){
		//SQLiteHelper 를 별도 thread 에서 call
				try
				{
			  InitDeviceRegId(context,regId);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
		  } });
		t.start();
	}
	
	public static void InitDeviceRegId(Context context, String regId)
	{
		try
		{
		WarstorySQLiteHelper m_sqlHelper = new WarstorySQLiteHelper(context);
		SQLiteDatabase db = m_sqlHelper.getWritableDatabase();
		String[] whereArgs={"DEVICE_REGID"};
		
		ContentValues updValues = new ContentValues();    
		updValues.put("value",regId);
		
		// Only the existing DEVICE_REGID row is updated; if it is missing, recAffected is 0 and
		// nothing is inserted.
		int recAffected = db.update("gcmdevice", updValues, "key=?", whereArgs);		
		db.close();
		 
		Log.i(TAG,"Update Device Registered Id : "+recAffected);
		
		// Assigned only after the update and close finish without an exception.
		DEVICE_REGID=regId;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
}
