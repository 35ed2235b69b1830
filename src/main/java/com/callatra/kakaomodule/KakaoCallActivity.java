/*
 * Connects a Unity game to the Kakao API, Flurry analytics, GCM registration and local alarm
 * notifications. Unity posts a Message whose arg1 picks an operation; kakaoHandler re-posts it to
 * the handler for that operation, which reads the Bundle and calls the matching method on this
 * activity. Kakao requests run either on the handler's own thread or on short-lived worker threads
 * that each own a Looper, and each KakaoResponseHandler reports back as action and argument
 * strings through SendMessageToUnity. Shared state is the kakao instance set by Initialize, the
 * static apiEnabled flag refreshed by CheckKakaoSession, and the Flurry flag and key. Initialize,
 * through MESSAGE_KAKAO_INITIALIZE or InitializeKakao, must run before any session call, because
 * CheckKakaoSession returns false while kakao is null.
 */
package com.callatra.kakaomodule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.kakao.example.android.common.C;
import com.kakao.example.android.common.KakaoManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extends Unity's player activity, so the game runs inside it and its lifecycle callbacks also
 * drive Flurry sessions, the Kakao session check and GCM teardown.
 */
public class KakaoCallActivity extends UnityPlayerActivity {

	/**
	 * Set by Initialize, so it holds the most recently initialized activity; Login passes it to
	 * kakao.login as the activity that shows the login screen.
	 */
	public static KakaoCallActivity currentActivity;
	enum FriendInfoType { AppFriends, Friends };
	/*
	 *  Callback Message Defines
	 */
	public static final int MESSAGE_KAKAO_INITIALIZE = 0;
	/**
	 * These codes, from 0 for initialize to 20 for Flurry release, are the arg1 values
	 * kakaoHandler switches on; each goes to exactly one handler field, so any sender must use the
	 * same numbers.
	 */
	public static final int MESSAGE_KAKAO_LOGIN = 1;
	public static final int MESSAGE_KAKAO_LOGOUT = 2;
	public static final int MESSAGE_KAKAO_UNREGISTER = 3;
	public static final int MESSAGE_KAKAO_GETME = 4;
	public static final int MESSAGE_KAKAO_GETFRIENDS = 5;
	public static final int MESSAGE_KAKAO_SENDMESSAGE = 6;
	public static final int MESSAGE_KAKAO_SENDSTORY = 7;
	public static final int MESSAGE_KAKAO_SENDPAYMENT = 8;
	public static final int MESSAGE_KAKAO_SENDEMAIL = 9;
	public static final int MESSAGE_KAKAO_GOTOMARKET = 10;
	public static final int MESSAGE_KAKAO_SCREENCAPTURE = 11;
	public static final int MESSAGE_KAKAO_PUSHALARM = 12;
	public static final int MESSAGE_KAKAO_POPALARM = 13;
	public static final int MESSAGE_KAKAO_DEVICEINFO = 14;
	public static final int MESSAGE_GCM_REGISTER = 15;
	public static final int MESSAGE_GCM_UNREGISTER = 16;
	public static final int MESSAGE_FLURRY_LOGEVENT = 17;
	public static final int MESSAGE_FLURRY_LOGEVENT_MAP = 18;
	public static final int MESSAGE_FLURRY_INITIALIZE = 19;
	public static final int MESSAGE_FLURRY_RELEASE = 20;
	
	static String TAG = "KAKAO_CALL_ACTIVITY";
	/**
	 * Set by flurryInitHandler and cleared by flurryReleaseHandler; it gates both event-logging
	 * handlers and the session calls in onStart and onStop.
	 */
	public static boolean flurryInitialized = false;
	/**
	 * Kept so that onStart can start a new session with the same key after onStop ended the last
	 * one.
	 */
	static String flurryKey;
	
	/*
	 * GCMSendInfo
	 */
	class GCMSendInfo	{
		public int id;
		public int delay;
		public String ticker;
		public String title;
		public String message;
		public Calendar sendtime;
	}
	
	/**
	 * Static, so isKakaoEnabled can read it without an instance. It is true when the last
	 * CheckKakaoSession found tokens, and it is cleared when logout or unregister completes;
	 * SendStory refuses to run while it is false.
	 */
	static boolean apiEnabled = false;
	boolean HandlerInitialized = false;
	/**
	 * Set only after GCMUtilities.Register returns without throwing; UnregisterGCM calls
	 * Unregister only while it is true, and DestroyGCM clears it.
	 */
	private boolean gcm_registered = false;
	/**
	 * True when the launch intent carried a non-empty code query; Initialize then passes that
	 * intent to Kakao so that the login redirect is completed.
	 */
	private boolean kakao_intent_data_processed = false;
	/**
	 * Null until Initialize runs; CheckKakaoSession returns false while it is null, so every
	 * session-gated call does nothing before then.
	 */
	private Kakao kakao = null;	
	
	Handler kakaoInitializeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"kakaoInitializeHandler");
			
			Bundle data = msg.getData();
			String id = data.getString("id");
			String secret = data.getString("secret");
			
			C.CLIENT_ID = id;
			C.CLIENT_SECRET = secret;
			C.CLIENT_REDIRECT_URI = "kakao" + C.CLIENT_ID + "://exec";
			
			Initialize(KakaoCallActivity.this);
			SendMessageToUnity("Log","onCreate");
	
		}
	};
	
	/**
	 * Each handler field is built by a field initializer with the no-argument Handler constructor,
	 * so it binds to the looper of the thread that creates the activity, the main thread, and
	 * handleMessage runs there.
	 */
	Handler kakaoLoginHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"kakaoLoginHandler");
			Login();
		}
	};
	
	Handler kakaoLogoutHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"kakaoLogoutHandler");
			
			try {
				if(CheckKakaoSession())	{

					SendMessageToUnity("Logout","start");
					// Unlike Logout, this handler path calls kakao on the main thread, so the
					// reply's quitWorkerLooper finds the main looper and does nothing.
					kakao.logout( GetLogoutResponseHandler() );
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};
	
	Handler kakaoUnRegisterHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"kakaoUnRegisterHandler");
			
			try {
				if(CheckKakaoSession())	{
					SendMessageToUnity("Unregister","start");
					kakao.unregister( GetUnregisterResponseHandler() );
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};
	
	Handler kakaoGetMeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"kakaoGetMeHandler");
			
			try {
				if(CheckKakaoSession())	{
					SendMessageToUnity("Me","start");
					kakao.localUser( GetLocalUserHandler() );
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};
	
	Handler kakaoGetFriendsHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"kakaoGetFriendsHandler");
			
			try {
				if(CheckKakaoSession())	{
					SendMessageToUnity("Friends","start");
					kakao.friends( GetLocalFriendsHandler() );
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};
	
	Handler kakaoSendMessageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"kakaoSendMessageHandler");
			
			try {
				Bundle data = msg.getData();
				String id = data.getString("id");
				String msgtxt = data.getString("msg");

				// SendMessage does its own session check and starts its own worker thread, so this
				// handler only unpacks the Bundle.
				SendMessage(id,msgtxt);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	Handler kakaoSendStoryHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"kakaoSendStoryHandler");	
			
			try{
				Bundle data = msg.getData();
				String path = data.getString("path");
				
				SendStory(path);
				
			} catch(Exception e) {
				e.printStackTrace();				
			}
		}		
	}; 
	
	
	Handler kakaoSendPaymentHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"kakaoSendPaymentHandler");	
			
			try{
				Bundle data = msg.getData();
				// Bundle.getFloat returns 0 when the key is missing, so an absent price is sent as
				// 0.
				float price = data.getFloat("price");
				String currency = data.getString("currency");
				
				SendPayment(price,currency);
				
			} catch(Exception e) {
				e.printStackTrace();				
			}
		}		
	};
	
	Handler kakaoSendEmailHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"kakaoSendEmailHandler");	
			
			try{
				Bundle data = msg.getData();
				String to = data.getString("to");
				String cc = data.getString("cc");
				String subject = data.getString("subject");
				String body = data.getString("body");
				SendEmail(to, cc, subject, body);
	
			} catch(Exception e) {
				e.printStackTrace();				
			}
		}		
	};
	
	Handler kakaoScreenCaptureHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"kakaoScreenCaptureHandler NOT DEFINED");
		}		
	};

	Handler kakaoGotoMarketHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"kakaoGotoMarketHandler");
			try {
				Bundle data = msg.getData();
				String package_name = data.getString("package_id");
				
				// The package name arrives under the key "package_id", not "package_name".
				GotoMarket(package_name);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	Handler kakaoPushAlarmHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"kakaoPushAlarmHandler");
			
			try {
				Bundle data = msg.getData();
				// getInt returns 0 for a missing key, so a message without a delay schedules the
				// alarm for now, and one without a request code uses code 0.
				int requestCode = data.getInt("requestCode");
				int delay = data.getInt("delay");

				String ticker = data.getString("ticker");
				String title = data.getString("title");
				String msgtxt = data.getString("msg");
				
				// A missing title selects the three-argument overload, which uses the app name as
				// both ticker and title, so any "ticker" in the Bundle is then ignored.
				if( title == null )	{
					//delay(sec), push message
					PushAlarm( requestCode,delay,msgtxt);
				}
				else	{
					//delay(sec), ticker, title, push message
					PushAlarm( requestCode,delay,ticker,title,msgtxt);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	Handler kakaoPopAlarmHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"kakaoPopAlarmHandler");
			
			try {
				Bundle data = msg.getData();
				int requestCode = data.getInt("requestCode");
				
				PopAlarm( requestCode );
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	Handler kakaoDeviceInfoHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"kakaoDeviceInfoHandler");		
			
			try {
				DeviceInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	Handler gcmRegisterHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			RegisterGCM();
		}

	};
	
	Handler gcmUnregisterHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			UnregisterGCM();
		}

	};
	
	Handler flurrySingleHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();
			// Events sent before flurryInitHandler runs, or after flurryReleaseHandler, are
			// dropped without any reply.
			if( flurryInitialized )	{
				String logEvent = data.getString("event");
				int timed = data.getInt("timed");
				// Only the value 1 requests a timed event; any other value, including the 0 a
				// missing key gives, logs a plain event.
				if( timed == 1 )	{
					FlurryAgent.logEvent(logEvent,true);
				}
				else	{
					FlurryAgent.logEvent(logEvent);
				}
			}
		}
	};
	
	Handler flurryMapHandler = new Handler(){

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();
			if( flurryInitialized )	{				
				String logEvent = data.getString("event");
				int timed = data.getInt("timed");
				// The parameter map travels in msg.obj rather than the Bundle, which is why
				// kakaoHandler copies obj across; it must be a Map of String to String.
				Map<String,String> mapData = (Map<String,String>)msg.obj;
				if( timed == 1 )	{
					FlurryAgent.logEvent(logEvent, mapData,true);				
				}
				else	{
					FlurryAgent.logEvent(logEvent, mapData);				
				}
			}
		}
	};
	
	Handler flurryInitHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			Bundle data = msg.getData();
			String key = data.getString("key");
			// The key is stored after the session starts, so onStart can reopen a session with the
			// same key after the activity returns from the background.
			FlurryAgent.onStartSession(KakaoCallActivity.this,key);	
			flurryKey = key;
			flurryInitialized = true;			
		}
		
	};
	
	Handler flurryReleaseHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			FlurryAgent.onEndSession(KakaoCallActivity.this);
			// Clearing the flag stops onStart and onStop from opening or closing sessions until
			// Flurry is initialized again.
			flurryInitialized = false;
		}
		
	};
	
	/**
	 * Entry point for Unity calls, reached through the weak reference in KakaoStaticCaller and
	 * dispatched on msg.arg1. A fresh Message is built because the incoming one is still being
	 * delivered and cannot be sent again. The Bundle and obj (the Flurry parameter map) are carried
	 * over; arg1 and arg2 are not copied. An unknown arg1 is dropped without any reply.
	 */
	Handler kakaoHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			Message newMsg = new Message();
			newMsg.setData( msg.getData() );
			newMsg.obj = msg.obj;
			
			switch( msg.arg1 )	{
			case MESSAGE_KAKAO_INITIALIZE:
				kakaoInitializeHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_LOGIN:
				kakaoLoginHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_LOGOUT:
				kakaoLogoutHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_UNREGISTER:
				kakaoUnRegisterHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_GETME:
				kakaoGetMeHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_GETFRIENDS:
				kakaoGetFriendsHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_SENDMESSAGE:
				kakaoSendMessageHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_SENDSTORY:
				kakaoSendStoryHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_SENDPAYMENT:
				kakaoSendPaymentHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_SENDEMAIL:
				kakaoSendEmailHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_GOTOMARKET:
				kakaoGotoMarketHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_SCREENCAPTURE:
				kakaoScreenCaptureHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_PUSHALARM:
				kakaoPushAlarmHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_POPALARM:
				kakaoPopAlarmHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_DEVICEINFO:
				kakaoDeviceInfoHandler.sendMessage(newMsg);
				break;
			case MESSAGE_GCM_REGISTER:
				gcmRegisterHandler.sendMessage(newMsg);
				break;
			case MESSAGE_GCM_UNREGISTER:
				gcmUnregisterHandler.sendMessage(newMsg);
				break;
			case MESSAGE_FLURRY_LOGEVENT:
				flurrySingleHandler.sendMessage(newMsg);
				break;
			case MESSAGE_FLURRY_LOGEVENT_MAP:
				flurryMapHandler.sendMessage(newMsg);
				break;
			case MESSAGE_FLURRY_INITIALIZE:
				flurryInitHandler.sendMessage(newMsg);
				break;
			case MESSAGE_FLURRY_RELEASE:
				flurryReleaseHandler.sendMessage(newMsg);
				break;
			}
		}
		
	};
	
	//
	// Enables StrictMode defaults through reflection
	//
	private void __StrictMode() {
		
		Class strictModeClass = null;  
		Method enableDefaultsMethod = null; 
		  
		try {  
			strictModeClass = Class.forName("android.os.StrictMode");  
		} catch (ClassNotFoundException e1) {  
			Log.e(TAG, e1.getMessage(), e1);  
		}  
		  
		// Each reflective step runs only if the one before it succeeded; a failure is logged, and
		// the later steps are skipped through the null checks.
		if (null != strictModeClass) {  
			try {  
				enableDefaultsMethod = strictModeClass.getMethod("enableDefaults", new Class[] { });  
			} catch (NoSuchMethodException e) {  
				Log.e(TAG, e.getMessage(), e);  
			}  
		}  
		  
		if (null != enableDefaultsMethod) {  
			try {  
				enableDefaultsMethod.invoke(null);  
			} catch (IllegalArgumentException e) {  
				Log.e(TAG, e.getMessage(), e);  
			} catch (IllegalAccessException e) {  
				Log.e(TAG, e.getMessage(), e);  
			} catch (InvocationTargetException e) {  
				Log.e(TAG, e.getMessage(), e);  
			}  
		}  		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG,"onCreate");
		
		super.onCreate(savedInstanceState);
		
		// Passes this instance's kakaoHandler to KakaoStaticCaller, so the messages that Unity
		// sends afterwards reach this activity's handlers.
		KakaoStaticCaller.SetMessageHandler(kakaoHandler);
		
		Uri uri = getIntent().getData();
		String callUrl = null;
		// Removes "code=" from the query, so a redirect query of code=abc gives abc; only whether
		// the result is non-empty is kept, and Initialize later hands over the whole intent.
		if (uri != null && uri.getEncodedQuery() != null) {
			callUrl = uri.getEncodedQuery().replace("code=", "");
		}				
		if(callUrl != null && !TextUtils.isEmpty(callUrl)) {
			kakao_intent_data_processed = true;
		}
		
		try {
			// An exception from either call is printed and onCreate still returns, so a GCM
			// failure does not stop the activity from starting.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			GCMUtilities.OnCreate(this);
			
		}
		catch(Exception e) { e.printStackTrace(); }		
	}
	
	void RegisterGCM()	{
		try {
			Log.i( TAG, "registering gcm" );
			GCMUtilities.Register(this);
			// The flag is set only after Register returns normally; an exception leaves it false,
			// so UnregisterGCM will then skip unregistering.
			gcm_registered = true;
		}
		catch(Exception e) { e.printStackTrace(); }					
	}
		
	void UnregisterGCM()	{
		
		if( gcm_registered == false )	{
			Log.i( TAG, "gcm hasn't been registered." );
		}
		else	{
			Log.i( TAG, "unregistering gcm" );
			GCMUtilities.Unregister(this);
		}
	}
	void DestroyGCM()	{	
		try {
			Log.i( TAG, "destroying gcm" );
			GCMUtilities.OnDestroy(this);
			gcm_registered = false;
		}
		catch(Exception e) { e.printStackTrace(); }					
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG,"onDestroy");
		// The order matters: UnregisterGCM needs gcm_registered still set, and DestroyGCM clears
		// it afterwards.
		UnregisterGCM();
		DestroyGCM();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		Log.i(TAG,"onResume");
		super.onResume();

	    try {
	    	// Refreshes apiEnabled after the activity returns, for example from the Kakao login
	    	// screen; without tokens it also starts a background authorize attempt.
	    	CheckKakaoSession();
	    	SendMessageToUnity("Log","onResume");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		Log.i(TAG,"onPause");
		super.onPause();
		try {
			SendMessageToUnity("Log","onPause");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, so response handlers and worker threads can report without holding the activity. A
	 * null action sends nothing, and a null argument is sent as an empty string to the Unity
	 * object named AndroidManager.
	 */
	public static void SendMessageToUnity(String action,String arg)	{
		try{
			if( action != null ) {
				if( arg == null )	{
					arg = "";
				}
				UnityPlayer.UnitySendMessage("AndroidManager",action,arg);
			}
		} catch(Exception e)	{
			e.printStackTrace();
		}		
	}
	
	/**
	 * The public counterpart of kakaoInitializeHandler; it runs on whatever thread calls it
	 * instead of the handler's thread.
	 */
	public void InitializeKakao(String id,String secret)	{
		
		C.CLIENT_ID = id;
		C.CLIENT_SECRET = secret;
		C.CLIENT_REDIRECT_URI = "kakao" + C.CLIENT_ID + "://exec";
		
		Initialize(this);
		SendMessageToUnity("Log","onCreate");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Starts again, with the same key, the session that onStop ended.
		if( flurryInitialized )	{
			FlurryAgent.onStartSession(this, flurryKey);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Ends the session started by flurryInitHandler, only if one was started. onStart starts it
		// again.
		if( flurryInitialized )	{
			FlurryAgent.onEndSession(this);
		}
	}

	/**
	 * kakao must be assigned before the redirect is handed over and before the session check,
	 * since both use it; the stored tokens are sent to Unity first, so Unity has them before it
	 * gets the Kakao state.
	 */
	private void Initialize(KakaoCallActivity activity) {
		
		Log.i(TAG,"Initialize");
	
		currentActivity = activity;
		kakao = KakaoManager.getKakao( getApplicationContext() );
		
		if( kakao_intent_data_processed ) {
			// Hands the launch intent to Kakao with a fixed request code and RESULT_OK, as if it
			// were an activity result, so the login handler's callbacks report the outcome.
			kakao.onActivityResult( 17797, RESULT_OK, getIntent(), this, GetLoginResponseHandler() );
		}
		
		// Either token may still be null here, and SendMessageToUnity then sends an empty string.
		SendMessageToUnity("RefToken",KakaoManager.s_refreshToken);
		SendMessageToUnity("AccToken",KakaoManager.s_accessToken);
		CheckKakaoSession();

		HandlerInitialized = true;
	}
	
	
	/**
	 * A new handler is built for each request. On success it sends both tokens, then "complete",
	 * and then calls CheckKakaoSession so that apiEnabled reflects the new tokens.
	 */
	private KakaoResponseHandler GetLoginResponseHandler() {
		return new KakaoResponseHandler(getApplicationContext()) {
			
			@Override
			public void onStart() {
				super.onStart();
				SendMessageToUnity("Login","start");
			}

			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				
				SendMessageToUnity("RefToken",KakaoManager.s_refreshToken);
				SendMessageToUnity("AccToken",KakaoManager.s_accessToken);
				SendMessageToUnity("Login","complete");				
				CheckKakaoSession();	
				quitWorkerLooper();
			}

			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
			
				SendMessageToUnity("Login","error");
				SendMessageToUnity("Error",result.toString());		
				CheckKakaoSession();						
				quitWorkerLooper();
			}
		};
	}

	private KakaoResponseHandler GetLogoutResponseHandler() {
		return new KakaoResponseHandler( getApplicationContext() ) {
			
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				setApiEnabled( false );
				
				SendMessageToUnity("Kakao","false");
				SendMessageToUnity("Logout","complete");
				quitWorkerLooper();
			}

			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {

				SendMessageToUnity("Logout","error");
				SendMessageToUnity("Error",result.toString());
				quitWorkerLooper();
			}
		};
	}

	private KakaoResponseHandler GetUnregisterResponseHandler() {
		return new KakaoResponseHandler( getApplicationContext() ) {
			
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				setApiEnabled(false);

				SendMessageToUnity("Kakao","false");
				SendMessageToUnity("Unregister","complete");
				quitWorkerLooper();
			}

			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				
				SendMessageToUnity("Unregister","error");
				SendMessageToUnity("Error",result.toString());
				quitWorkerLooper();
			}
		};
	}

	private KakaoResponseHandler GetLocalUserHandler() {
		return new KakaoResponseHandler( getApplicationContext() ) {
			
			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				try {
					SendMessageToUnity("Me","error");
					
					// A Kakao status of -400 is reported as STATUS_INVALID_GRANT. Any other status
					// looks up the string resource cannot_load_user_info by name; if that resource
					// is absent, getIdentifier returns 0, getString throws, and Unity gets only
					// "Me error".
					if (kakaoStatus == -400) { // invalid grant
						SendMessageToUnity("Error","STATUS_INVALID_GRANT");
	
					} else {
						String message = getString(getResources().getIdentifier("cannot_load_user_info", "string", getPackageName()));
						UnityPlayer.UnitySendMessage("AndroidManager","Error",message);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				quitWorkerLooper();
			}

			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				
				SendMessageToUnity("Me","complete");
				SendMessageToUnity("MeResult",result.toString());
				quitWorkerLooper();
			}
		};
	}

	private KakaoResponseHandler GetLocalFriendsHandler() {
		return new KakaoResponseHandler( getApplicationContext() ) {
			
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {

				try {
					SendMessageToUnity("Friends","complete");

					// Unity always gets "complete" first; the JSON follows only if it contains at
					// least one of the two friend-list keys, and otherwise an Error of JSON_ERROR
					// follows. An exception while checking sends "Friends error" after the
					// "complete".
					if( result.has("app_friends_info") || result.has("friends_info") )	{
						SendMessageToUnity("FriendsResult",result.toString());					
					}
					else	{
						SendMessageToUnity("Error","JSON_ERROR");		
					}
				} catch (Exception e) {
					
					SendMessageToUnity("Friends","error");
					e.printStackTrace();
				}
				quitWorkerLooper();
			}

			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {

				
				SendMessageToUnity("Friends","error");			
				SendMessageToUnity("Error",result.toString());
				quitWorkerLooper();
			}
		};
	}

	private KakaoResponseHandler GetSendmessageResponseHandler() {
		// This handler is built with the activity as its context, while the others use the
		// application context.
		return new KakaoResponseHandler( this ) {
			
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
			
				SendMessageToUnity("Sendmessage","complete");
				quitWorkerLooper();
			}

			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				
				SendMessageToUnity("Sendmessage","error");
				quitWorkerLooper();
			}
		};
	}
	
	private KakaoResponseHandler GetSendstoryResponseHandler() {
		return new KakaoResponseHandler( getApplicationContext() ) {
			
			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				SendMessageToUnity("SendStory","error");
				quitWorkerLooper();
			}
			
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				SendMessageToUnity("SendStory","complete");
				quitWorkerLooper();
			}
		};
	}
	
	private KakaoResponseHandler GetSendPaymentResponseHandler() {
		return new KakaoResponseHandler( getApplicationContext() ) {
			
			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				SendMessageToUnity("SendPayment","error");
				
				Log.i(TAG, "SendPayment error");
				quitWorkerLooper();
			}
			
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				SendMessageToUnity("SendPayment","complete");

				Log.i(TAG, "SendPayment complete");
				quitWorkerLooper();
			}
		};
	}
	
	/**
	 * Called last in each reply, so the worker thread that asked returns from Looper.loop and ends.
	 * A reply on the UI thread leaves its looper running.
	 */
	private static void quitWorkerLooper() {
		if( Looper.myLooper() != Looper.getMainLooper() )	{
			Looper.myLooper().quit();
		}
	}
	
	/**
	 * The flag is written at once on the calling thread, so CheckKakaoSession's return value
	 * already sees it. The Unity notice is posted to the UI thread and reads apiEnabled when it
	 * runs, so two quick changes both report the later value.
	 */
	private void setApiEnabled(boolean enabled) {
		Log.i(TAG, "setApiEnabled : " + enabled);
		apiEnabled = enabled;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if( apiEnabled )	{
					SendMessageToUnity("Kakao","true");
				}
				else	{
					SendMessageToUnity("Kakao","false");
				}
			}
		});
	}

	/**
	 * Returns false without any Unity message while kakao is null. With tokens it returns true.
	 * Without tokens it returns false and starts a new authorize thread, so each such call starts
	 * one more thread, and a later authorize reply may turn apiEnabled to true.
	 */
	boolean CheckKakaoSession()	{
		boolean result = false;
		
		Log.i(TAG,"CheckKakaoSession");
		
		if( kakao != null )	{
			if( kakao.hasTokens() ) {
				setApiEnabled(true);
			}
			else	{
				setApiEnabled(false);
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// The worker thread needs its own Looper for the response handler's
							// callbacks. Looper.loop blocks until the reply quits the looper.
							Looper.prepare();
							kakao.authorize( GetLoginResponseHandler() );
							Looper.loop();
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				t.start();
			}		
			result = apiEnabled;
		}
		return result;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i(TAG,"onActivityResult");
		
		try {
			if(kakao!= null) {
				// Before Initialize, kakao is null and the result is ignored; after it, every
				// activity result goes to Kakao with the login handler.
				kakao.onActivityResult(requestCode, resultCode, data, this, GetLoginResponseHandler());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isKakaoEnabled() {
		return apiEnabled;
	}

	/**
	 * When there is no session, two login paths start: CheckKakaoSession has already launched a
	 * background authorize, and kakao.login is then run on the UI thread with currentActivity.
	 * With a session it does nothing and sends nothing to Unity.
	 */
	public void Login() {
		Log.i(TAG,"Login");

		try {
			if( !CheckKakaoSession() )	{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						kakao.login( currentActivity , GetLoginResponseHandler() );
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void Logout() {
		Log.i(TAG,"Logout");
		try {
			if(CheckKakaoSession())	{
				// "start" is sent on the caller's thread before the worker exists; the worker
				// blocks in Looper.loop until the logout reply calls quitWorkerLooper.
				SendMessageToUnity("Logout","start");
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Looper.prepare();
							kakao.logout( GetLogoutResponseHandler() );
							Looper.loop();
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				t.start();	
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void UnRegister() {
		Log.i(TAG,"UnRegister");
		try {
			if(CheckKakaoSession())	{
				SendMessageToUnity("Unregister","start");
				Thread t = new Thread(new Runnable() {				
					@Override
					public void run() {
						try {
							Looper.prepare();
							kakao.unregister( GetUnregisterResponseHandler() );
							Looper.loop();
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				t.start();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void GetMe() {
		Log.i(TAG,"GetMe");
		try {
			if(CheckKakaoSession())	{
				SendMessageToUnity("Me","start");
				Thread t = new Thread(new Runnable() {				
					@Override
					public void run() {
						try {
							Looper.prepare();
							kakao.localUser( GetLocalUserHandler() );
							Looper.loop();
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				t.start();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void GetFriends() {
		Log.i(TAG,"GetFriends");
		try {
			if(CheckKakaoSession())	{
				SendMessageToUnity("Friends","start");
				Thread t = new Thread(new Runnable() {				
					@Override
					public void run() {
						try {
							Looper.prepare();
							kakao.friends( GetLocalFriendsHandler() );
							Looper.loop();
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				t.start();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void SendMessage(final String id,final String message) {

		Log.i(TAG,"SendMessage");
		
		try {
			if(CheckKakaoSession()) {
								
				// The metadata holds two entries: Android with the redirect URI built at
				// initialization, and iOS with an empty execute URL. It is built before the thread
				// and declared final, so the thread can capture it.
				final ArrayList<Map<String, String>> metaInfo = new ArrayList<Map<String, String>>();
				Map<String, String> metaInfoAndroid = new HashMap<String, String>();
				metaInfoAndroid.put("os", "android");
				metaInfoAndroid.put("executeurl", C.CLIENT_REDIRECT_URI);
				metaInfo.add(metaInfoAndroid);						
				Map<String, String> metaInfoIos = new HashMap<String, String>();
				metaInfoIos.put("os", "ios");
				metaInfoIos.put("executeurl", "");
				metaInfo.add(metaInfoIos);
				
				Thread t = new Thread(new Runnable() {				
					@Override
					public void run() {
						try {
							Looper.prepare();
							kakao.sendMessage(getApplicationContext() , GetSendmessageResponseHandler() , id , 
									false , message, metaInfo );
							
							Looper.loop();
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				t.start();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void GotoMarket(String package_name)	{
		Log.i(TAG,"GotoMarket()");		
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("market://details?id="+package_name));
			startActivity(intent);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void SendEmail(String to, String cc,String subject,String body)	{
		Log.i(TAG,"SendEmail()");		
		try {
			Intent email = new Intent(Intent.ACTION_SEND);
			
			email.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
			email.putExtra(Intent.EXTRA_CC, new String[] {cc});
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			email.putExtra(Intent.EXTRA_TEXT, body);

			// The message/rfc822 type narrows the chooser to apps that accept email; each address
			// is wrapped in a one-element array, as the EXTRA_EMAIL and EXTRA_CC extras expect.
			email.setType("message/rfc822");
			startActivity(Intent.createChooser(email, "Choose an Email client :"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void SendStory(final String path)	{
		Log.i(TAG,"SendStory()");
		
		// With no session this only logs, and Unity gets no reply.
		if( !apiEnabled )	{
			Log.i(TAG, "SendStory() - Kakao Not Login");	
		}
		else	{
			try {
				SendStoryThread( path );
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void SendStoryThread( final String path )	{
		SendMessageToUnity("Log","SendStory()");
		
		// Reached from SendStory, apiEnabled is already true, so this branch runs only when
		// SendStoryThread is called directly.
		if( !apiEnabled ) {
			this.Login();
		}		
		
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Looper.prepare();
			
					// When the file is missing or cannot be decoded, the looper is quit before
					// Looper.loop, so loop returns at once and the thread ends without waiting for
					// a reply.
					File f = new File(path);
					if( f.exists() )	{
						Bitmap bitmap = BitmapFactory.decodeFile(path);
						if (bitmap != null) {
							// The bitmap and the activity class are passed to Kakao, and the
							// result comes back through the story response handler, which quits
							// this looper.
							kakao.startPostStoryActivity(GetSendstoryResponseHandler(), KakaoCallActivity.this, ThirdPartyPostStoryActivity.class, bitmap);

						} else {
							SendMessageToUnity("Error","image error");
							quitWorkerLooper();
						}
					}
					else	{
						Log.i(TAG, "SendStory() - Capture File Not Exist : " + path);					
						quitWorkerLooper();
					}
					
					Looper.loop();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}							
		});
		t.start();							
	}
	
	public void SendPayment( final float price, final String currency )	{
		Log.i(TAG,"SendPayment (" + price + "," + currency + ")");
		

		try {
			if(CheckKakaoSession()) {
				SendMessageToUnity("SendPayment","start");
				
				Thread t = new Thread(new Runnable() {				
					@Override
					public void run() {
						try {
							Looper.prepare();
							// The store name is passed as the fixed value "google", together with
							// the price and currency from the caller.
							kakao.sendPaymentInfo(GetSendPaymentResponseHandler(),
									"google",
									price,
									currency);
							Looper.loop();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				t.start();
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void GCMSendMessage(int delay, String ticker, String title, String msg)	{
	}
	
	public void GCMSendMessage(int delay, String msg)	{
	}
	
	public void DeviceInfo()	{

		String device_info = "";

		try {
			// With a manufacturer of acme, a model of X1, an ID of ABC and os.version 3.4, the
			// string becomes acme-X1(ABC,3.4).
			device_info += Build.MANUFACTURER + "-";
			device_info += Build.MODEL + "(";
			device_info += Build.ID + ",";
			device_info += System.getProperty("os.version") + ")";
		}
		catch( Exception e )	{
			e.printStackTrace();
		}
		
		try {
			Log.i(TAG,"DeviceInfo()");
			
			// Each value goes out as a separate DeviceInfo message tagged before a pipe; they are
			// sent in turn, so a failure at the phone-number step still leaves the first three
			// delivered.
			SendMessageToUnity("DeviceInfo","REGID|" + GCMUtilities.DEVICE_REGID );
			SendMessageToUnity("DeviceInfo","DEVICE|" + device_info );
			SendMessageToUnity("DeviceInfo","VERSION|" + Build.VERSION.RELEASE);
			
			TelephonyManager telManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			SendMessageToUnity("DeviceInfo","PHONENUMBER|" + telManager.getLine1Number());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static boolean IsRooting()	{
		Log.i(TAG, "IsRooting()" );
		boolean result = false;

		try {                
			// exec throws when no su binary can be started, which leaves result false; a started one
			// is ended at once. Any one of the four paths below also sets it to true.
			Runtime.getRuntime().exec("su").destroy();
			result = true;
			
		} catch (Exception e) {                         
			Log.d(TAG, "rooting X");
		}
		
		// The file checks run whatever the exec result was, and each result is logged before it is
		// tested.
		try {
			File file = new File("/system/bin/su");
			File file2 = new File("/system/xbin/su");
			File file3 = new File("/system/app/superuser.apk");
			File file4 = new File("/data/data/com.noshufou.android.su");
			
			Log.d(TAG, "File Check 1 : " + file.exists());
			Log.d(TAG, "File Check 2 : " + file2.exists());
			Log.d(TAG, "File Check 3 : " + file3.exists());
			Log.d(TAG, "File Check 4 : " + file4.exists());
			
			if(file.exists() == true){
				result = true;
			}
			if(file2.exists() == true){
				result = true;
			}
			if(file3.exists() == true){
				result = true;
			}
			if(file4.exists() == true){
				result = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        return result;
	}
	
	public void PushAlarm(int requestCode,int delay, String msg)	{
		//delay 초후에 msg 를 push 메시지로 발송
		
		String ticker = getString(getResources().getIdentifier("app_name", "string", getPackageName()));
		// If the app_name resource exists but is empty, a fixed fallback name is used; if the
		// resource is missing, getString throws, which is not caught here, and the push-alarm
		// handler's try block catches it.
		if( ticker == null || ticker.length() == 0 )	{
			ticker = "Warstory";
		}
		
		PushAlarm( requestCode, delay, ticker, ticker, msg );
	}
	
	public void PushAlarm(int requestCode,int delay, String ticker, String title, String msg)	{
		//delay 초후에 msg 를 push 메시지로 발송
		try {
			Log.i("alarm","setAlarm");
			
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
						
			Intent intent = new Intent(KakaoCallActivity.this , AlarmReceiver.class);
			intent.putExtra("ticker", ticker);
			intent.putExtra("title", title);
			intent.putExtra("msg", msg );
			intent.putExtra("notify_id",requestCode);			
			
			// requestCode is both the PendingIntent request code and the notification id. Setting
			// a second alarm with the same code replaces the earlier alarm's time and texts.
			PendingIntent sender = PendingIntent.getBroadcast(KakaoCallActivity.this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
			// The delay is added in seconds to the current wall-clock time, so a delay of 90 set
			// at 10:00:00 fires at 10:01:30.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.SECOND, delay);

			// The RTC type fires at that wall-clock time without waking the device; the broadcast
			// reaches AlarmReceiver with the ticker, title, message and notify_id extras.
			am.set(AlarmManager.RTC, calendar.getTimeInMillis(), sender);			
			Log.i( TAG, "alarm time:" + Integer.toString( calendar.get( Calendar.HOUR_OF_DAY) ) + ":" + Integer.toString( calendar.get(Calendar.MINUTE) ) + ":" + Integer.toString( calendar.get(Calendar.SECOND )));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void PopAlarm(int requestCode)	{
		
		try {
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			Intent intent = new Intent( KakaoCallActivity.this , AlarmReceiver.class);
			// Intent matching ignores extras, so this intent without extras, with the same
			// receiver and request code, matches the one PushAlarm set. With no matching alarm, a
			// new PendingIntent is made and cancel removes nothing.
			PendingIntent sender = PendingIntent.getBroadcast( KakaoCallActivity.this ,requestCode, intent, 0);
			am.cancel(sender);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
