package dortator.pda.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dortator.adr.app.AppWebView;
import dortator.adr.app.ExposedJsApi;

/**
 * Starts MainActivity as the launcher does and talks to it as its page does: through
 * _AndroidNativeAPI, reading back the Xjs.NativeAPI.onCallback urls the page is sent.
 */
public class AppHarness {
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final AppWebView webView;
	public final ExposedJsApi api;
	private int seq;

	public AppHarness(Intent intent) {
		RecordingWebView.loaded.clear();
		grantManifestPermissions();
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		webView = activity.getWebView();
		// The real WebView reports the index page loaded; Robolectric's loads nothing.
		webView.getWebViewClient().onPageFinished(webView, webView.getUrl());
		api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_AndroidNativeAPI");
		idle();
	}

	public AppHarness() {
		this(new Intent(Intent.ACTION_MAIN));
	}

	/** The user accepts every permission the manifest asks for. */
	public static void grantManifestPermissions() {
		try {
			android.app.Application app = RuntimeEnvironment.getApplication();
			String[] perms = app.getPackageManager().getPackageInfo(app.getPackageName(),
					android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
			shadowOf(app).grantPermissions(perms);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public boolean isAsync(String service, String action) {
		return api.getAPI().contains("asynexec(\"" + service + "\",\"" + action + "\"");
	}

	/** Runs a plugin action as the page does; async ones get a callback id first. Returns the JSON answer. */
	public String exec(String service, String action, Object... args) throws Exception {
		JSONArray a = new JSONArray();
		String callbackId = null;
		if (isAsync(service, action)) {
			callbackId = service + "." + action + "#" + (++seq);
			a.put(callbackId);
		}
		for (Object arg : args) {
			a.put(arg);
		}
		return exec(service, action, a);
	}

	public String exec(String service, String action, JSONArray args) throws Exception {
		String r = api.exec(service, action, args.toString());
		idle();
		return r;
	}

	/** The last callback id that exec gave. */
	public String lastCallbackId(String service, String action) {
		return service + "." + action + "#" + seq;
	}

	/** Every Xjs.NativeAPI.onCallback the page has been sent so far. */
	public static List<String> callbacks() {
		List<String> r = new ArrayList<String>();
		synchronized (RecordingWebView.loaded) {
			for (String url : RecordingWebView.loaded) {
				if (url.startsWith("javascript:Xjs.NativeAPI.onCallback(")) {
					r.add(url.substring("javascript:Xjs.NativeAPI.onCallback".length()));
				}
			}
		}
		return r;
	}

	/** Waits (idling the main looper) until a callback whose text holds each part arrives. */
	public static String awaitCallback(long timeoutMs, String... parts) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			idle();
			for (String cb : callbacks()) {
				boolean all = true;
				for (String p : parts) {
					all &= cb.contains(p);
				}
				if (all) {
					return cb;
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("no callback with " + java.util.Arrays.toString(parts) + " in " + callbacks());
	}
}
