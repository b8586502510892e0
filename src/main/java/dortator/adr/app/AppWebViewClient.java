package dortator.adr.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import dortator.adr.image.ImageUtils;
import dortator.adr.logger.Logger;
import dortator.adr.util.FileHelper;
import dortator.commons.util.CollectionUtils;

@SuppressLint("NewApi")
public class AppWebViewClient extends WebViewClient {
	static final String TAG = "AppsWebViewClient";
	final AppWebView appView;
	public boolean doClearHistory = false;
	public View splashView;

	public AppWebViewClient(AppWebView webview) {
		this.appView = webview;
	}

	/**
	 * Give the host application a chance to take over the control when a new
	 * url is about to be loaded in the current WebView.
	 * @param view The WebView that is initiating the callback.
	 * @param url The url to be loaded.
	 * @return true to override, false for default behavior
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = false;
		if (url.startsWith("tel:")) {
			try {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(url));
				appView.apps.getActivity().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Logger.e(TAG, "Error dialing " + url + ": " + e.toString());
			}
			result = true;
		} else if (url.startsWith("geo:") || url.startsWith("mailto:") || url.startsWith("market:")) {
			openApp(url);
			result = true;
		} else if ((url.startsWith("sms:"))) {
			try {
				String address = null;
				String smsBody = null;
				int parmIndex = url.indexOf('?');

				if (parmIndex == -1) {
					address = url.substring(4);
				} else {
					address = url.substring(4, parmIndex);
					Uri uri = Uri.parse(url);
					String query = uri.getQuery();
					if (query != null) {
						if (query.startsWith("body=")) {
							smsBody = query.substring(5);
						}
					}
				}
				AppUtils.startSMSActivity(appView.apps.getActivity(), address, smsBody);
			} catch (ActivityNotFoundException e) {
				Logger.e(TAG, "Error sending sms " + url + ":" + e.toString());
			}
			result = true;
		} else if (url.startsWith("app:")) {
			openApp(url.substring(4));
			result = true;
		} else if (url.startsWith("download:")) {
			appView.download(url.substring(9), null);
			result = true;
		}
		return result;
	}

	protected void openApp(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			appView.apps.getActivity().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.e(TAG, "Error loading url " + url, e);
		}
	}

	/**
	 * Notify the host application that a page has started loading.
	 * This method is called once for each main frame load so a page with iframes or framesets will call onPageStarted one time for the main frame.
	 * This also means that onPageStarted will not be called when the contents of an embedded frame changes, i.e. clicking a link whose target is an iframe.
	 *
	 * @param view The webview initiating the callback.
	 * @param url The url of the page.
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Logger.i(TAG, "onPageStarted(" + url + ")");
		if (this.splashView != null) this.splashView.setVisibility(View.VISIBLE);
		appView.backbtnHidden = false;
		appView.chromeClient.loadProgress = 0;

		super.onPageStarted(view, url, favicon);

		// Let the clients know that the page has started to load
		appView.postMessage("onPageStarted", url);

		// Notify all the plugins that the page has started to load
		if (appView.pluginManager != null) {
			appView.pluginManager.onReset();
		}

	}

	/**
	 * Notify the host application that a page has finished loading. This method
	 * is called only for main frame. When onPageFinished() is called, the
	 * rendering picture may not be updated yet.
	 *
	 *
	 * @param view
	 * 			  The webview initiating the callback.
	 * @param url
	 * 			  The url of the page.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (this.splashView != null) this.splashView.setVisibility(View.GONE);

		String ourl = this.appView.getOriginalUrl();
		this.appView.checkBackButtonVisible(ourl);
		if (url != null && url.equals(ourl)) {
			this.appView.disableTouchMove(0);
		}


		Logger.i(TAG, "onPageFinished(" + url + ")");
		// Clear the history once if it was requested
		if (this.doClearHistory) {
			view.clearHistory();
			this.doClearHistory = false;
		}

		// Clear timeout flag
		this.appView.loadUrlTimeout++;

		// Broadcast message that page has loaded
		this.appView.fireOnPageFinished();
	}

	public static String getMimeType(String fileName) {
		int p = fileName.lastIndexOf('/');
		if (p >= 0) {
			fileName = fileName.substring(p + 1);
		}
		p = fileName.lastIndexOf('.');
		String s = null;
		if (p >= 0) {
			String extension = fileName.substring(p + 1).toLowerCase(Locale.getDefault());
			if (extension.equals("3ga")) {
				s = "audio/3gpp";
			} else {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				s = mime.getMimeTypeFromExtension(extension);
			}
		}
		return s;
	}

	/**
	 * True for a file in the page's temporary or persistent file system or on the external storage.
	 */
	static boolean isPageFile(Context ctx, String filePath) {
		File file = new File(filePath);
		try {
			return AppsManager.isWithin(FileHelper.getTempDirectoryPath(ctx), file)
					|| AppsManager.isWithin(FileHelper.getFilesDirectoryPath(ctx), file)
					|| AppsManager.isWithin(Environment.getExternalStorageDirectory(), file);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Serves local files for urls starting with http://file.localhost/, when isPageFile.
	 * With contentloader=video-thumbnail a JPEG thumbnail of the video file is returned instead.
	 */
	@Override
	@SuppressLint("NewApi")
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		WebResourceResponse response = null;
		if (url.startsWith("http://file.localhost/")) {
			Map<String, String> params = null;
			int pe = url.indexOf('?');
			if (pe < 0) {
				pe = url.length();
			} else {
				params = CollectionUtils.parseUrlParameter(url.substring(pe + 1), null);
			}
			String filePath = Uri.decode(url.substring(21, pe));
			if (!isPageFile(appView.getContext(), filePath)) {
				return null;
			}
			if (params != null) {
				String contentloader = params.get("contentloader");
				if ("video-thumbnail".equalsIgnoreCase(contentloader)) {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					boolean ok = ImageUtils.createVideoThumbnail(filePath, 20, os);
					if (ok) {
						response = new WebResourceResponse("image/jpg", null, new ByteArrayInputStream(os.toByteArray()));
					}
					return response;
				}
			}
			try {
				String mimeType;
				mimeType = getMimeType(filePath);
				if (mimeType == null) {
					mimeType = "application/octet-stream";
				}
				InputStream is = new FileInputStream(filePath);
				response = new WebResourceResponse(mimeType, null, is);
			} catch (IOException e) {
			}

		}
		return response;
	}

	/*
	 * Shows the configured error page, if any.
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if (view instanceof AppWebView) {
			if (((AppWebView) view).checkShowSettingsIfLoadErr(failingUrl)) return;
		}
		if (view instanceof AppWebView) {
			String errorPage = Config.getConfigValue("content.errorPage");
			if (errorPage != null) {
				int p = errorPage.indexOf('?');
				if (p > 0) {
					errorPage += "&errorCode=" + errorCode;
				} else {
					errorPage += "?errorCode=" + errorCode;
				}
				((AppWebView) view).loadUrl(errorPage);
				return;
			}
		}
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
}
