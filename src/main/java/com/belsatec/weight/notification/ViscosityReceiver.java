/*
 * Runs a daily reminder check, fired by the repeating alarm that start schedules, and does nothing
 * when no user is current. Each run cancels the app's shown notifications, then checks the stored
 * sport and weight rows and the last login date. It may post up to three reminders under fixed
 * ids: 0 for weighing or exercise, 1 for login, 2 for weight lost. One builder is reused, and each
 * build captures the text set just before it.
 */
package com.belsatec.weight.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppStart;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Sport;
import com.belsatec.weight.model.Weight;

/**
 * 5天黏度
 */
public class ViscosityReceiver extends BroadcastReceiver {
	private final String TAG = getClass().getSimpleName();
	private NotificationManager notificationManager;
	private Notification.Builder builder;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppConfig.getCurrentUser() != null) {
			if (notificationManager == null)
				notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (builder == null) {
				Intent app_intent = new Intent(context, AppStart.class);
				app_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				app_intent.putExtra("from_notify", true);
				builder = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(context.getString(R.string.app_name))
						.setContentIntent(PendingIntent.getActivity(context, 0, app_intent, PendingIntent.FLAG_UPDATE_CURRENT));
			}
			// Cancelling first means a reminder from an earlier run disappears once its condition
			// no longer holds.
			notificationManager.cancelAll();
			Date today = Date.valueOf(new Date().getYyyyMMddDate());
			Date logged = AppConfig.getLogged();
			Sport sport = AppData.Db.getSport(0);
			Weight weight_last = AppData.Db.getWeight(0);
			Weight weight_first = AppData.Db.getWeightAsc(0);
			// 1.未称重、未运动提醒(有最后体重或最后锻炼，但时间超过5天)
			if (weight_last != null && sport != null) {
				// A compareDay result of 6 triggers the reminder; 5 does not.
				if (today.compareDay(Date.valueOf(weight_last.getWeightDate())) > 5
						&& today.compareDay(Date.valueOf(sport.getSportDate())) > 5) {
					builder.setContentText(context.getString(R.string.notification_msg1_1));
					notificationManager.notify(0, builder.build());
				}
			} else {
				if (weight_last != null && today.compareDay(Date.valueOf(weight_last.getWeightDate())) > 5) {
					builder.setContentText(context.getString(R.string.notification_msg1_2));
					notificationManager.notify(0, builder.build());
				}
				if (sport != null)
					if (today.compareDay(Date.valueOf(sport.getSportDate())) > 5) {
						builder.setContentText(context.getString(R.string.notification_msg1_3));
						notificationManager.notify(0, builder.build());
					}
			}
			// 2.登录提醒
			if (today.compareDay(logged) > 5) {
				builder.setContentText(context.getString(R.string.notification_msg2_1));
				notificationManager.notify(1, builder.build());
			}
			// 3.减重提醒
			if (weight_last != null && weight_first != null) {
				// Tiers are tested from the top down, so a gap of 6.5 picks msg3_3. A gap under 2,
				// including a gain, posts nothing.
				float gap = weight_first.getWeight() - weight_last.getWeight();
				if (gap >= 8.0f) {
					builder.setContentText(context.getString(R.string.notification_msg3_4));
					notificationManager.notify(2, builder.build());
				} else if (gap >= 6.0f) {
					builder.setContentText(context.getString(R.string.notification_msg3_3));
					notificationManager.notify(2, builder.build());
				} else if (gap >= 4.0f) {
					builder.setContentText(context.getString(R.string.notification_msg3_2));
					notificationManager.notify(2, builder.build());
				} else if (gap >= 2.0f) {
					builder.setContentText(context.getString(R.string.notification_msg3_1));
					notificationManager.notify(2, builder.build());
				}
			}
		}
	}

	/**
	 * 启动推送
	 *
	 * @param context
	 */
	public static void start(Context context) {
		// The trigger is today's date with its hour set to 20. If that moment has passed,
		// AlarmManager fires at once and then repeats every INTERVAL_DAY.
		Date date = Date.valueOf(new Date().getYyyyMMddDate());
		date.setHour(20);
		Intent intent = new Intent(context, ViscosityReceiver.class);
		// Request code 0 and flags 0 return the same PendingIntent on every call, so a second
		// start replaces the alarm instead of adding one.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, date.getTimestamp(), AlarmManager.INTERVAL_DAY, pi);
	}
}
