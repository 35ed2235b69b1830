/*
 * Stand-in for the Flurry analytics SDK (an analytics service; the served versions lack
 * onStartSession(Context, String)). It sends nothing anywhere: each call is logged with its
 * arguments under the tag "FlurryAgent".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	public static final String TAG = "FlurryAgent";

	/**
	 * The context is ignored and no session is opened; the key only goes into the log line, unlike
	 * Flurry's SDK, which starts a session for that key.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession(" + apiKey + ")");
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession()");
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "logEvent(" + eventId + ")");
	}

	public static void logEvent(String eventId, boolean timed) {
		Log.i(TAG, "logEvent(" + eventId + "," + timed + ")");
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "logEvent(" + eventId + "," + parameters + ")");
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.i(TAG, "logEvent(" + eventId + "," + parameters + "," + timed + ")");
	}

	public static void endTimedEvent(String eventId) {
		Log.i(TAG, "endTimedEvent(" + eventId + ")");
	}

	public static void setUserId(String userId) {
		Log.i(TAG, "setUserId(" + userId + ")");
	}

	public static void setLogEnabled(boolean enabled) {
		Log.i(TAG, "setLogEnabled(" + enabled + ")");
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.i(TAG, "onError(" + errorId + "," + message + "," + errorClass + ")");
	}
}
