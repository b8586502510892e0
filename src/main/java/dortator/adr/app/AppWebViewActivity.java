package dortator.adr.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Base of the app's main activity: holds the AppWebView that shows the web app and hands the
 * activity's life cycle, back key and activity results on to it and its plugins.
 */
public abstract class AppWebViewActivity extends AppActivity implements AppInterface {
	protected AppWebView appView;
	private AppPlugin activityResultCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Config.init((Context) this);
		appView = new AppWebView(this);
		FrameLayout root = new FrameLayout(this);
		root.addView(appView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);
		onAppViewInited();
		appView.loadIndexUrl(AppsManager.getIndexURL(this));
		appView.pluginManager.onActivityCreate();
		// Started from a notification: open its page.
		appView.onNewIntent(getIntent());
	}

	/** Called once the web view and its plugins exist, before the index page loads. */
	protected void onAppViewInited() {
	}

	/** Called when a page has finished loading. */
	protected void onAppViewPageFinished() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		appView.pluginManager.onActivityStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		appView.handleResume(true, false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		appView.handlePause(true);
	}

	@Override
	protected void onDestroy() {
		appView.handleDestroy();
		appView.pluginManager.onActivityDestroy();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		appView.onNewIntent(intent);
	}

	@Override
	public void onBackPressed() {
		appView.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		AppPlugin callback = activityResultCallback;
		if (callback != null) {
			callback.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public AppWebView getWebView() {
		return appView;
	}

	@Override
	public Object onMessage(String id, Object data) {
		return null;
	}

	@Override
	public void setActivityResultCallback(AppPlugin plugin) {
		activityResultCallback = plugin;
	}

	@Override
	public void startActivityForResult(AppPlugin plugin, Intent intent, int requestCode) {
		activityResultCallback = plugin;
		super.startActivityForResult(intent, requestCode);
	}
}
