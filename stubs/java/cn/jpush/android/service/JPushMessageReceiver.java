/*
 * Stand-in for the JPush Android SDK (not served by any registry): turns a notification intent
 * (action NOTIFICATION_RECEIVED or NOTIFICATION_OPENED, extra "msg_data" holding a JSON object with
 * notificationId, notificationTitle, notificationContent, notificationExtra) into
 * onNotifyMessageArrived or onNotifyMessageOpened.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.api.NotificationMessage;

public class JPushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	@Override
	public void onReceive(Context context, Intent intent) {
		String data = intent.getStringExtra("msg_data");
		if (data == null) {
			return;
		}
		NotificationMessage message = new NotificationMessage();
		try {
			JSONObject o = new JSONObject(data);
			message.notificationId = o.optInt("notificationId");
			message.notificationTitle = o.isNull("notificationTitle") ? null : o.getString("notificationTitle");
			message.notificationContent = o.isNull("notificationContent") ? null : o.getString("notificationContent");
			message.notificationExtras = o.isNull("notificationExtra") ? null : o.getString("notificationExtra");
		} catch (JSONException ex) {
			Log.e("JPushMessageReceiver", "msg_data", ex);
			return;
		}
		if (ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			onNotifyMessageArrived(context, message);
		} else if (ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			onNotifyMessageOpened(context, message);
		}
	}

	public void onNotifyMessageArrived(Context context, NotificationMessage message) {
	}

	public void onNotifyMessageOpened(Context context, NotificationMessage message) {
	}
}
