/*
 * Stand-in for the JPush Android SDK (not served by any registry): only the members this app calls.
 * No push server is reached: init takes the app key from the manifest's JPUSH_APPKEY meta-data, and
 * the alias, tags and silence time are kept on the device in the preferences named PREFS.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

public class JPushInterface {
	static final String TAG = "JPushInterface";
	public static final String PREFS = "cn.jpush.android";
	static boolean debugMode;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		String appKey = null;
		try {
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			appKey = meta == null ? null : meta.getString("JPUSH_APPKEY");
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e(TAG, "init", ex);
		}
		if (appKey == null) {
			Log.e(TAG, "init: no JPUSH_APPKEY meta-data in the manifest");
			return;
		}
		prefs(context).edit().putString("appKey", appKey).commit();
		if (debugMode) {
			Log.d(TAG, "init: appKey=" + appKey);
		}
	}

	/** A null alias or tags leaves the kept one unchanged. */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags,
			TagAliasCallback callback) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (alias != null) {
			editor.putString("alias", alias);
		}
		if (tags != null) {
			editor.putStringSet("tags", tags);
		}
		editor.commit();
		if (callback != null) {
			callback.gotResult(0, alias, tags);
		}
	}

	/** Kept as "HH:mm-HH:mm", in the device's local time. */
	public static void setSilenceTime(Context context, int startHour, int startMinute, int endHour,
			int endMinute) {
		prefs(context).edit().putString("silenceTime", String.format("%02d:%02d-%02d:%02d",
				startHour, startMinute, endHour, endMinute)).commit();
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
