/*
 * Robolectric tests that drive the sys plugin through AppHarness.exec, which answers in script
 * text: quoted strings, bare numbers, null or a script Error. The first test covers device and app
 * information, config and session values, the clipboard, the soft keyboard and a WebView setting.
 * The second serves a fake contacts provider and reads the asynchronous answer from the callback
 * log. The third checks the intents and broadcasts sent for SMS, settings screens and shortcuts.
 */
package dortator.adr.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dortator.pda.app.AppHarness;
import dortator.pda.app.QueryProvider;

@RunWith(RobolectricTestRunner.class)
public class SysPluginTest {

	/** The phone's contacts: one contact with two numbers and an e-mail address. */
	public static class Contacts extends QueryProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Queries whose path ends in /data get the detail rows; the mimetype column tells
			// phone rows from e-mail rows, and data2 holds the type. Any other URI gets the single
			// contact row with _id 7.
			if (uri.getPath().endsWith("/data")) {
				MatrixCursor c = new MatrixCursor(new String[] { "data1", "data2", "data3", "data4", "mimetype" });
				c.addRow(new Object[] { "13800000000", "2", null, null, "vnd.android.cursor.item/phone_v2" });
				c.addRow(new Object[] { "010-1234", "1", null, null, "vnd.android.cursor.item/phone_v2" });
				c.addRow(new Object[] { "li@example.com", "1", null, null, "vnd.android.cursor.item/email_v2" });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "sort_key" });
			c.addRow(new Object[] { 7, "Li Lei" });
			return c;
		}
	}

	@Test
	public void answersDeviceAppConfigSessionClipboardAndWebViewSettings() throws Exception {
		AppHarness app = new AppHarness();
		// A number comes back unquoted and a string quoted, which is why the SDK level and the
		// version differ in form.
		assertEquals("35", app.exec("sys", "getSDKVersion"));
		assertEquals("\"1.0\"", app.exec("sys", "getAppVersion"));
		assertEquals("\"dortator.apps.pda\"", app.exec("sys", "getAppName"));

		// setConfig takes the full key with its config. prefix, while getConfig takes the bare
		// name. The value is stored where Config.getConfigPreference reads it. Setting null
		// removes the key, so the later read answers null.
		app.exec("sys", "setConfig", "config.theme", "dark");
		assertEquals("\"dark\"", app.exec("sys", "getConfig", "theme"));
		assertEquals("dark", dortator.adr.app.Config.getConfigPreference(app.activity, "config.theme"));
		app.exec("sys", "setConfig", "config.theme", null);
		assertEquals(null, app.exec("sys", "getConfig", "theme"));

		// A null session value clears the key, so the following read answers null rather than a
		// quoted string.
		app.exec("sys", "setSessionVal", "user", "li");
		assertEquals("\"li\"", app.exec("sys", "getSessionVal", "user"));
		app.exec("sys", "setSessionVal", "user", null);
		assertEquals(null, app.exec("sys", "getSessionVal", "user"));

		// The text goes through the system clipboard and comes back quoted.
		app.exec("sys", "setClipboardText", "copied");
		assertEquals("\"copied\"", app.exec("sys", "getClipboardText"));

		// no view has the focus
		InputMethodManager imm = (InputMethodManager) app.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// With nothing focused, showing and then hiding the keyboard both finish without error.
		// The hide answers null and the input method reports no visible keyboard.
		app.exec("sys", "showSoftInput", true);
		assertEquals(null, app.exec("sys", "showSoftInput", false));
		assertFalse(shadowOf(imm).isSoftInputVisible());

		// A numeric WebView setting is read back as a bare number.
		app.exec("sys", "setWebViewSetting", "textZoom", 150);
		assertEquals("150", app.exec("sys", "getWebViewSetting", "textZoom"));
	}

	@Test
	public void asynQueryContactAnswersThroughTheCallback() throws Exception {
		// Registers Contacts under the contacts authority, so the plugin's queries reach it.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		AppHarness app = new AppHarness();
		app.exec("sys", "asynQueryContact", new org.json.JSONObject());
		// The query answers asynchronously. awaitCallback waits up to 3 seconds for a callback
		// whose text holds both the id prefix and success, and returns that text.
		String cb = AppHarness.awaitCallback(3000, "sys.asynQueryContact#", "success");
		assertTrue(cb, cb.contains("contact_id:7") && cb.contains("sort_key:\\\"Li Lei"));
		// The expected array places each number at the index of its data2 type: type 1 at slot 1,
		// type 2 at slot 2, leaving slot 0 null. The backslashes are there because the contact is
		// escaped inside the callback's string argument.
		assertTrue(cb, cb.contains("phone:[null,\\\"010-1234\\\",\\\"13800000000\\\"]"));
		assertTrue(cb, cb.contains("email:\\\"li@example.com"));
	}

	@Test
	public void startsSmsComposerSettingsAndShortcut() throws Exception {
		AppHarness app = new AppHarness();
		// The composer is reached through ACTION_SENDTO with an smsto: URI, and the text travels
		// in sms_body.
		app.exec("sys", "startSendSMS", "10010", "hi");
		Intent sms = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:10010", sms.getDataString());
		assertEquals("hi", sms.getStringExtra("sms_body"));

		// Setting code 2 maps to the Wi-Fi settings screen.
		app.exec("sys", "openSetting", 2);
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());

		// With no package or icon given, the shortcut is broadcast to the launcher's install
		// action carrying only the name.
		app.exec("sys", "addShortcut", "PDA", null, null);
		Intent shortcut = shadowOf(app.activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("PDA", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		// A bare package record carries no activities, so a shortcut for it fails and exec answers
		// a script Error naming the package.
		PackageInfo service = new PackageInfo();
		service.packageName = "com.example.service";
		shadowOf(app.activity.getPackageManager()).installPackage(service);
		// a package without a launcher activity has nothing for a shortcut to start
		assertEquals("new Error(\"com.example.service\")", app.exec("sys", "addShortcut", "Service", "com.example.service", null));
	}
}
