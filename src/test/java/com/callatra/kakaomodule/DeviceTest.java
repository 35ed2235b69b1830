/*
 * Checks the module's device services: lifecycle hooks, alarms and the notifications they post,
 * GCM registration, device info, the rooting check, mail and market intents, and the Flurry calls.
 * Each test starts from Host.launch and calls KakaoStaticCaller the way the game would. It then
 * settles the threads and reads the result back from Robolectric's shadows of the alarm and
 * notification managers, from the started intents, from the SQLite database or from the logs.
 */
package com.callatra.kakaomodule;

import static com.callatra.kakaomodule.Host.assertReplies;
import static com.callatra.kakaomodule.Host.launch;
import static com.callatra.kakaomodule.Host.logs;
import static com.callatra.kakaomodule.Host.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Message;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager)app().getSystemService(Context.ALARM_SERVICE));
	}

	private static NotificationManager notifications() {
		return (NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void lifecycle() throws Exception {
		ActivityController<KakaoCallActivity> controller = launch(null);
		// The activity publishes its own handler through KakaoStaticCaller, which is how static
		// calls reach it.
		assertSame(controller.get().kakaoHandler, KakaoStaticCaller.kakaoMessageHandler.get());
		// The activity's window must keep the screen on.
		assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		KakaoStaticCaller.RegisterGCM();
		KakaoStaticCaller.FlurryInit("KEY");
		settle();

		controller.pause().stop();
		// Resume and pause each report a Log reply; assertReplies allows other replies between
		// them.
		assertReplies("Log(onResume)", "Log(onPause)");
		controller.start();
		// Stop ends the Flurry session and start opens it again with the key given to FlurryInit,
		// so the key must be remembered across the pause.
		assertEquals(Arrays.asList("onStartSession(KEY)", "onEndSession()", "onStartSession(KEY)"), logs(FlurryAgent.TAG));
		controller.destroy();
		// Destroying the activity leaves the GCM registration id empty.
		assertEquals("", GCMRegistrar.getRegistrationId(app()));
	}

	@Test
	public void pushAlarmPostsItsNotificationWhenItFires() throws Exception {
		launch(null);
		// A second PushAlarm with the same id 7 replaces the first, so three calls leave two
		// alarms.
		KakaoStaticCaller.PushAlarm(7, 30, "Old", "Old", "Old");
		KakaoStaticCaller.PushAlarm(7, 60, "Tick", "Title", "Hello");
		// The three-argument form takes only the text, and the asserts below show that ticker and
		// title both become "Warstory".
		KakaoStaticCaller.PushAlarm(8, 120, "Energy is full");
		settle();
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(2, scheduled.size());
		ShadowAlarmManager.ScheduledAlarm first = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, first.type);
		// The delay is in seconds: 60 s gives 60,000 ms, with 5,000 ms allowed for the time taken
		// between scheduling and this check.
		assertEquals(60000, first.triggerAtTime - System.currentTimeMillis(), 5000);
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			alarms().fireAlarm(alarm);
		}
		settle();

		Notification n = shadowOf(notifications()).getNotification(7);
		assertEquals("Tick", n.tickerText);
		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT));
		// The small icon is the app_icon drawable, looked up by name.
		assertEquals(app().getResources().getIdentifier("app_icon", "drawable", app().getPackageName()), n.getSmallIcon().getResId());
		assertArrayEquals(new long[] {500, 100, 500, 100}, n.vibrate);
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// Tapping the notification opens KakaoCallActivity.
		assertEquals(KakaoCallActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		Notification shortForm = shadowOf(notifications()).getNotification(8);
		assertEquals("Warstory", shortForm.tickerText);
		assertEquals("Warstory", shortForm.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("Energy is full", shortForm.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void noNotificationWhileTheGameIsOnTop() throws Exception {
		launch(null);
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app(), KakaoCallActivity.class);
		// Reports KakaoCallActivity as the top activity of the running task, which makes the fired
		// alarm post nothing.
		shadowOf((ActivityManager)app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
		KakaoStaticCaller.PushAlarm(7, 0, "Tick", "Title", "Hello");
		settle();
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		settle();
		assertNull(shadowOf(notifications()).getNotification(7));
	}

	@Test
	public void popAlarmCancelsThatAlarmOnly() throws Exception {
		launch(null);
		KakaoStaticCaller.PushAlarm(8, 60, "first");
		KakaoStaticCaller.PushAlarm(9, 90, "second");
		// PopAlarm cancels by id. The alarm that is left is identified by the notify_id extra of
		// its saved intent, which therefore carries the id.
		KakaoStaticCaller.PopAlarm(8);
		settle();
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(9, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("notify_id", 0));
	}

	@Test
	public void registrationIdIsStoredAndShownByDeviceInfo() throws Exception {
		launch(null);
		// Unregistering while not registered must make no call that logs under the GCMRegistrar
		// tag.
		KakaoStaticCaller.UnregisterGCM();
		settle();
		assertTrue(logs("GCMRegistrar").isEmpty());

		KakaoStaticCaller.RegisterGCM();
		settle();
		String regId = GCMRegistrar.getRegistrationId(app());
		assertTrue(regId.length() > 0);
		// A new registration id is kept in three places that must agree: GCMRegistrar,
		// GCMUtilities.DEVICE_REGID and the gcmdevice table under the key DEVICE_REGID.
		assertEquals(regId, GCMUtilities.DEVICE_REGID);
		SQLiteDatabase db = new WarstorySQLiteHelper(app()).getReadableDatabase();
		Cursor row = db.rawQuery("SELECT value FROM gcmdevice WHERE key = ?", new String[] {"DEVICE_REGID"});
		assertTrue(row.moveToFirst());
		assertEquals(regId, row.getString(0));
		row.close();
		db.close();

		KakaoStaticCaller.DeviceInfo();
		settle();
		// Four replies in this order. DEVICE is built as MANUFACTURER-MODEL(ID,os.version),
		// VERSION is the release, and the phone number comes through as the text "null" here.
		assertReplies("DeviceInfo(REGID|" + regId + ")",
				"DeviceInfo(DEVICE|" + Build.MANUFACTURER + "-" + Build.MODEL + "(" + Build.ID + "," + System.getProperty("os.version") + "))",
				"DeviceInfo(VERSION|" + Build.VERSION.RELEASE + ")", "DeviceInfo(PHONENUMBER|null)");

		KakaoStaticCaller.UnregisterGCM();
		settle();
		assertEquals("", GCMRegistrar.getRegistrationId(app()));
	}

	@Test
	public void isRootingWhenSuStartsOrAKnownPathExists() {
		boolean rooted = false;
		// The expected value is computed the same way on the machine that runs the test, so the
		// test passes whether or not that machine has su on its PATH or one of the listed files.
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			rooted |= new File(dir, "su").canExecute();
		}
		for (String path : new String[] {"/system/bin/su", "/system/xbin/su", "/system/app/superuser.apk", "/data/data/com.noshufou.android.su"}) {
			rooted |= new File(path).exists();
		}
		assertEquals(rooted, KakaoStaticCaller.IsRooting());
	}

	@Test
	public void sendEmailOffersMailApps() throws Exception {
		KakaoCallActivity activity = launch(null).get();
		KakaoStaticCaller.SendEmail("to@example.com", "cc@example.com", "Subject", "Body");
		settle();
		// The mail intent is wrapped in a chooser, and the send intent is found in its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertArrayEquals(new String[] {"to@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] {"cc@example.com"}, email.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void gotoMarketOpensTheStorePage() throws Exception {
		KakaoCallActivity activity = launch(null).get();
		KakaoStaticCaller.GotoMarket("com.callatra.warstory");
		settle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.callatra.warstory", market.getDataString());
	}

	@Test
	public void flurryEventsReachFlurryOnlyWhileTheSessionRuns() throws Exception {
		launch(null);
		// This event comes before FlurryInit and is not logged.
		KakaoStaticCaller.FlurryEventSingle("early", 0);
		KakaoStaticCaller.FlurryInit("KEY");
		settle();
		// Here 1 adds the timed flag, while 2 logs the event without a flag; FlurrySetLogEnabled
		// below maps 1 to true and 2 to false.
		KakaoStaticCaller.FlurryEventSingle("a", 1);
		KakaoStaticCaller.FlurryEventSingle("b", 2);
		KakaoStaticCaller.FlurryEventSingleTimed("c");
		KakaoStaticCaller.FlurryEndTimedEvent("c");
		KakaoStaticCaller.FlurryEvent1("d", 0, "a", "1");
		KakaoStaticCaller.FlurryEvent2("e", 1, "a", "1", "b", "2");
		KakaoStaticCaller.FlurryEvent3("f", 0, "a", "1", "b", "2", "c", "3");
		KakaoStaticCaller.FlurryEvent4("g", 1, "a", "1", "b", "2", "c", "3", "d", "4");
		KakaoStaticCaller.FlurrySetUserID("user");
		KakaoStaticCaller.FlurrySetLogEnabled(1);
		KakaoStaticCaller.FlurrySetLogEnabled(2);
		KakaoStaticCaller.FlurryOnError("id", "message", "tag");
		// A Message built by hand with arg1 MESSAGE_FLURRY_LOGEVENT_MAP, the event name under
		// "event" and the parameter map in obj goes through PushMessage and is logged as
		// logEvent(h,{a=1}).
		Message map = new Message();
		map.arg1 = KakaoCallActivity.MESSAGE_FLURRY_LOGEVENT_MAP;
		map.getData().putString("event", "h");
		map.obj = Collections.singletonMap("a", "1");
		KakaoStaticCaller.PushMessage(map);
		KakaoStaticCaller.FlurryRelease();
		settle();
		// After FlurryRelease the session is over, so this event must not appear in the list
		// below.
		KakaoStaticCaller.FlurryEventSingle("late", 0);

		assertEquals(Arrays.asList("onStartSession(KEY)", "logEvent(a,true)", "logEvent(b)", "logEvent(c,true)", "endTimedEvent(c)",
				"logEvent(d,{a=1})", "logEvent(e,{a=1, b=2},true)", "logEvent(f,{a=1, b=2, c=3})", "logEvent(g,{a=1, b=2, c=3, d=4},true)",
				"setUserId(user)", "setLogEnabled(true)", "setLogEnabled(false)", "onError(id,message,tag)", "logEvent(h,{a=1})", "onEndSession()"), logs(FlurryAgent.TAG));
	}
}
