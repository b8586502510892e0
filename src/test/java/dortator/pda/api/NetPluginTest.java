/*
 * Drives the page's net plugin through AppHarness against a LocalServer that each test starts and
 * stops in finally. It covers form and GET posts, a multipart upload saved to a file, JSON answers
 * with and without headers, a 404 and deflate-encoded replies. The server's /echo path returns the
 * request body, so many checks read what the plugin sent straight from its answer. The requests
 * list records arrival order, which lets a later check pick one request by index. The tests also
 * switch the shadow ConnectivityManager's network and broadcast a change to check the network type
 * and the page notification.
 */
package dortator.pda.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dortator.adr.util.FileHelper;
import dortator.pda.app.AppHarness;

/** Job 11: the page's net plugin against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class NetPluginTest {
	@Test
	public void postsFormsAndFilesAndReportsTheNetwork() throws Exception {
		LocalServer server = new LocalServer();
		try {
			server.files.put("/json", "{\"ok\":true,\"n\":2}".getBytes("UTF-8"));
			AppHarness app = new AppHarness();
			JSONObject string = new JSONObject().put("returnType", "string");
			// Form fields are URL-encoded, so "x y" becomes "x+y" in the echoed body.
			String form = app.exec("net", "post", server.url("/echo"), null,
					new JSONObject().put("a", "1").put("b", "x y"), null, string);
			assertTrue(form, form.contains("a=1") && form.contains("b=x+y"));
			assertTrue(app.exec("net", "post", server.url("/json"), null, null, null,
					new JSONObject().put("returnType", "json")).contains("ok:true"));
			app.exec("net", "post", server.url("/echo"), null, new JSONObject().put("q", "v"), null,
					new JSONObject().put("method", "GET"));
			// This is the third request made to the server. With method GET the form moves into
			// the query string, which the recorded URI keeps.
			assertTrue(server.requests.get(2).startsWith("GET /echo?q=v"));

			// multipart upload with progress, the answer saved to a file
			File doc = new File(app.activity.getFilesDir(), "doc.txt");
			FileHelper.writeFile(doc, "file body", "UTF-8");
			app.exec("net", "asynPost", server.url("/echo"), null, new JSONObject().put("name", "doc"),
					new JSONObject().put("upload", "file://" + doc.getPath()), new JSONObject().put("returnType", "file"));
			String id = app.lastCallbackId("net", "asynPost");
			// progSize:9 matches the 9 bytes of "file body".
			AppHarness.awaitCallback(5000, id, "\"progress\"", "progSize:9");
			String done = AppHarness.awaitCallback(5000, id, "\"success\"");
			// The saved file's path is taken from between the first and last escaped quote in the
			// callback text.
			String saved = done.substring(done.indexOf("\\\"") + 2, done.lastIndexOf("\\\""));
			String body = new String(LocalServer.readAll(new FileInputStream(saved)), "UTF-8");
			// Because /echo returns the multipart body, the part header and the file content
			// appear in the saved answer.
			assertTrue(body, body.contains("name=\"upload\"; filename=\"doc.txt\"") && body.contains("file body"));

			// returnHeader: the async answer carries the headers and the data, as the sync one does
			app.exec("net", "asynPost", server.url("/json"), null, null, null,
					new JSONObject().put("returnType", "json").put("returnHeader", true));
			String headed = AppHarness.awaitCallback(5000, app.lastCallbackId("net", "asynPost"), "\"success\"");
			assertTrue(headed, headed.contains("ResponseCode:200") && headed.contains("data:{ok:true"));

			String notFound = app.exec("net", "post", server.url("/missing"), null, null);
			// A 404 comes back as a new Error(...) expression that names the URL.
			assertTrue(notFound, notFound.startsWith("new Error(") && notFound.contains("/missing"));

			// The shadow's default active network gives 2; with no active network, the answer is
			// 0.
			assertEquals("2", app.exec("net", "getActiveNetworkType"));
			ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(null);
			assertEquals("0", app.exec("net", "getActiveNetworkType"));
			app.exec("net", "listenNetConnect");
			app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
					.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
			// The listener set up by listenNetConnect forwards the broadcast to the page as a
			// sys.notify call with "0".
			AppHarness.awaitCallback(2000, "\"sys.notify\",\"onNetConnectChanged\",\"0\"");
		} finally {
			server.stop();
		}
	}

	@Test
	public void readsDeflatedRepliesAndQuotesOddKeys() throws Exception {
		LocalServer server = new LocalServer();
		try {
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			// DeflaterOutputStream writes the zlib-wrapped form that HTTP's "deflate" encoding
			// names.
			DeflaterOutputStream os = new DeflaterOutputStream(deflated);
			os.write("deflated body".getBytes("UTF-8"));
			os.close();
			server.files.put("/deflated", deflated.toByteArray());
			server.encodings.put("/deflated", "deflate");
			// The keys decode to 6" pipe and C:\tmp, one holding a quote and one a backslash, so
			// both need escaping on the way back.
			server.files.put("/keys", "{\"6\\\" pipe\":1,\"C:\\\\tmp\":2}".getBytes("UTF-8"));
			AppHarness app = new AppHarness();
			assertEquals("\"deflated body\"", app.exec("net", "post", server.url("/deflated"), null, null, null,
					new JSONObject().put("returnType", "string")));
			// keys that are not names come back quoted and escaped like string values
			String keys = app.exec("net", "post", server.url("/keys"), null, null, null,
					new JSONObject().put("returnType", "json"));
			// Parsing the answer with org.json proves the keys were quoted and escaped correctly.
			JSONObject decoded = new JSONObject(keys);
			assertEquals(1, decoded.getInt("6\" pipe"));
			assertEquals(2, decoded.getInt("C:\\tmp"));
		} finally {
			server.stop();
		}
	}
}
