/*
 * Posts a notification built from the broadcast's extras, unless the top activity of the most
 * recent running task belongs to a package whose name contains ".warstory". The foreground check
 * and the notification are in separate try blocks, so a failure in the check still lets the
 * notification be posted. Tapping the notification opens KakaoCallActivity.
 */
package com.callatra.kakaomodule;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.util.Log;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		//화면이 켜져있는지 다시 한번 확인
		try
		{
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Asking for one task returns at most the most recent one, which is the task in front.
			List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);		
			if (task != null && task.size() > 0) {
				ComponentName topActivity = task.get(0).topActivity;
				String strTopActivityPackage = topActivity.getPackageName();
				Log.i("WARSTORY",strTopActivityPackage );
				//자신의 화면이 켜져 있으면 알람을 띄우지 않는다.
				if (strTopActivityPackage!=null && strTopActivityPackage.toLowerCase().contains(".warstory"))
				{
					// Returning here skips the notification entirely; the package name is
					// lower-cased first, so the match ignores case.
					return;
				}
			}
		}
		catch(Exception e )
		{
			// The method falls through after an error here, so the notification is still posted.
			e.printStackTrace();	
		}

		
		try
		{
			
		// 전달받은 notification 정보 
		int noti_id = intent.getIntExtra("notify_id",0);
		// Missing string extras come back as null; notify_id defaults to 0, and a notification
		// posted with an id already shown replaces it.
		String title = intent.getStringExtra("title");
		String msg = intent.getStringExtra("msg");
		String ticker = intent.getStringExtra("ticker");
		
		// notification 등록을 위한 NotificationManager 생성
		NotificationManager notificationManager 
			= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent startAppIntent = new Intent(context, KakaoCallActivity.class);
		// A receiver has no activity task of its own, so the activity must be started in a new
		// task.
		startAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		PendingIntent pIntent 
			= PendingIntent.getActivity(context, 0, startAppIntent, 0);

		// notification 설정
		Notification notification = new Notification();
		// The icon is looked up by name at runtime; getIdentifier gives 0 when no drawable called
		// app_icon exists.
		notification.icon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
		notification.tickerText = ticker;
		notification.when = System.currentTimeMillis();
		// The pattern alternates off and on times in milliseconds: wait 500, vibrate 100, wait
		// 500, vibrate 100.
		long[] vibrate = {500, 100, 500, 100};
		notification.vibrate = vibrate;
		notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		// recoverBuilder carries over the icon, ticker, time, vibration, sound and flags set
		// above, and the builder adds the title, text and tap intent.
		notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(title).setContentText(msg).setContentIntent(pIntent).build();

		// notification 등록
		notificationManager.notify(noti_id, notification);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
