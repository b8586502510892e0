/*
 * Robolectric tests for the app plugin, each calling it through AppHarness.exec. The first test
 * queues upload and download items against a LocalServer, runs two tasks together, then checks
 * callbacks, server requests, files on disk and listed task status. The second covers
 * installed-package queries and an install flow that answers only once a package-added broadcast
 * reaches the manifest's receiver. The third covers DownloadManager items and the launcher badge
 * broadcast. task, newPackage and resolve build the JSON and package records the tests feed in.
 */
package dortator.pda.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import dortator.adr.util.FileHelper;
import dortator.pda.app.AppHarness;

/** Job 14: the page's app plugin: task queue, APKs, DownloadManager items and the launcher badge. */
@RunWith(RobolectricTestRunner.class)
public class AppPluginTest {
	/**
	 * Builds one queue item: the action name under taskaction and its parameters under taskparams.
	 */
	static JSONObject task(String action, JSONObject params) throws Exception {
		return new JSONObject().put("taskaction", action).put("taskparams", params);
	}

	@Test
	public void uploadAndDownloadTasks() throws Exception {
		// The server serves the bytes put in its files map and records each request line. The
		// finally block stops it even when an assertion fails.
		LocalServer server = new LocalServer();
		try {
			// 3000 zero bytes, so the later length check tells a whole download from a partial
			// one.
			server.files.put("/f.bin", new byte[3000]);
			AppHarness app = new AppHarness();
			File dir = app.activity.getFilesDir();
			FileHelper.writeFile(new File(dir, "up.txt"), "upload me", "UTF-8");
			// The upload item posts up.txt, given as a file: URI, to the echo path. The download
			// item writes into dl/, a directory the test never creates.
			JSONArray items = new JSONArray()
					.put(task("upload", new JSONObject().put("url", server.url("/echo")).put("doc", "file://" + dir + "/up.txt")))
					.put(task("download", new JSONObject().put("url", server.url("/f.bin")).put("file", dir + "/dl/f.bin")));
			// Adding a task answers its id as a quoted string.
			assertEquals("\"t1\"", app.exec("app", "addAppTask", "t1", new JSONObject().put("tasktitle", "sync"), items));
			// wifi only (taskopts bit 1) while the device is on mobile data
			app.exec("app", "addAppTask", "t2", new JSONObject().put("taskopts", 1), new JSONArray()
					.put(task("download", new JSONObject().put("url", server.url("/f.bin")).put("file", dir + "/dl/g.bin"))));

			// Both tasks run in one call; the cast passes the array as a single argument.
			app.exec("app", "performAppTask", (Object) new JSONArray().put("t1").put("t2"));
			// lastCallbackId yields the callback id of that call, and the test waits up to 10
			// seconds for its success answer.
			String id = app.lastCallbackId("app", "performAppTask");
			AppHarness.awaitCallback(10000, id, "\"success\"");
			String all = AppHarness.callbacks().toString();
			// the upload item's answer (the echoed multipart body) comes back with its "performed" event
			assertTrue(all, all.contains("\"performed\"") && all.contains("_RESULT:\\\"-----") && all.contains("upload me"));
			// The first request the server saw must be the multipart POST carrying up.txt's file
			// name.
			assertTrue(server.requests.get(0).startsWith("POST /echo") && server.requests.get(0).contains("filename=\"up.txt\""));
			assertEquals(3000, new File(dir, "dl/f.bin").length());
			// t1 finished with status 1. t2 was held back by its wifi-only option with status 2:
			// its error info and the absent g.bin show it never downloaded.
			assertTrue(app.exec("app", "listAppTask", "t1", -1, -1).contains("status:1"));
			assertTrue(app.exec("app", "listAppTask", "t2", -1, -1).contains("status:2"));
			assertTrue(app.exec("app", "listAppTaski", "t2").contains("errinfo:\"Wifi no connected\""));
			assertFalse(new File(dir, "dl/g.bin").exists());
			// t1 has no taskopts, t2 has
			String listed = app.exec("app", "listAppTask", "%", -1, -1);
			assertTrue(listed, listed.contains("taskopts:1"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void apkInstalledCheckAnswersOnPackageAdded() throws Exception {
		LocalServer server = new LocalServer();
		try {
			server.files.put("/tool.apk", "PK-apk".getBytes("UTF-8"));
			AppHarness app = new AppHarness();
			// The test's own package counts as installed; an unknown name does not.
			assertEquals("true", app.exec("app", "isApkInstalled", app.activity.getPackageName()));
			assertEquals("false", app.exec("app", "isApkInstalled", "com.example.tool"));
			// With null as the third element, the check answers error under the callback id given
			// first.
			app.exec("app", "checkApkInstalled", new JSONArray().put("app.check#1").put("com.example.tool").put(null));
			AppHarness.awaitCallback(2000, "app.check#1", "\"error\"");

			// With an apkUrl the check first asks in a dialog titled by confirmDialogTitle, and
			// confirming starts the download.
			app.exec("app", "checkApkInstalled", new JSONArray().put("app.check#2").put("com.example.tool")
					.put(new JSONObject().put("apkUrl", server.url("/tool.apk")).put("confirmDialogTitle", "Install")));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Intent install = null;
			// The APK arrives in the background. The loop polls every 20 ms for at most 200
			// passes, draining pending work each time, until the install intent has been started.
			for (int i = 0; i < 200 && install == null; i++) {
				Thread.sleep(20);
				AppHarness.idle();
				install = shadowOf(app.activity).getNextStartedActivity();
			}
			// The intent must carry the APK MIME type and point at a file whose bytes are what the
			// server served.
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals("PK-apk", FileHelper.readFileAsText(new File(install.getData().getPath())));

			// the system installs it and tells the app
			shadowOf(app.activity.getPackageManager()).installPackage(newPackage("com.example.tool"));
			// and delivers the broadcast to the receiver the manifest declares for it
			Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tool"));
			// Resolving receivers for ACTION_PACKAGE_ADDED finds the one the manifest declares;
			// exactly one must match before it is instantiated and called by hand.
			List<ResolveInfo> receivers = app.activity.getPackageManager().queryBroadcastReceivers(added, 0);
			assertEquals(1, receivers.size());
			((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app.activity, added);
			// Only after that receiver has seen the package does the pending check answer success.
			AppHarness.awaitCallback(2000, "app.check#2", "\"success\"");
			assertEquals("true", app.exec("app", "isApkInstalled", "com.example.tool"));
			// it has no launcher activity
			assertEquals(null, app.exec("app", "launchApp", "com.example.tool"));
		} finally {
			server.stop();
		}
	}

	/**
	 * A package record with only a name, so it has no launcher activity.
	 */
	static android.content.pm.PackageInfo newPackage(String name) {
		android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
		p.packageName = name;
		return p;
	}

	@Test
	public void downloadManagerItemAndBadge() throws Exception {
		// External storage must report mounted before downloadFile queues an item.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppHarness app = new AppHarness();
		// downloadFile answers the DownloadManager id as a bare number, which getDownloadStatus
		// takes as a long.
		String id = app.exec("app", "downloadFile", "http://127.0.0.1:9/files/report.pdf", new JSONObject().put("title", "Report"));
		String status = app.exec("app", "getDownloadStatus", Long.parseLong(id));
		assertTrue(status, status.contains("report.pdf") && status.contains("status:"));
		// Once the item is removed its id has no status, so the answer is null.
		assertEquals("true", app.exec("app", "removeDownloadItem", id));
		assertEquals(null, app.exec("app", "getDownloadStatus", id));

		// a launcher that takes the default badge broadcast
		ShadowPackageManager pm = shadowOf(app.activity.getPackageManager());
		// Registers one package as both the home activity and a receiver of the badge update
		// action, so there is a launcher that takes the default broadcast.
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), resolve("fr.neamar.kiss"));
		pm.addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), resolve("fr.neamar.kiss"));
		assertEquals("true", app.exec("app", "showShortcutBadger", 3));
		Intent badge = shadowOf(app.activity.getApplication()).getBroadcastIntents().get(0);
		// The count 3 travels in the badge_count extra of the first broadcast sent.
		assertEquals(3, badge.getIntExtra("badge_count", -1));
	}

	/**
	 * A resolve result naming a package and an activity called <package>.Main.
	 */
	static ResolveInfo resolve(String pkg) {
		ResolveInfo r = new ResolveInfo();
		r.activityInfo = new ActivityInfo();
		r.activityInfo.packageName = pkg;
		r.activityInfo.name = pkg + ".Main";
		return r;
	}
}
