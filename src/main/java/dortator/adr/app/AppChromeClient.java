/*
 * Passes the WebView's chrome events on: it records page load progress for others to read, answers
 * geolocation prompts at once, and lets the AppWebView show and hide full-screen custom views.
 */
package dortator.adr.app;

import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class AppChromeClient extends WebChromeClient {
	final AppInterface apps;
	final AppWebView appView;
	/** Load progress of the current page, 0-100. */
	public int loadProgress;

	public AppChromeClient(AppInterface apps, AppWebView appView) {
		this.apps = apps;
		this.appView = appView;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		loadProgress = newProgress;
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		// Grants location to every origin without asking the user; the false argument keeps the
		// grant from outliving the current page.
		callback.invoke(origin, true, false);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		appView.showCustomView(view, callback);
	}

	@Override
	public void onHideCustomView() {
		appView.hideCustomView();
	}
}
