/*
 * Tests the camcard plugin through the page bridge. isCamCardInstalled and recognize first see no
 * CamCard app, then see the package and its open API provider registered. recognize starts the
 * CamCard activity for a result and answers its callback from the extras that come back.
 * camCardAsynPost posts form data to a local HTTP server. The steps in the first test must run in
 * order, because each recognize call takes the next callback number, #1 to #3.
 */
package dortator.pda.camcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import dortator.pda.app.AppHarness;
import dortator.pda.app.QueryProvider;

/** Job 26: recognize a card through the CamCard app and post through net, from the page bridge. */
@RunWith(RobolectricTestRunner.class)
public class CamCardPluginTest {
	/** The open API version the CamCard app publishes. */
	public static class CamCardApi extends QueryProvider {
		/**
		 * Answers every query, whatever the uri or selection, with a single row whose version
		 * column holds 1.5.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] {"version"});
			c.addRow(new Object[] {1.5f});
			return c;
		}
	}

	@Test
	public void recognizeAnswersTheVcardTheCamCardAppReturns() throws Exception {
		AppHarness app = new AppHarness();
		// exec returns the plugin's synchronous answer as a string, here "false".
		assertEquals("false", app.exec("camcard", "isCamCardInstalled"));
		app.exec("camcard", "recognize");
		// Without the app, recognize answers an error carrying the not-installed message instead
		// of starting anything.
		assertTrue(AppHarness.awaitCallback(1000, "camcard.recognize#1", "error").contains("名片全能王应用未安装"));

		PackageInfo camcard = new PackageInfo();
		camcard.packageName = "com.intsig.BizCardReader";
		// Both the package and the provider authority are registered before the check is expected
		// to say "true".
		shadowOf(app.activity.getPackageManager()).installPackage(camcard);
		Robolectric.setupContentProvider(CamCardApi.class, "com.intsig.provider.asia.openapi");
		assertEquals("true", app.exec("camcard", "isCamCardInstalled"));
		app.exec("camcard", "recognize");
		// Takes the activity recognize started for a result; receiveResult below needs this same
		// intent to route the answer back.
		ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
		assertEquals("com.intsig.camcard.api.OpenApiActivity", started.intent.getComponent().getClassName());
		// The app key is not passed by the page, so it comes from the app's own settings.
		assertEquals("camcard-appkey", started.intent.getStringExtra("app_key"));
		Intent result = new Intent().putExtra("result_vcf", "BEGIN:VCARD\nFN:Zhang San\nEND:VCARD")
				.putExtra("result_trimed_image", "/sdcard/card.jpg");
		// Delivers the result to MainActivity as if CamCard had finished, with the vCard text and
		// the trimmed image path as extras.
		shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, result);
		String cb = AppHarness.awaitCallback(1000, "camcard.recognize#2", "success");
		assertTrue(cb, cb.contains("FN:Zhang San") && cb.contains("/sdcard/card.jpg"));

		// the user backs out of the recognizer, which then returns no data
		app.exec("camcard", "recognize");
		started = shadowOf(app.activity).getNextStartedActivityForResult();
		// A cancelled result with null data must end in an error callback, not a crash or a
		// success.
		shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		AppHarness.awaitCallback(1000, "camcard.recognize#3", "error");
	}

	@Test
	public void camCardAsynPostPostsThroughNetWithTheWebAppKey() throws Exception {
		final StringBuilder got = new StringBuilder();
		// Port 0 lets the system pick a free port, which is read back when building the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// Records the query string, a space, then the whole request body; the \A delimiter
				// makes the scanner read the body as one token.
				got.append(ex.getRequestURI().getQuery()).append(' ')
						.append(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
				byte[] body = "saved".getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			AppHarness app = new AppHarness();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/card";
			// Arguments in order: url, no headers, the form data, no extra, and options;
			// returnType string makes the callback carry the response body, here "saved".
			app.exec("camcard", "camCardAsynPost", url, JSONObject.NULL, new JSONObject("{name:'Zhang San'}"),
					JSONObject.NULL, new JSONObject("{returnType:'string'}"));
			AppHarness.awaitCallback(5000, "camcard.camCardAsynPost#1", "success", "saved");
			// The web app key arrives in the query as pass, and the body begins with the form
			// field; only the prefix is checked, so the encoding of the space in the name does not
			// matter.
			assertTrue(got.toString(), got.toString().startsWith("pass=camcard-webappkey name=Zhang"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
