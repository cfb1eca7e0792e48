/*
 * Handles JPush broadcasts in three independent branches chosen by the intent action. A received
 * notification is cleared at once when this app's activity is on top. A custom message is stored
 * as a JpushMessage, announced on the default EventBus and shown through WeightNotifiaction when
 * it has text. An opened notification, including those WeightNotifiaction broadcasts back here, is
 * cancelled by its content-type id and routed by its NType code.
 */
package com.belsatec.weight.notification;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.belsatec.weight.bus.JPushEvent;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.result.Dynamic;
import com.belsatec.weight.model.result.JpushMessage;
import com.belsatec.weight.ui.main.dynamic.DynamicDetailActivity;
import com.belsatec.weight.ui.message.SystemMsgActivity;
import com.belsatec.weight.ui.usercenter.MyMessageActivity;
import com.belsatec.weight.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.List;

public class JPushReceiver extends BroadcastReceiver {
	private final String TAG =getClass().getSimpleName();
	private final int PUSH_MESSAGE =1;
	private final int PUSH_NOTIFICATION =2;
	
    /**
     * Looks only at the top running task and compares its package with this app's. An app activity
     * that is not on top does not count.
     */
    public boolean isForeground(Context context){ 
    	 ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
         List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(1);  
         if (!info.isEmpty()){  
             ComponentName top = info.get(0).topActivity;  
             if (top.getPackageName().equals(context.getPackageName())) {
            	 return true;  
             }
         } 
    	return false;
    }
    
    
	@Override
	public void onReceive(Context context, Intent intent) {
		  String action =intent.getAction();
		  
		  if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
	            Bundle bundle = intent.getExtras();
	            // JPush supplies the id of the notification it just showed. Clearing it while the
	            // app is in front keeps it out of the tray.
	            int nid =bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
	            
	            if(isForeground(context)){
	              	JPushInterface.clearNotificationById(context, nid);
	              	 String extra_str = bundle.getString(JPushInterface.EXTRA_EXTRA);
	            }
	        } 
		  
		  
	        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
	        	
	            Bundle bundle = intent.getExtras();
	            String msg=bundle.getString(JPushInterface.EXTRA_MESSAGE);
	            
	            // Stored with push type PUSH_MESSAGE before the event is posted and before any
	            // notification is shown.
	            savePushMessage(PUSH_MESSAGE,bundle);
	            
	          	// The posted NMessage carries no data, so subscribers learn only that a message
	          	// arrived.
	          	NMessage nMessage =new NMessage();
            	EventBus.getDefault().post(new JPushEvent(nMessage));

	        	if(!StringUtils.isEmpty(msg)){
	              	WeightNotifiaction.showNotification(context,bundle);
	        	}
	        }
	        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
	            Bundle bundle = intent.getExtras();
	            String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
	            String msgType =bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
	            // A missing content type skips this whole branch, so nothing is cancelled or
	            // opened.
	            if (msgType != null) {
	            	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// The id cancelled is the content type, matching the id both notification
					// builders post with; for example, type "4" cancels notification 4.
					notificationManager.cancel(Integer.valueOf(msgType));
	            	// For COMMENT and LIKE, the extra JSON must carry a numeric data field holding
	            	// the topic id, or nothing opens.
	            	NMessage msg =new Gson().fromJson(extra, NMessage.class);
	            	
	            	// Codes are compared as strings: "0" opens SystemMsgActivity, "4" opens
	            	// MyMessageActivity, and "1" or "2" opens a post, while "3" and every other
	            	// code open nothing.
	            	if(msgType.equals(NType.SYSTEM)){
	            		Intent intent_=new Intent(context, SystemMsgActivity.class);
	            		intent_.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            		context.startActivity(intent_);
	            	}else
	            	 if(msgType.equals(NType.USER_MSG)){
	 	            		Intent intent_=new Intent(context, MyMessageActivity.class);
	 	            		intent_.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 	            		context.startActivity(intent_);
	 	            		
	            	 }else if(msgType.equals(NType.FOLLOW)){
	            		 
	            	 }else if(msgType.equals(NType.COMMENT)||msgType.equals(NType.LIKE)) {
            			Dynamic dynamic =new Dynamic();
            			try {
            				// Gson returns null for a null extra, so msg.getData() throws
            				// NullPointerException, which this catch handles like a
            				// NumberFormatException. Data "42" gives topic 42.
            				dynamic.setTopicId(Integer.parseInt(msg.getData()));
            			} catch (RuntimeException e) {
            				// No topic id in the extra: there is no post to open.
            				return;
            			}
	            		Intent intent_=new Intent(context, DynamicDetailActivity.class);
	            		intent_.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            		intent_.putExtra("extra_obj1", dynamic);
            			intent_.putExtra("extra_obj2", true);
	            		context.startActivity(intent_);
            		}
	            }
	        }

	}
	
	
	/**
	 * Copies the extra, content type and message text into a new JpushMessage stamped with the
	 * current time, then saves it. Any of the three is null when the bundle lacks it.
	 */
	private void savePushMessage(int pushType,Bundle bundle){
        String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
        String msgType =bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
        String msg =bundle.getString(JPushInterface.EXTRA_MESSAGE);
		
		JpushMessage message =new JpushMessage();
		message.setPush_type(pushType);
		message.setMsg(msg);
		message.setType(msgType);
		message.setExtra_msg(extra);
		message.setTimestamp(new Date().getTimestamp());
		message.save();
		

	}
	/**
	 * Gson fills data from the "data" key of the extra JSON and ignores any other keys.
	 */
	public static class NMessage implements Serializable{
		private static final long serialVersionUID = 4078610484894121002L;
		private String data;

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}
		
	}
	public static class NType{
		
		public static final String COMMENT="1";
		public static final String LIKE="2";
		public static final String FOLLOW="3";
		public static final String USER_MSG="4";
		public static final String SYSTEM="0";
		public static final String TASK="5";
		public static final String CHALLENGE="6";
		public static final String DIETITIAN="7";
		public static final String ELSE="else";
		
	}
}
