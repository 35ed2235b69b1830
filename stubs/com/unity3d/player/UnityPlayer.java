/*
 * Stand-in for the Unity engine's message bridge (Unity can't be had here). There is no game to
 * receive the message, so each one is logged as "object.method(arg)" under the tag "Unity", where
 * tests and the example read every reply.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "Unity";

	public static void UnitySendMessage(String object, String method, String arg) {
		// Only logged, whereas Unity calls the named method on the named GameObject.
		Log.i(TAG, object + "." + method + "(" + arg + ")");
	}
}
