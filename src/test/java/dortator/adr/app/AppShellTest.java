/*
 * Robolectric tests of the app shell around the web view. They cover the JavaScript bridge's
 * answers, the back key, and how the web view client handles tel, sms, geo and download links.
 * They also cover load errors, local files and video stills served to the page, download
 * completion, and URLs carried by start intents. Each test builds a fresh AppHarness, acts on its
 * activity or web view, and checks the intents started, the pages loaded or the answers given.
 */
package dortator.adr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import dortator.commons.io.IOStreamUtils;
import dortator.pda.app.AppHarness;
import dortator.pda.app.RecordingWebView;
import dortator.pda.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

	/**
	 * The latest URL the recording web view was asked to load, such as a javascript: call. With
	 * nothing loaded, get(-1) throws.
	 */
	static String lastLoaded() {
		return RecordingWebView.loaded.get(RecordingWebView.loaded.size() - 1);
	}

	@Test
	public void bridgeAnswersJsonAndErrors() throws Exception {
		AppHarness app = new AppHarness();
		// Answers come back as JavaScript source: a quoted JSON string, or a new Error(...)
		// expression for an unknown action.
		assertEquals("\"Android\"", app.exec("sys", "getPlatform"));
		assertTrue(app.exec("sys", "noSuchAction").startsWith("new Error(\"No action"));
		// api.exec takes its arguments as JSON text. An unknown service is reported in the answer,
		// not thrown.
		assertTrue(app.api.exec("nosuch", "x", "[]").contains("No service nosuch"));
		// file pages reach no other origin; secure pages run no plain http script
		WebSettings settings = app.webView.getSettings();
		assertFalse(settings.getAllowUniversalAccessFromFileURLs());
		assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
	}

	@Test
	public void backOnEmptyHistoryAsksToExit() {
		AppHarness app = new AppHarness();
		// With no history to go back through, back asks before exiting instead of leaving at once.
		app.activity.onBackPressed();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出PDA吗？", shadowOf(dlg).getMessage().toString());
		// The positive button confirms, and the activity is finishing once pending work has run.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void linksStartTheirActivitiesAndLoadErrorShowsErrorPage() throws Exception {
		AppHarness app = new AppHarness();
		AppWebViewClient client = app.webView.viewClient;
		// true means the client handled the link itself, here by starting a dial activity, instead
		// of loading it.
		assertTrue(client.shouldOverrideUrlLoading(app.webView, "tel:10086"));
		Intent dial = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());

		// sms: links become smsto: with the body moved to the sms_body extra. For example,
		// sms:10010?body=hello gives smsto:10010 with the body hello.
		assertTrue(client.shouldOverrideUrlLoading(app.webView, "sms:10010?body=hello"));
		Intent sms = shadowOf(app.activity).getNextStartedActivity();
		assertEquals("smsto:10010", sms.getDataString());
		assertEquals("hello", sms.getStringExtra("sms_body"));

		assertTrue(client.shouldOverrideUrlLoading(app.webView, "geo:30,120"));
		assertEquals("geo:30,120", shadowOf(app.activity).getNextStartedActivity().getDataString());

		// Error code -2 for the failing URL switches to the bundled error page, which carries the
		// code as the request parameter errorCode.
		client.onReceivedError(app.webView, -2, "unreachable", "http://127.0.0.1:9/x.html");
		AppHarness.idle();
		assertEquals("file:///android_asset/www/error.html", app.webView.getUrl());
		assertEquals("-2", app.webView.getReqParameter("errorCode"));
		// a touch move handed to the page keeps the page's parameters
		app.exec("sys", "disableTouchMove", 2);
		app.webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 20, 0));
		assertEquals("javascript:_onNativeTouchMove(10,20);", lastLoaded());
		assertEquals("-2", app.webView.getReqParameter("errorCode"));
	}

	@Test
	public void servesLocalFilesToThePage() throws Exception {
		AppHarness app = new AppHarness();
		// The WebView asks for the path percent-encoded.
		File f = new File(app.activity.getFilesDir(), "盘点 a.txt");
		FileOutputStream os = new FileOutputStream(f);
		os.write("local".getBytes("UTF-8"));
		os.close();
		WebResourceResponse r = app.webView.viewClient.shouldInterceptRequest(app.webView,
				"http://file.localhost" + Uri.encode(f.getAbsolutePath(), "/"));
		assertEquals("text/plain", r.getMimeType());
		assertEquals("local", new String(IOStreamUtils.toByteArray(r.getData()), "UTF-8"));
		// Other hosts are not intercepted: null leaves the WebView to load them itself.
		assertEquals(null, app.webView.viewClient.shouldInterceptRequest(app.webView, "http://example.org/a.txt"));

		String video = f.getAbsolutePath().replace("a.txt", "v.mp4");
		// The contentloader=video-thumbnail query asks for a still of the video instead of its
		// bytes.
		String thumbUrl = "http://file.localhost" + Uri.encode(video, "/") + "?contentloader=video-thumbnail";
		// While the file does not exist, no still is served.
		assertEquals(null, app.webView.viewClient.shouldInterceptRequest(app.webView, thumbUrl));
		new FileOutputStream(video).close();
		// The shadow reports a 5000 ms, 320x240 video. Its only frame sits at 2,500,000 µs, half
		// the length.
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addFrame(video, 2500000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		r = app.webView.viewClient.shouldInterceptRequest(app.webView, thumbUrl);
		// The still comes back as image bytes labelled image/jpg.
		assertEquals("image/jpg", r.getMimeType());
		assertTrue(IOStreamUtils.toByteArray(r.getData()).length > 0);
	}

	@Test
	public void downloadLinkEnqueuesAndCompletionReachesThePage() throws Exception {
		AppHarness app = new AppHarness();
		// The download: prefix is stripped, and the rest of the URL is queued with DownloadManager
		// instead of being loaded.
		assertTrue(app.webView.viewClient.shouldOverrideUrlLoading(app.webView, "download:http://127.0.0.1:1/files/report.pdf"));
		DownloadManager dm = (DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor c = dm.query(new DownloadManager.Query());
		assertTrue(c.moveToFirst());
		// The id of the queued download, used to match the completion broadcast.
		long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		assertEquals("http://127.0.0.1:1/files/report.pdf", shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());

		// The completion broadcast for that id must reach the page within 2000 ms as a sys.notify
		// onDownloadComplete call, with the id as a string.
		app.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		AppHarness.awaitCallback(2000, "\"sys.notify\",\"onDownloadComplete\",\"" + id + "\"");
	}

	@Test
	public void notificationIntentOpensItsUrl() {
		// StartMode 1 with a URL makes that URL the first page loaded.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("StartMode", 1).putExtra("URL", "http://127.0.0.1/msg/1.html");
		AppHarness app = new AppHarness(intent);
		assertEquals("http://127.0.0.1/msg/1.html", app.webView.getUrl());

		// A new intent with StartMode 1 loads its URL in the running activity.
		app.controller.newIntent(new Intent().putExtra("StartMode", 1).putExtra("URL", "http://127.0.0.1/msg/2.html"));
		AppHarness.idle();
		assertEquals("http://127.0.0.1/msg/2.html", app.webView.getUrl());
		// Without StartMode the URL is ignored and the page stays on msg/2.
		app.controller.newIntent(new Intent().putExtra("URL", "http://127.0.0.1/msg/3.html"));
		AppHarness.idle();
		assertEquals("http://127.0.0.1/msg/2.html", app.webView.getUrl());
	}
}
