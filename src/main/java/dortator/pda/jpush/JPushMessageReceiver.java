/*
 * Handles JPush notification events. On arrival it reads "ShortcutBadgerCount" from the
 * notification's JSON extras and sets the launcher badge. On open it builds a URL from the
 * "OpenURL" extra and launches the app's launch activity with it. Badges branch on isMIUI: MIUI
 * devices get a posted notification whose extraNotification carries the count, and other devices
 * go through ShortcutBadger. Platform and MIUI APIs are reached by reflection, and errors in both
 * handlers are caught and printed.
 */
package dortator.pda.jpush;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import cn.jpush.android.api.NotificationMessage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

import dortator.adr.app.Config;
import dortator.adr.logger.Logger;
import dortator.commons.util.JSON;
import dortator.commons.util.StrUtils;

public class JPushMessageReceiver  extends cn.jpush.android.service.JPushMessageReceiver {

	private static final String TAG = "JPushMessageReceiver";

	NotificationManager mManager;


    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        Logger.d(TAG, "[onNotifyMessageArrived] " + notificationMessage);
		try {
        	String noti_extras_str = notificationMessage.notificationExtras;
			if (noti_extras_str != null) {
				Map noti_extras = (Map)JSON.decode(noti_extras_str);
				// Only a count of 0 or more sets a badge, so a negative result, including the -1
				// fallback, does nothing.
				int ShortcutBadgerCount = StrUtils.obj2int(noti_extras.get("ShortcutBadgerCount"), -1);
				if (ShortcutBadgerCount >= 0) {
					showShortcutBadger(context, notificationMessage, ShortcutBadgerCount);
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
    }
    
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        Logger.d(TAG, "[onNotifyMessageOpened] " + notificationMessage);
        String msg = "[JPushMessageReceiver]"+ "用户点击打开了通知" +" - " + notificationMessage;
        Logger.d(TAG, msg);
        String noti_extras_str = notificationMessage.notificationExtras;
        if (noti_extras_str != null) {
	        try {
				// Config is initialised before the macro expansion and the ServerURL lookup below,
				// since both read from it.
				Config.init(context);

				Map noti_extras = (Map)JSON.decode(noti_extras_str);
				String notificationTitle = notificationMessage.notificationTitle;
				String notificationContent = notificationMessage.notificationContent;

				String OpenURL = (String)noti_extras.get("OpenURL");
				OpenURL = replaceConfigMacro(OpenURL, notificationTitle, notificationContent);
				if (OpenURL != null) {
					String server_url = Config.getConfigValue("content.ServerURL");
					if (server_url == null) {
						// Without a ServerURL a relative OpenURL cannot be resolved. A dialog
						// reports this, and the launch below still proceeds with the URL
						// unchanged.
						if (!OpenURL.startsWith("http://") && !OpenURL.startsWith("https://")) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(context);
							dialog.setTitle("错误").setMessage("消息推送的打开页面OpenURL配置的是相对路径,"
									+ "请配置content中的ServerURL参数的值后重新打Android包,"
									+ "否则无法打开指定页面!----张三").setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int which) {
											dialog.cancel();
										}
									}).show();
						}
					} else if(!OpenURL.startsWith("http://") && !OpenURL.startsWith("https://")){
						// The URL is joined with exactly one slash: ServerURL "base/" or "base"
						// plus "a.html" both give "base/a.html".
						if (server_url.endsWith("/")) {
							OpenURL = server_url + OpenURL;
						} else {
							OpenURL = server_url + "/" + OpenURL;
						}
					}
					Logger.i(TAG, "open " + OpenURL);
					Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
					intent.putExtra("URL", OpenURL);
					intent.putExtra("StartMode", 1);
					// NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP
					// clears any activities above an existing instance of it.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
	        } catch (Throwable ex) {
	        	ex.printStackTrace();
	        }
        }
    }
    
    /**
     * Expands each "${Config.key}" to that Config value (empty when null), skipping the
     * 9-character prefix to read the key up to the next '}'. It stops when none is left or one
     * lacks a closing brace. It then replaces only the first "${title}" and the first "${message}"
     * with the UTF-8 URL-encoded title and content. For example, "${Config.host}/v?t=${title}"
     * with host "h" and title "a b" gives "h/v?t=a+b". A null url is returned as null, and if
     * encoding throws, that placeholder stays.
     */
    private static String replaceConfigMacro(String url, String title, String message) {
        if (url != null) {
            String s = url;
            while (true) {
                int p1 = s.indexOf("${Config.");
                if (p1 < 0) {
                    break;
                } else {
                    int p2 = s.indexOf("}", p1 + 9);
                    if (p2 < 0) {
                        break;
                    } else {
                        String value = Config.getConfigValue(s.substring(p1 + 9, p2));
                        s = s.substring(0, p1) + (value == null ? "" : value) + s.substring(p2 + 1);
                    }
                }
            }
            url = s;
            int p = url.indexOf("${title}");
            if (p >= 0) {
                try {
                    url = url.substring(0, p) + URLEncoder.encode(title, "UTF-8") + url.substring(p + 8);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            p = url.indexOf("${message}");
            if (p >= 0) {
                try {
                    url = url.substring(0, p) + URLEncoder.encode(message, "UTF-8") + url.substring(p + 10);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
        return url;
    }

	/**
	 * Posts a notification with the JPush id, title and content, whose MIUI extraNotification
	 * carries the badge count. It replaces an earlier notification this app posted under that id.
	 * If any reflective step throws, the exception reaches onNotifyMessageArrived and nothing is
	 * posted.
	 */
	private void applyNotification(Context context,NotificationMessage notificationMessage,int badge) throws Exception {
		if (mManager == null) {
			mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		String notificationTitle = notificationMessage.notificationTitle;
		String notificationContent = notificationMessage.notificationContent;
		String channelId = "Badge";      //渠道ID,随意命名不重复即可

		int notificationId = notificationMessage.notificationId;
		//android 8.0才需要添加
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On API 26 and up, notifications need a channel, so NotificationChannel and
			// setChannelId are reached by reflection; the channel "Badge" has badges enabled.
			Class<?> NotificationChannelClass = Class.forName("android.app.NotificationChannel");
			Constructor<?>  NotificationChannelConstructor = NotificationChannelClass.getConstructor(String.class, CharSequence.class, int.class);
			//初始化Channel
			Object mChannel = NotificationChannelConstructor.newInstance(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
			//显示角标
			Method setShowBadge = mChannel.getClass().getDeclaredMethod("setShowBadge",boolean.class);
			setShowBadge.invoke(mChannel,true);

			Method createNotificationChannel = mManager.getClass().getDeclaredMethod("createNotificationChannel",mChannel.getClass());
			createNotificationChannel.invoke(mManager,mChannel);
		}

		//下面与平常创建通知方法一样
		Notification.Builder mBuilder = new Notification.Builder(context);
		mBuilder.setContentTitle(notificationTitle);
		mBuilder.setContentText(notificationContent);

		String packageName = context.getPackageName();
		Resources resources = context.getResources();

		// getIdentifier returns 0 when no drawable is named ic_launcher, and then no small icon is
		// set.
		int app_icon = resources.getIdentifier("ic_launcher", "drawable", packageName);
		if (app_icon > 0) {
			mBuilder.setSmallIcon(app_icon);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Method setChannelId = mBuilder.getClass().getDeclaredMethod("setChannelId",new Class[]{String.class});
			setChannelId.invoke(mBuilder,channelId);
		}

		//点击时跳转到哪里
		Intent intent = new Intent();
		// Tapping sends a broadcast with JPush's opened action, limited to this package. It
		// carries the original message fields as a JSON string in "msg_data".
		intent.setAction("cn.jpush.android.intent.NOTIFICATION_OPENED");
		intent.addCategory(packageName);
		intent.setPackage(packageName);
		JSONObject msg_data = new JSONObject();
		msg_data.put("notificationId", notificationMessage.notificationId);
		msg_data.put("notificationTitle", notificationMessage.notificationTitle);
		msg_data.put("notificationContent", notificationMessage.notificationContent);
		msg_data.put("notificationExtra", notificationMessage.notificationExtras);
		intent.putExtra("msg_data",msg_data.toString());
		// Using the notification id as the request code gives one PendingIntent per id;
		// FLAG_UPDATE_CURRENT refreshes its extras when an id repeats.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(pendingIntent);
		Notification mNotification = mBuilder.build();

		mNotification.flags = Notification.FLAG_AUTO_CANCEL;//点击后自动清除
		// MIUI通过extraNotification设置角标数
		Field field = mNotification.getClass().getDeclaredField("extraNotification");
		Object extraNotification = field.get(mNotification);
		Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount",int.class);
		method.invoke(extraNotification,badge);

		mManager.notify(notificationId,mNotification);
	}

	/**
	 * On MIUI the count travels in a posted notification; elsewhere ShortcutBadger sets it
	 * directly.
	 */
	void showShortcutBadger(Context context,NotificationMessage notificationMessage,int badge) throws Exception {
		if (isMIUI()) {
			applyNotification(context,notificationMessage,badge);

		} else {
			ShortcutBadger.applyCount(context, badge);
		}
	}

	public static boolean isMIUI() {
		String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
		String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
		String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";

		// Any one of the three properties being present counts as MIUI.
		return getBuildProp(KEY_MIUI_VERSION_CODE) != null
				|| getBuildProp(KEY_MIUI_VERSION_NAME) != null
				|| getBuildProp(KEY_MIUI_INTERNAL_STORAGE) != null;
	}

	private static String getBuildProp(String propName) {
		String line = null;
		try{
			Class<?> classType = Build.class;
			// Build's private static getString reads a system property. The Build instance passed
			// to invoke is ignored for a static method, and "unknown" or any reflection failure
			// gives null.
			Method declaredMethod = classType.getDeclaredMethod("getString",String.class);
			declaredMethod.setAccessible(true);
			line = (String)declaredMethod.invoke(new Build(),propName);
			if ("unknown".equalsIgnoreCase(line)) {
				line = null;
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return line;
	}
}
