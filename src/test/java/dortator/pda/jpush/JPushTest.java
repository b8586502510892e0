/*
 * Follows JPush from the app's start to an opened notification in one test. Starting the harness
 * initialises JPush, whose app key, alias, tags and silence time the test reads back from the
 * cn.jpush.android preferences after the page's jpush calls. Notification broadcasts then go to
 * the push receiver: a received one with a badge count makes the app broadcast BADGE_COUNT_UPDATE,
 * and an opened one starts an activity that the test hands to MainActivity, whose WebView then
 * loads the URL.
 */
package dortator.pda.jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dortator.adr.app.Config;
import dortator.pda.app.AppHarness;
import dortator.pda.app.RecordingWebView;

/**
 * JPush from the app's start: init with the manifest's app key, the page's jpush calls, and the
 * notifications the push receiver is handed: arrived (launcher badge) and opened (OpenURL in the app).
 */
@RunWith(RobolectricTestRunner.class)
public class JPushTest {
	/**
	 * The notification extras are put in as a JSON string inside the msg_data JSON; category and
	 * package both name the app, so the broadcast goes only to its receiver.
	 */
	static Intent notification(String action, String extras) throws Exception {
		JSONObject data = new JSONObject().put("notificationId", 7).put("notificationTitle", "Hi")
				.put("notificationContent", "news").put("notificationExtra", extras);
		return new Intent(action).addCategory("dortator.apps.pda").setPackage("dortator.apps.pda")
				.putExtra("msg_data", data.toString());
	}

	@Test
	public void jpushFromStartToOpenedNotification() throws Exception {
		Application ctx = RuntimeEnvironment.getApplication();
		// Cleared before the harness starts, so settings written by earlier tests do not carry
		// over.
		Config.clear();
		AppHarness app = new AppHarness();
		SharedPreferences kept = ctx.getSharedPreferences("cn.jpush.android", 0);
		// The app key kept by JPush's init comes from the manifest, not from the page.
		assertEquals("pda-jpush-appkey", kept.getString("appKey", null));

		// the page's array arrives as Object[]
		assertTrue(app.api.getAPI().contains("setAliasAndTags:function(){return Xjs.NativeAPI.exec(\"jpush\""));
		// setAliasAndTags answers nothing synchronously, so exec returns null.
		assertNull(app.exec("jpush", "setAliasAndTags", "u1", new JSONArray(Arrays.asList("a", "b"))));
		assertEquals("u1", kept.getString("alias", null));
		// Tags are kept as a set, so their order does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), kept.getStringSet("tags", null));
		assertNull(app.exec("jpush", "setSilenceTime", 22, 0, 7, 30));
		// The four numbers are start hour, start minute, end hour and end minute, kept zero-padded
		// as 22:00-07:30.
		assertEquals("22:00-07:30", kept.getString("silenceTime", null));

		// a launcher that shows badges
		ComponentName launcher = new ComponentName("test.launcher", "test.launcher.BadgeReceiver");
		// A receiver for BADGE_COUNT_UPDATE is registered before the notification arrives, so a
		// badge-capable launcher is present.
		shadowOf(ctx.getPackageManager()).addReceiverIfNotPresent(launcher);
		shadowOf(ctx.getPackageManager()).addIntentFilterForReceiver(launcher,
				new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
		ctx.sendBroadcast(notification("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "{\"ShortcutBadgerCount\":5}"));
		// Runs the main looper so the push receiver handles the broadcast before the sent
		// broadcasts are read.
		AppHarness.idle();
		// Keeps the badge_count of the last BADGE_COUNT_UPDATE sent, or -1 if none was sent, so 5
		// proves the ShortcutBadgerCount extra was passed on.
		int badge = -1;
		for (Intent sent : shadowOf(ctx).getBroadcastIntents()) {
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
				badge = sent.getIntExtra("badge_count", -1);
			}
		}
		assertEquals(5, badge);

		ctx.sendBroadcast(notification("cn.jpush.android.intent.NOTIFICATION_OPENED", "{\"OpenURL\":\"http://127.0.0.1/news.html\"}"));
		AppHarness.idle();
		Intent open = shadowOf(ctx).getNextStartedActivity();
		// The started activity intent is delivered to the running MainActivity as a new intent,
		// which must load the OpenURL in its WebView.
		app.controller.newIntent(open);
		assertEquals("http://127.0.0.1/news.html", RecordingWebView.loaded.get(RecordingWebView.loaded.size() - 1));
	}
}
