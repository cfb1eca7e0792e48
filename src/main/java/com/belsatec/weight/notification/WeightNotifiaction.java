/*
 * Posts a push message as a notification whose text is the message and whose id is the numeric
 * content type. A tap sends an explicit broadcast with JPush's opened action back to
 * JPushReceiver, which cancels and routes by that type. Without a content type the id falls back
 * to -1, and the opened branch finds no type and does nothing.
 */
package com.belsatec.weight.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.belsatec.weight.R;

public class WeightNotifiaction {

	public static void showNotification(Context context, Bundle bundle) {

		Intent intent = new Intent(context, JPushReceiver.class);
		intent.setAction(JPushInterface.ACTION_NOTIFICATION_OPENED);
		intent.putExtras(bundle);

		int type = Integer.valueOf(bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE,"-1"));
		// The request code is the notification id, so each visible notification keeps its own
		// bundle; FLAG_UPDATE_CURRENT gives a replaced notification the newer one.
		PendingIntent pendIntent = PendingIntent.getBroadcast(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher);
		
		String note = bundle.getString(JPushInterface.EXTRA_MESSAGE);

		Notification notification = builder.setContentTitle(context.getString(R.string.app_name)).setContentText(note).setContentIntent(pendIntent).build();
		notification.tickerText = note;
		// Assigning flags and defaults replaces what build() set; the ORs that follow add lights,
		// vibration and sound.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 5000; // 闪光时间，毫秒
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		manager.notify(type, notification);

	}

}
