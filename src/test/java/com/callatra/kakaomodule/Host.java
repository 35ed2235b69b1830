/*
 * Gives every test a clean start and a way to wait for and read results. reset clears the static
 * fields, and launch combines reset, building the activity and settle. replies and logs read what
 * ShadowLog captured. Tests must call settle after each batch of calls before they read replies,
 * because the work runs on the main looper and on worker threads.
 */
package com.callatra.kakaomodule;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.kakao.example.android.common.C;
import com.kakao.example.android.common.KakaoManager;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests and the example share as Android's host: the module's static state set back
 * (Robolectric keeps one class loader for all tests), the main looper and the worker threads
 * run until they settle, and the replies that reached "AndroidManager".
 */
final class Host {
	/**
	 * The prefix of UnityPlayer log messages that count as replies to AndroidManager; it is
	 * stripped in replies().
	 */
	static final String ANDROID_MANAGER = "AndroidManager.";

	static void reset() throws ReflectiveOperationException {
		KakaoStaticCaller.kakaoMessageHandler = null;
		((LinkedList<?>)field(KakaoStaticCaller.class, "queuedMessages").get(null)).clear();
		field(KakaoManager.class, "kakao").set(null, null);
		KakaoManager.s_accessToken = "";
		KakaoManager.s_refreshToken = "";
		C.CLIENT_ID = C.CLIENT_SECRET = C.CLIENT_REDIRECT_URI = "";
		KakaoCallActivity.currentActivity = null;
		KakaoCallActivity.flurryInitialized = false;
		KakaoCallActivity.apiEnabled = false;
		GCMUtilities.GCM_ENABLED = false;
		GCMUtilities.DEVICE_REGID = null;
	}

	private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Runs the main looper and waits for the worker threads until they wait and nothing more is logged. */
	static void settle() throws InterruptedException {
		// Starts at -1 so the first pass can never count as quiet.
		int seen = -1;
		for (int quiet = 0; quiet < 3; ) {
			shadowOf(Looper.getMainLooper()).idle();
			int now = ShadowLog.getLogs().size();
			// Settled means three passes in a row with no new log line and no runnable thread in
			// the module's package; at 25 ms a pass, that takes at least 75 ms.
			quiet = now == seen && workerThreads(true) == 0 ? quiet + 1 : 0;
			seen = now;
			Thread.sleep(25);
		}
	}

	/** Threads other than this one in the module's code; with busy, only those that are not waiting. */
	static int workerThreads(boolean busy) {
		int count = 0;
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			// With busy set, threads that are waiting, sleeping or blocked are skipped, so a pool
			// thread idling for work does not hold settle up.
			if (thread.getKey() == Thread.currentThread() || busy && thread.getKey().getState() != Thread.State.RUNNABLE) {
				continue;
			}
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith(KakaoCallActivity.class.getPackage().getName() + ".")) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	/** Sets the static state back and launches KakaoCallActivity with the intent (null: a plain launch). */
	static ActivityController<KakaoCallActivity> launch(Intent intent) throws Exception {
		reset();
		ActivityController<KakaoCallActivity> controller = Robolectric.buildActivity(KakaoCallActivity.class, intent).setup();
		settle();
		return controller;
	}

	/** The replies hold the expected ones in this order, others possibly between them. */
	static void assertReplies(String... expected) {
		List<String> replies = replies();
		int at = 0;
		for (String reply : expected) {
			// For replies [A, B, C] with A then C expected: A is at 0, so at = 1; in [B, C], C is
			// at 1, so at = 1 + 1 + 1 = 3, and replies.get(2) is C.
			at = replies.subList(at, replies.size()).indexOf(reply) + at + 1;
			assertTrue("no " + reply + " in order in " + replies, at > 0 && replies.get(at - 1).equals(reply));
		}
	}

	/** Every message logged under the tag, in order. */
	static List<String> logs(String tag) {
		List<String> logs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			logs.add(item.msg);
		}
		return logs;
	}

	/** Every "method(arg)" that reached AndroidManager, in order. */
	static List<String> replies() {
		List<String> replies = new ArrayList<String>();
		for (String msg : logs(UnityPlayer.TAG)) {
			if (msg.startsWith(ANDROID_MANAGER)) {
				replies.add(msg.substring(ANDROID_MANAGER.length()));
			}
		}
		return replies;
	}

	static String lastReply() {
		List<String> replies = replies();
		// Throws IndexOutOfBoundsException when there are no replies yet.
		return replies.get(replies.size() - 1);
	}
}
