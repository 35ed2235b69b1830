package com.callatra.kakaomodule;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.kakao.api.Kakao;
import com.kakao.example.android.common.KakaoManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Static entry points that turn each call into a Message. arg1 holds the command code and the
 * Bundle holds the arguments. Messages are delivered to kakaoMessageHandler, and each code must
 * match what that handler dispatches on.
 */
public class KakaoStaticCaller {
	static String TAG="KakaoStaticCaller";
	
	/**
	 * Until this is set, and while the handler it refers to is gone, every PushMessage call is
	 * queued in queuedMessages.
	 */
	public static WeakReference<Handler> kakaoMessageHandler;
	
	private static LinkedList<Message> queuedMessages = new LinkedList<Message>();
	/**
	 * With a handler present, any queued messages are sent first in FIFO order and then msg, so
	 * calls arrive in the order they were made. SetMessageHandler also sends the queued ones.
	 */
	public static void PushMessage(Message msg)
	{
		synchronized (queuedMessages) {
			Handler handler = kakaoMessageHandler == null ? null : kakaoMessageHandler.get();
			if (handler!=null)
			{
				SendQueuedMessages(handler);
				handler.sendMessage(msg);
			}
			else
			{
				queuedMessages.addLast(msg);
			}
		}
	}
	
	/**
	 * Sets the handler and sends it, in FIFO order, the messages queued until now.
	 */
	public static void SetMessageHandler(Handler handler)
	{
		synchronized (queuedMessages) {
			kakaoMessageHandler = new WeakReference<Handler>(handler);
			SendQueuedMessages(handler);
		}
	}
	
	/**
	 * Sends the queued messages to handler in FIFO order. The caller holds the queue's lock.
	 */
	private static void SendQueuedMessages(Handler handler)
	{
		while (!queuedMessages.isEmpty()) {
			handler.sendMessage(queuedMessages.removeFirst());
		}
	}
	
	/**
	 * 카카오 초기 설정 (Via String)
	 * @param id
	 * @param secret
	 */
	public static void InitializeKakao(String id,String secret)
	{
		Log.i(TAG,"InitializeKakao");		
		Message msg = new Message();
		msg.arg1=KakaoCallActivity.MESSAGE_KAKAO_INITIALIZE;
		
		Bundle data = new Bundle();
		data.putString("id", id);
		data.putString("secret", secret);
		msg.setData(data);
		
		PushMessage(msg);
	}
	
	/**
	 * 카카오 로그인
	 */
	public static void Login()
	{
		Log.i(TAG,"Login");
		Message msg = new Message();
		msg.arg1=KakaoCallActivity.MESSAGE_KAKAO_LOGIN;
		
		PushMessage(msg);
	}
	
	/**
	 * 카카오 로그아웃
	 */
	public static void Logout()
	{
		Log.i(TAG,"Logout");
		Message msg = new Message();
		msg.arg1=KakaoCallActivity.MESSAGE_KAKAO_LOGOUT;
		
		PushMessage(msg);
	}
	
	/**
	 * 카카오 연결 해제
	 */
	public static void UnRegister()
	{
		Log.i(TAG,"UnRegister");
		Message msg = new Message();
		msg.arg1=KakaoCallActivity.MESSAGE_KAKAO_UNREGISTER;
		
		PushMessage(msg);				
	}
	
	/**
	 * 카카오 유저 정보 획득
	 */
	public static void GetMe()
	{
		Log.i(TAG,"GetMe");
		Message msg = new Message();
		msg.arg1=KakaoCallActivity.MESSAGE_KAKAO_GETME;
		
		PushMessage(msg);		
	}
	
	/**
	 * 카카오 친구 정보 획득
	 */
	public static void GetFriends()
	{
		Log.i(TAG,"GetFriends");
		Message msg = new Message();
		msg.arg1=KakaoCallActivity.MESSAGE_KAKAO_GETFRIENDS;
		
		PushMessage(msg);
	}
	
	/**
	 * 카카오 친구에게 메시지를 전송
	 * @param id
	 * @param msgtxt
	 */
	public static void SendMessage(String id,String msgtxt)
	{
		Log.i(TAG,"SendMessage");
		Message msg = new Message();
		msg.arg1=KakaoCallActivity.MESSAGE_KAKAO_SENDMESSAGE;
		
		Bundle data = new Bundle();
		data.putString("id", id);
		data.putString("msg", msgtxt);
		msg.setData(data);

		
		PushMessage(msg);		
	}
	
	/**
	 * 카카오 스토리에 포스팅 (편집창으로 이동)
	 * @param path
	 */
	public static void SendStory(String path)
	{
		Log.i(TAG,"SendStory");
		Message msg = new Message();
		msg.arg1=KakaoCallActivity.MESSAGE_KAKAO_SENDSTORY;
		
		Bundle data = new Bundle();
		data.putString("path", path);
		msg.setData(data);
		
		PushMessage(msg);		
	}
	
	/**
	 * 카카오 결제 
	 * @param price
	 * @param currency
	 */
	public static void SendPayment(float price,String currency)
	{
		Log.i(TAG,"SendPayment");
		
		Message msg = new Message();
		msg.arg1=KakaoCallActivity.MESSAGE_KAKAO_SENDPAYMENT;
		
		Bundle data = new Bundle();
		// The price travels as a float in the Bundle.
		data.putFloat("price", price);
		data.putString("currency", currency);
		msg.setData(data);
		
		PushMessage(msg);
	}
	
	/**
	 * 이메일 전송
	 * @param to
	 * @param cc
	 * @param subject
	 * @param body
	 */
	public static void SendEmail(String to,String cc ,String subject,String body)
	{
		Log.i(TAG,"SendEmail");

		Message msg = new Message();
		msg.arg1=KakaoCallActivity.MESSAGE_KAKAO_SENDEMAIL;
		
		Bundle data = new Bundle();
		data.putString("to", to);
		data.putString("cc", cc);
		data.putString("subject", subject);
		data.putString("body", body);
		msg.setData(data);
		
		PushMessage(msg);	
	}
	
	/**
 	 * 스크린 캡쳐
	 */
	public static void ScreenCapture()
	{
		Log.i(TAG,"ScreenCapture");

		Message msg = new Message();
		msg.arg1=KakaoCallActivity.MESSAGE_KAKAO_SCREENCAPTURE;
		
		PushMessage(msg);	
	}
	
	/**
	 * 마켓의 특정 패키지 찾아가기
	 * @param package_id
	 */
    public static void GotoMarket(String package_id) 
    {
		Log.i(TAG,"GotoMarket");
		Message msg = new Message();
		msg.arg1=KakaoCallActivity.MESSAGE_KAKAO_GOTOMARKET;
		
		Bundle data = new Bundle();
		data.putString("package_id", package_id);
		msg.setData(data);
		
		PushMessage(msg);

    }
		
	/**
	 * 알람 푸시 서비스
	 * @param requestCode
	 * @param delay 
	 * @param msgtxt
	 */
	public static void PushAlarm(int requestCode,int delay,String msgtxt)
	{
		Log.i(TAG,"PushAlarm");
		Message msg = new Message();
		// Shares its code with the five-argument overload. This form leaves "ticker" and "title"
		// absent from the Bundle.
		msg.arg1=KakaoCallActivity.MESSAGE_KAKAO_PUSHALARM;
		
		Bundle data = new Bundle();
		data.putInt("requestCode", requestCode);
		data.putInt("delay", delay);
		
		data.putString("msg", msgtxt);
		msg.setData(data);
		
		PushMessage(msg);					
	}
	
	/**
	 * 알람 푸시 서비스
	 * @param requestCode
	 * @param delay 
	 * @param ticker
	 * @param title
	 * @param msgtxt
	 */
	public static void PushAlarm(int requestCode,int delay,String ticker,String title,String msgtxt)
	{
		Log.i(TAG,"PushAlarm");
		Message msg = new Message();
		msg.arg1=KakaoCallActivity.MESSAGE_KAKAO_PUSHALARM;
			
		Bundle data = new Bundle();
		data.putInt("requestCode", requestCode);
		data.putInt("delay", delay);
		data.putString("ticker", ticker);
		data.putString("title", title);


		data.putString("msg", msgtxt);
		msg.setData(data);
		
		PushMessage(msg);				
	}	
	
	/**
	 * 알람 클리어 처리
	 * @param requestCode
	 */
	public static void PopAlarm(int requestCode)
	{
		Log.i(TAG,"PopAlarm");
		Message msg = new Message();
		// Takes the same requestCode that PushAlarm used.
		msg.arg1=KakaoCallActivity.MESSAGE_KAKAO_POPALARM;
		
		Bundle data = new Bundle();
		data.putInt("requestCode", requestCode);
		msg.setData(data);
		
		PushMessage(msg);			
	}
	
	/**
	 * 기기 정보 조회
	 */
	public static void DeviceInfo()
	{
		Log.i(TAG,"DeviceInfo");
		Message msg = new Message();
		msg.arg1=KakaoCallActivity.MESSAGE_KAKAO_DEVICEINFO;
		
		PushMessage(msg);					
	}
	
	/**
	 * 카카오 사용 가능한지 여부 체크
	 * @return
	 */
	public static boolean isKakaoEnabled()
	{
		Log.i(TAG,"isKakaoEnabled");
		Kakao kakao = KakaoManager.getStaticKakao();
		// Never creates the instance. Returns false until KakaoManager.getKakao has run and tokens
		// are held.
		return kakao != null && kakao.hasTokens();
	}
	
	/**
	 * 루팅 여부 체크
	 * @return
	 */
	public static boolean IsRooting()
	{
		Log.i(TAG,"IsRooting");
		return KakaoCallActivity.IsRooting();
	}
	
	
	/**
	 * GCM 등록 
	 */
	public static void RegisterGCM() {
		Message msg = new Message();
		// The GCM register and unregister codes reach GCMUtilities through the handler rather
		// than being called directly.
		msg.arg1=KakaoCallActivity.MESSAGE_GCM_REGISTER;		
		PushMessage(msg);					
	}

	
	/**
	 * GCM 등록 취소
	 */
	public static void UnregisterGCM() {
		Message msg = new Message();
		msg.arg1=KakaoCallActivity.MESSAGE_GCM_UNREGISTER;		
		PushMessage(msg);					
	}

	/**
	 * Flurry Event Logging
	 * @param timed 1:timed, otherwise untimed
	 */
	public static void FlurryEventSingle(String msgType,int timed) {
		// Flurry calls below go straight to FlurryAgent, not through the handler. They are
		// silently dropped until KakaoCallActivity.flurryInitialized is true.
		if (!KakaoCallActivity.flurryInitialized)
			return;
		
		// Only exactly 1 starts a timed event. Any other value logs an untimed one.
		if (timed==1)
		{
			FlurryAgent.logEvent(msgType,true);
		}
		else
		{	
			FlurryAgent.logEvent(msgType);				
		}
	}
	/**
	 * Flurry Event Logging
	 */
	public static void FlurryEventSingleTimed(String msgType) {
		if (!KakaoCallActivity.flurryInitialized)
			return;
		
		FlurryAgent.logEvent(msgType,true);
	}	
	
	public static void FlurryEndTimedEvent(String msgType) {
		if (!KakaoCallActivity.flurryInitialized)
			return;
		
		FlurryAgent.endTimedEvent(msgType); 		
	}

	
	/**
	 * Flurry Event Logging with 1 params
	 * @param key
	 * @param val
	 */
	public static void FlurryEvent1(String msgType,int timed,String key,String val) {
		if (!KakaoCallActivity.flurryInitialized)
			return;
		
		// With a HashMap, a repeated key keeps only the last value passed.
		Map<String,String> mapData = new HashMap<String,String>();
		mapData.put(key, val);
		
		if (timed==1)
		{
			FlurryAgent.logEvent(msgType,mapData,true);
		}
		else
		{	
			FlurryAgent.logEvent(msgType,mapData);				
		}
	}
	
	/**
	 * Flurry Event Logging with 2 params
	 * @param key
	 * @param val
	 */
	public static void FlurryEvent2(String msgType,int timed,String key,String val,String key2,String val2) {
		if (!KakaoCallActivity.flurryInitialized)
			return;
		
		Map<String,String> mapData = new HashMap<String,String>();
		mapData.put(key, val);
		mapData.put(key2, val2);
				
		if (timed==1)
		{
			FlurryAgent.logEvent(msgType,mapData,true);
		}
		else
		{	
			FlurryAgent.logEvent(msgType,mapData);				
		}
	}
	
	/**
	 * Flurry Event Logging with 3 params
	 * @param key
	 * @param val
	 */
	public static void FlurryEvent3(String msgType,int timed,String key,String val,String key2,String val2,String key3,String val3) {
		if (!KakaoCallActivity.flurryInitialized)
			return;
		
		Map<String,String> mapData = new HashMap<String,String>();
		mapData.put(key, val);
		mapData.put(key2, val2);
		mapData.put(key3, val3);
				
		if (timed==1)
		{
			FlurryAgent.logEvent(msgType,mapData,true);
		}
		else
		{	
			FlurryAgent.logEvent(msgType,mapData);				
		}
	}	


	/**
	 * Flurry Event Logging with 4 params
	 * @param key
	 * @param val
	 */
	public static void FlurryEvent4(String msgType,int timed,String key,String val,String key2,String val2,String key3,String val3,String key4,String val4) {
		if (!KakaoCallActivity.flurryInitialized)
			return;
		
		Map<String,String> mapData = new HashMap<String,String>();
		mapData.put(key, val);
		mapData.put(key2, val2);
		mapData.put(key3, val3);
		mapData.put(key4, val4);
				
		if (timed==1)
		{
			FlurryAgent.logEvent(msgType,mapData,true);
		}
		else
		{	
			FlurryAgent.logEvent(msgType,mapData);				
		}
	}	
	
	/**
	 * Set User ID
	 */
	public static void FlurrySetUserID(String userid) {
		if (!KakaoCallActivity.flurryInitialized)
			return;
		
		FlurryAgent.setUserId(userid);		
	}	

	/**
	 * Set Additional Log Enabled
	 */
	public  static void FlurrySetLogEnabled(int val) {
		if (!KakaoCallActivity.flurryInitialized)
			return;
		
		// Only 1 enables logging. Any other value disables it.
		FlurryAgent.setLogEnabled(val==1);
	}

	public  static void FlurryOnError(String errorid,String message,String tag) {
		if (!KakaoCallActivity.flurryInitialized)
			return;
		
		FlurryAgent.onError(errorid, message, tag);
	}
	
	//Message for Init Flurry
	public static void FlurryInit(String key) {
		
		// Init goes through the queue, so Flurry events logged before the handler processes it are
		// lost.
		Message msg = new Message();
		msg.arg1=KakaoCallActivity.MESSAGE_FLURRY_INITIALIZE;
		
		Bundle data = new Bundle();
		data.putString("key", key);
		msg.setData(data);
		
		PushMessage(msg);						
		
	}
	
	public static void FlurryRelease() {
		Message msg = new Message();
		msg.arg1=KakaoCallActivity.MESSAGE_FLURRY_RELEASE;
		PushMessage(msg);			
	}
	
}
