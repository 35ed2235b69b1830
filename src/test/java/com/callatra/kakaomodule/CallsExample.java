/*
 * Replays a script of KakaoStaticCaller calls against a KakaoCallActivity hosted by Robolectric.
 * After each call it prints only the AndroidManager replies that are new since the previous call,
 * using the reply count as a cursor. Each call is found by reflection from its name and argument
 * count, and each word is converted to match the parameter type. At the end it lists the intents
 * the activity started and the scheduled alarms, fires those alarms, prints the notifications they
 * posted, then tears the activity down and prints its last replies.
 */
package com.callatra.kakaomodule;

import static com.callatra.kakaomodule.Host.replies;
import static com.callatra.kakaomodule.Host.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: launches KakaoCallActivity under Robolectric and plays the Unity scripts' part. Each
 * line of the calls file (-Dcalls=FILE) is one KakaoStaticCaller call with its arguments split by
 * '|', e.g. "PushAlarm|7|60|Tick|Title|Hello"; blank lines and lines starting with # are skipped.
 * -Duri=... is the launch intent's data, e.g. the Kakao redirect "kakao<id>://exec?code=...".
 * Not a test: surefire's default patterns leave it out of the normal run.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsExample {

	@Test
	public void run() throws Exception {
		// Clears the module's static state so that state left by an earlier run in the same JVM
		// does not leak into the launch.
		Host.reset();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(app, KakaoCallActivity.class);
		String uri = System.getProperty("uri", "");
		if (!uri.isEmpty()) {
			launch.setData(Uri.parse(uri));
		}
		System.out.println("launch " + launch);
		// setup() takes the activity through create, start and resume, and settle() drains the
		// looper and worker threads, so the launch replies are printed before the first scripted
		// call.
		ActivityController<KakaoCallActivity> controller = Robolectric.buildActivity(KakaoCallActivity.class, launch).setup();
		settle();
		int shown = show(0);

		// Without -Dcalls, getProperty returns null and the run fails here.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			// The -1 limit keeps trailing empty words, so "Log|" passes one empty string;
			// "PushAlarm|8|120|Energy is full" gives four words, a name and three arguments.
			String[] words = line.split("\\|", -1);
			// Matches on name and count only; if two overloads have the same count, whichever
			// getMethods lists first is used, and that order is unspecified.
			Method method = find(words[0], words.length - 1);
			if (method == null) {
				System.out.println("  no KakaoStaticCaller." + words[0] + " with " + (words.length - 1) + " arguments");
				continue;
			}
			Object[] args = new Object[words.length - 1];
			for (int i = 0; i < args.length; i++) {
				Class<?> type = method.getParameterTypes()[i];
				String word = words[i + 1];
				// Only int and float are converted and any other parameter gets the raw word; a
				// non-number for an int throws NumberFormatException and ends the run.
				args[i] = type == int.class ? (Object)Integer.parseInt(word) : type == float.class ? (Object)Float.parseFloat(word) : word;
			}
			// The receiver is null because KakaoStaticCaller's methods are static.
			Object value = method.invoke(null, args);
			settle();
			shown = show(shown);
			if (method.getReturnType() != void.class) {
				System.out.println("  = " + value);
			}
		}

		System.out.println("what the activity asked of Android:");
		ShadowActivity activity = shadowOf(controller.get());
		// getNextStartedActivity removes each intent as it returns it, so the loop drains the
		// queue.
		for (Intent started; (started = activity.getNextStartedActivity()) != null; ) {
			System.out.println("  started " + describe(started));
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			// Adding 500 before the integer division rounds to the nearest second: a trigger
			// 59,800 ms ahead gives (59,800 + 500) / 1000 = 60.
			System.out.println("  alarm type " + alarm.type + " in " + (alarm.triggerAtTime - System.currentTimeMillis() + 500) / 1000
					+ " s: " + describe(shadowOf(alarm.operation).getSavedIntent()));
		}
		// Alarms are fired only after all of them are listed, so the list shows what was scheduled
		// and not what firing left.
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			alarms.fireAlarm(alarm);
		}
		// Lets whatever the fired PendingIntents reached post their notifications before the
		// manager is read.
		settle();
		NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : notifications.getActiveNotifications()) {
			Notification n = posted.getNotification();
			System.out.println("  notification " + posted.getId() + ": ticker " + n.tickerText
					+ ", title " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ ", text " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ ", opens " + describe(shadowOf(n.contentIntent).getSavedIntent()));
		}

		// Teardown runs the pause, stop and destroy callbacks, and show(shown) then prints only
		// the replies they added.
		controller.pause().stop().destroy();
		settle();
		show(shown);
	}

	private static Method find(String name, int count) {
		for (Method method : KakaoStaticCaller.class.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == count) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Prints the replies from index from onward and returns the new total, which is the next
	 * cursor.
	 */
	private static int show(int from) {
		List<String> replies = replies();
		for (String reply : replies.subList(from, replies.size())) {
			System.out.println("  AndroidManager." + reply);
		}
		return replies.size();
	}

	/**
	 * Recurses into Intent extras, such as a chooser's EXTRA_INTENT, and prints arrays with
	 * Arrays.toString because an array's own toString shows only its type and hash.
	 */
	private static String describe(Intent intent) {
		StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getComponent() != null) {
			text.append(' ').append(intent.getComponent().getShortClassName());
		}
		if (intent.getData() != null) {
			text.append(' ').append(intent.getData());
		}
		if (intent.getType() != null) {
			text.append(" type ").append(intent.getType());
		}
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				text.append(' ').append(key).append('=').append(value instanceof Intent ? "{" + describe((Intent)value) + "}"
						: value instanceof Object[] ? Arrays.toString((Object[])value) : value);
			}
		}
		return text.toString();
	}
}
