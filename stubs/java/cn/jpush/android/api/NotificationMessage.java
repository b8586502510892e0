/*
 * Stand-in for the JPush Android SDK (not served by any registry): a push notification as the
 * receiver hands it on.
 */
package cn.jpush.android.api;

public class NotificationMessage {
	public int notificationId;
	public String notificationTitle;
	public String notificationContent;
	/** JSON object of the notification's extra values. */
	public String notificationExtras;
}
