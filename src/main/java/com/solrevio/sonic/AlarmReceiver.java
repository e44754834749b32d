/*
 * Handles two kinds of broadcast. On boot completion it re-registers every stored alarm
 * notification whose time is still ahead. Any other intent carrying "alarm_code" posts a
 * notification that opens SonicActivity, plays the default notification sound and vibrates on a
 * background thread. mNotiList is filled only on the boot path, by collectNotiInfo, and is cleared
 * at the end of onReceive so repeated broadcasts do not accumulate entries.
 */
package com.solrevio.sonic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.solrevio.data.NotiData;
import com.solrevio.util.Utils;

import java.util.ArrayList;

/**
 * receive broadcast message when alarm action is ambushed
 * 
 */
public class AlarmReceiver extends BroadcastReceiver {

	Applications application;
	ArrayList<NotiData> mNotiList = new ArrayList<NotiData>();

	@Override
	public void onReceive(Context context, Intent intent) {
		// The receiver has no activity of its own, so it uses the application singleton for the
		// data manager, resources and system services.
		application = Applications.getInstance();
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			collectNotiInfo();
			
			for (NotiData data : mNotiList) {
				// Time is checked again at registration, since collectNotiInfo already kept only
				// dates strictly after its own reading of the clock.
				if ( System.currentTimeMillis() <=  data.notiDate.getTime()) {
					AlarmActivity.registerAlarm(application.getApplicationContext(), data.notiDate.getTime(), data.notiId);
				}
			}
		}else {
			// get data from intent 
			Bundle b = intent.getExtras();
			// Returning here skips the clear below, which does no harm because only the boot path
			// fills the list.
			if ( b == null ||  !b.containsKey("alarm_code")) return;

			//get NotificationManager
			NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent actintent = new Intent(application, SonicActivity.class);
			actintent.putExtra("alarm", true);

			// Request code 0 with FLAG_UPDATE_CURRENT means every alarm shares one PendingIntent
			// to SonicActivity with the "alarm" extra.
			PendingIntent pIntent = PendingIntent.getActivity(application, 0, actintent, PendingIntent.FLAG_UPDATE_CURRENT);
			//Vibration
			final long[] vibrate = { 100, 100, 200 };

			Notification noti = new  NotificationCompat.Builder(application)
					.setContentTitle(application.getResources().getString(R.string.cm_alarmnotify_title))
					.setContentText(application.getResources().getString(R.string.cm_alarmnotify_text))
					.setTicker(application.getResources().getString(R.string.cm_alarmnotify_tickertext))
					.setSmallIcon(R.drawable.icon)
					.setAutoCancel(true)
					.setWhen(System.currentTimeMillis())
					.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
					.setContentIntent(pIntent)
					.setNumber(10)
					.setVibrate(vibrate)
					.build();

			// The fixed notification id 1 makes each new alarm notification replace the previous
			// one.
			manager.notify(1, noti);
			// create Ringtone
			Uri uriNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			Ringtone rtone =  RingtoneManager.getRingtone(application.getApplicationContext(), uriNotification);

			if (rtone != null) {
				// Ringtone play
				rtone.play();
			}

			final Vibrator m_vibrator = (Vibrator) application.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

			new Thread(new Runnable() {
				@Override
				public void run() {
					// Five rounds, each starting the pattern repeated from index 1, sleeping 200
					// ms, then cancelling: roughly one second of vibration in total.
					for (int i = 0; i < 5; i++) {
						m_vibrator.vibrate(vibrate, 1);
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						m_vibrator.cancel();
					}
				}
			}).start();
			m_vibrator.cancel();
			
		}
        mNotiList.clear();
	
	}
	
	private void collectNotiInfo() {
		// Only rows with a parseable noti_date strictly in the future are kept; the others are
		// skipped.
		Cursor c = Applications.getInstance().getDataManager().queryAllAlarmNoti();
		for (c.moveToFirst(); c.isAfterLast() == false; c.moveToNext()) {
			NotiData data = new NotiData();
			data.notiId = c.getInt(c.getColumnIndex("_id"));
			data.notiDate =  Utils.timestampToDate(c.getString(c.getColumnIndex("noti_date")));
			if ( data.notiDate != null && data.notiDate.getTime() > System.currentTimeMillis() ) {
				mNotiList.add(data);
			}
		}
		c.close();
	}
}
