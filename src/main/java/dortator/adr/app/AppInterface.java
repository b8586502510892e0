/*
 * Host contract through which plugins reach the activity, context and web view, route messages,
 * receive activity results and run permission-gated tasks.
 */
package dortator.adr.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface AppInterface {
	public Activity getActivity();
	public Context getContext();
	public AppWebView getWebView();
	public Object onMessage(String id, Object data);
	public void setActivityResultCallback(AppPlugin plugin);
	public void startActivityForResult(AppPlugin plugin, Intent intent, int requestCode);
	public void runOnRequestPermissions(int requestCode,String[] permissions,Runnable run);
}
