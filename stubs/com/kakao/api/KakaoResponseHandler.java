/*
 * Stand-in for the Kakao SDK's response handler (the SDK is a sign-in service and isn't served).
 * A Handler of the looper of the thread that makes it: the Kakao stand-in answers on that thread,
 * onStart first, then onComplete or onError.
 */
package com.kakao.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public abstract class KakaoResponseHandler extends Handler {

	public KakaoResponseHandler(Context context) {
		super(Looper.myLooper());
	}

	public void onStart() {
	}

	public abstract void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

	public abstract void onError(int httpStatus, int kakaoStatus, JSONObject result);
}
