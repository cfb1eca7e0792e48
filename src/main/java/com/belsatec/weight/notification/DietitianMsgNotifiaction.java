/*
 * Turns a push bundle into one posted notification whose id is the push's numeric content type, so
 * a later push of the same type replaces the earlier one. Unlike WeightNotifiaction, its tap
 * starts an activity instead of broadcasting to JPushReceiver.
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

import com.belsatec.weight.AppStart;
import com.belsatec.weight.R;

public class DietitianMsgNotifiaction {
	
	
	/**
	 * Posts a fixed dietitian-message notification. Tapping it opens AppStart with the push bundle
	 * and JPush's opened action.
	 */
	public static void showNotification(Context context,Bundle bundle){
		
		Intent intent = new Intent(context,AppStart.class);
		intent.setAction(JPushInterface.ACTION_NOTIFICATION_OPENED);
		intent.putExtras(bundle);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every call and
		// overwrites its extras. A tap on any still-visible notification from here therefore
		// delivers the latest bundle.
		PendingIntent pendIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher);
		
		
		// The "-1" default applies only when the content type is absent. A non-numeric value makes
		// Integer.valueOf throw NumberFormatException before anything is posted.
		int type = Integer.valueOf(bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE,"-1"));
		String note = "营养师发来新的消息";

		Notification notification = builder.setContentTitle(context.getString(R.string.app_name)).setContentText(note).setContentIntent(pendIntent).build();
		notification.tickerText = note;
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
