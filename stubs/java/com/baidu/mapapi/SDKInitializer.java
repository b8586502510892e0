/*
 * Stand-in for the Baidu map SDK (not served by any registry): only the members this app calls.
 * There is no map service to sign in to: it keeps the application context for the searches.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	static Context context;

	public static void initialize(Context context) {
		SDKInitializer.context = context.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
