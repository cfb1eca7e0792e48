/*
 * Schedules and cancels a repeating AlarmManager alarm that starts a given service with a given
 * action. Both methods build the PendingIntent the same way, so stopPollingService finds and
 * cancels the alarm set by startPollingService for the same class and action.
 */
package com.dornenex.bluetoothauotpair;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 轮询工具：用 AlarmManager 每隔一段时间启动一次服务。
 */
public class PollingUtils {

	/**
	 * 开启轮询服务，立即启动一次，之后每 seconds 秒启动一次。
	 */
	public static void startPollingService(Context context, int seconds, Class<?> cls, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME counts from boot and does not wake the device, so a trigger due during
		// sleep fires at the next wake; the first trigger is now, and the period is seconds * 1000
		// ms, e.g. 30 gives 30000.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
				seconds * 1000, getPendingIntent(context, cls, action));
	}

	/**
	 * 停止轮询服务（取消同一个 PendingIntent）。
	 */
	public static void stopPollingService(Context context, Class<?> cls, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(getPendingIntent(context, cls, action));
	}

	private static PendingIntent getPendingIntent(Context context, Class<?> cls, String action) {
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		// Intents equal in class and action give the same PendingIntent, so calling start again
		// replaces the earlier alarm instead of adding another.
		return PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
