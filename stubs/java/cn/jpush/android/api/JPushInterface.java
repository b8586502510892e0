/*
 * Stand-in for the JPush Android SDK (not served by any registry): only the members this app calls.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	static boolean debugMode;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
	}
}
