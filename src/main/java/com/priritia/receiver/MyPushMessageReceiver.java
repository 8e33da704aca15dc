/*
 * Listens for push-message broadcasts, reads the "alert" text from the JSON payload, shows it as a
 * long toast and posts it as a notification that opens MessageActivity when tapped. Notification
 * ids come from a per-instance counter.
 */
package com.priritia.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.bmob.push.PushConstants;

import com.priritia.R;
import com.priritia.ui.MessageActivity;

import org.json.JSONException;
import org.json.JSONObject;

	// 用于接收Bmob推送消息
	public class MyPushMessageReceiver extends BroadcastReceiver {  
		/**
		 * Id for the next notification. It is incremented after each post, so successive messages
		 * handled by the same instance get ids 0, 1, 2… and stack rather than replace each other.
		 */
		private int messageCount=0;
		private NotificationManager mNotificationManager;
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {  
			// Any broadcast whose action is not the push message action is ignored.
			if(intent.getAction().equals(PushConstants.ACTION_MESSAGE)){
				String infoStr = intent.getStringExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING);
				JSONObject infoJson;
				// Stays empty when the payload is not valid JSON or has no "alert" key, because
				// get throws JSONException in both cases. The toast and notification are still
				// shown, with empty text.
				String finalInfo = "";
				try {
					infoJson = new JSONObject(infoStr);
					if(infoJson!=null){
					finalInfo = (String) infoJson.get("alert");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			    Toast.makeText(context,finalInfo,Toast.LENGTH_LONG).show();
			    sendNotification(context, finalInfo);
			}
		}  
		
		@SuppressWarnings("deprecation")
		private void sendNotification(Context context, String message) { 
			//获取通知管理服务
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        
		    Notification.Builder builder = new Notification.Builder(context);
	        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
	        // PendingIntent, which is updated in place.
	        PendingIntent contentIntent = PendingIntent.getActivity(
	                context, 0, new Intent(context, MessageActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);                
		   		
		    builder.setContentIntent(contentIntent)
		    			  .setSmallIcon(R.drawable.ic_launcher)
		    			  .setWhen(System.currentTimeMillis())
		    			  .setAutoCancel(true)
		    			  .setContentTitle("儒灵童")
		    			  .setDefaults(Notification.DEFAULT_ALL)
		    			  .setContentText(message);
		    // getNotification is the deprecated form of build, which is why the method suppresses
		    // deprecation warnings.
		    Notification notification = builder.getNotification();
			//发送通知   
		    notificationManager.notify(messageCount, notification);
		    messageCount++;
		}
	}
