/*
 * Plugin that gives the hosting web view actions for navigation history, app tasks, APK install
 * checks, launching apps, files and URIs, system downloads and the launcher badge count, mostly by
 * delegating to the host's web view, activity and context. All task calls share one lazily created
 * AppTask, and performAppTask runs it on a background thread that reports through a callback id.
 * Install checks with a callback store the pending callback id, package name and bring-to-front
 * flag in fields and register this object as a broadcast listener. onReceive answers that callback
 * once a matching package-added or package-replaced broadcast arrives, then clears the stored
 * state.
 */
package dortator.pda.api;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import dortator.adr.app.AppInterface;
import dortator.adr.app.AppsManager;
import dortator.adr.logger.Logger;
import dortator.adr.util.ApkInstall;
import dortator.adr.util.FileHelper;
import dortator.commons.util.ArrayUtils;
import dortator.pda.apptask.AppTask;
import dortator.pda.service.AppBroadcastReceiver;
import dortator.pda.service.BroadcastReceiverListener;
import dortator.pda.util.Utils;

@SuppressLint("NewApi")
public class AppPlugin extends dortator.adr.app.AppPlugin implements BroadcastReceiverListener {
	
	static final String TAG="AppPlugin";
	
	public static final int REQ_APK_INSTALL = 1;
	
	/**
	 * Created on first use by getAppTask, so read it through that method rather than the field.
	 */
	AppTask appTask;
	/**
	 * Pending install request: set by checkApkInstalled or installApkFromUrl, then read and
	 * cleared by onReceive once the matching package is installed.
	 */
	private String apkInstallCallbackId;
	private String apkInstallPackageName;
	/**
	 * When true, onReceive brings this app's activity to the front after the install.
	 */
	private boolean frontThisOnApkInstalled;
	
	public AppPlugin(String name,AppInterface apps) {
		super(name,apps);
	}

	protected String[] getActions()
	{
		return new String[] {"clearHistory","backHistory","addAppTask","updateAppMTask","updateAppTaski","listAppTask","listAppTaski",
				"removeAppTask","isApkInstalled","installApk","launchApp","downloadFile",
				"getDownloadStatus","removeDownloadItem","cancelPerformAppTask","isAppTaskInPerforming","getContentIndex","showShortcutBadger"};
	}
	protected String[] getAsynActions()
	{
		return new String[] {"performAppTask"};
	}
	public void exitApp() {
	}
	public void clearHistory() {
		apps.getWebView().clearHistory();
	}
	public void loadIndexURL(String url) {
		apps.getWebView().loadIndexUrl(url);
	}
	/**
	 * The web view is touched only on the UI thread, so the back navigation is posted there and
	 * this call returns before it runs.
	 */
	public void backHistory() {
		apps.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				apps.getWebView().backHistory();
			}
		});
	}
	/**
	 * Synchronized so the thread started by _performAppTask and callers on other threads cannot
	 * create two AppTask instances.
	 */
	synchronized AppTask getAppTask() {
		if(appTask==null) {
			appTask=new AppTask(apps);
		}
		return appTask;
	}
	/**
	 * Task items arrive as an Object[] and are copied into a Map[] by toMapArray before they reach
	 * AppTask.
	 */
	public String addAppTask(String taskid,Map mtask,Object[] taska) {
		return getAppTask().addAppTask(taskid,mtask,toMapArray(taska));
	}
	public boolean updateAppMTask(String taskid,Map mtask) {
		return getAppTask().updateAppMTask(taskid,mtask);
	}
	public boolean updateAppTaski(String taskid,int idx,Map taski) {
		return getAppTask().updateAppTaski(taskid,idx,taski);
	}
	public Map[] listAppTask(String taskid,int status,int tasktype) {
		return getAppTask().listAppTask(taskid,status,tasktype);
	}
	public Map[] listAppTaski(String taskid) {
		return getAppTask().listAppTaski(taskid);
	}
	public void removeAppTask(String taskid) {
		getAppTask().removeAppTask(taskid);
	}
	/**
	 * Accepts one task id string, an array of ids, or null, and wraps a single string as a
	 * one-element array. Any other type throws IllegalArgumentException. The work runs on another
	 * thread, so results go back only through callbackid.
	 */
	public void performAppTask(final String callbackid,Object taskidX) {
		if(taskidX==null || taskidX instanceof Object[]) {
			_performAppTask(callbackid,(Object[])taskidX);
		} else if(taskidX instanceof String) {
			_performAppTask(callbackid,new String[] {(String)taskidX});
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Cancels with pause set to true.
	 */
	public void cancelPerformAppTask(Object taskidX) {
		cancelPerformAppTask(taskidX,true);
	}
	
	public boolean isAppTaskInPerforming(String taskid) {
		return getAppTask().isAppTaskInPerforming(taskid);
	}
	
	/**
	 * Normalizes ids the same way as performAppTask; if the converted array is null, nothing is
	 * cancelled.
	 */
	public void cancelPerformAppTask(Object taskidX,boolean pause) {
		String[] taskA;
		if(taskidX==null || taskidX instanceof Object[]) {
			taskA = ArrayUtils.toTypeArray((Object[])taskidX, String.class);
		} else if(taskidX instanceof String) {
			taskA = new String[] {(String)taskidX};
		} else {
			throw new IllegalArgumentException();
		}
		if(taskA!=null) {
			getAppTask().cancelPerformAppTask(taskA,pause);
		}
	}
	
	/**
	 * Runs the task on a new minimum-priority thread so the caller is not blocked, and converts
	 * the ids to String[] on that thread.
	 */
	void _performAppTask(final String callbackid,final Object[] taskidLst) {
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				getAppTask().performAppTask(callbackid,ArrayUtils.toTypeArray(taskidLst, String.class));
			}
		};
		Thread thread = new Thread(run);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	public boolean isApkInstalled(String packageName) {
		return ApkInstall.isAvilible(apps.getContext(), packageName);
	}
	
	public void installApk(String fileName) {
		ApkInstall.installApk(apps.getActivity(),fileName);
	}
	
	/**
	 * Returns true only when the package is already installed. Otherwise, if options has apkUrl,
	 * it shows a download dialog on the UI thread with the confirmDialog texts. It still returns
	 * false at once and does not wait for the install.
	 */
	public boolean checkApkInstalled(String packageName,final Map options) {
		boolean flg=false;
		if(ApkInstall.isAvilible(apps.getContext(), packageName)) {
			flg=true;
		} else {
			String apkUrl=options==null ? null : (String)options.get("apkUrl");
			if(apkUrl!=null) {
				final String url=apkUrl;
				apps.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						ApkInstall apkInstall=new ApkInstall(AppPlugin.this,
								url,
								(String)options.get("confirmDialogTitle"),(String)options.get("confirmDialogMessage"),
								(String)options.get("confirmDialogOk"),(String)options.get("confirmDialogCancel")
								);
						apkInstall.dialog();
					}
				});
			}
		}
		return flg;
	}
	
	/**
	 * Callback variant: it succeeds at once when the package is installed, unless forceReInstall
	 * is set. It fails with an empty message when there is no apkUrl. Otherwise it stores the
	 * pending request and waits for onReceive.
	 */
	public void checkApkInstalled(String callbackId,String packageName,final Map options) {
		// Clearing any earlier pending request and unregistering first stops a previous install
		// from answering this callback id.
		apkInstallCallbackId=null;
		apkInstallPackageName=null;
		AppBroadcastReceiver.removeBroadcastReceiverListener(this);
		boolean reInstall=options!=null && Utils.obj2bool(options.get("forceReInstall"));
		if(!reInstall && ApkInstall.isAvilible(apps.getContext(), packageName)) {
			success(callbackId);
		} else {
			String apkUrl=options==null ? null : (String)options.get("apkUrl");
			if(apkUrl==null) {
				error(callbackId,"");
			} else {
				apkInstallCallbackId=callbackId;
				apkInstallPackageName=packageName;
				frontThisOnApkInstalled=Utils.obj2bool(options.get("frontOnInstalled"));
				final String url=apkUrl;
				apps.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						ApkInstall apkInstall=new ApkInstall(apps.getActivity(),
								url,
								(String)options.get("confirmDialogTitle"),(String)options.get("confirmDialogMessage"),
								(String)options.get("confirmDialogOk"),(String)options.get("confirmDialogCancel")
								);
						// Registered on the UI thread just before the dialog, after the pending
						// fields above were set, so onReceive sees them.
						AppBroadcastReceiver.addBroadcastReceiverListener(AppPlugin.this);
						apkInstall.dialog();
					}
				});
			}
		}
	}
	/**
	 * Downloads the APK at once with no confirmation dialog. With a null packageName the callback
	 * id is not kept and no listener is added, so install completion is not reported.
	 */
	public void installApkFromUrl(final String callbackId,final String packageName,final String apkUrl,final Map options) {
		AppBroadcastReceiver.removeBroadcastReceiverListener(this);
		if(apkUrl==null) {
			error(callbackId,"");
		} else {
			apps.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// The pending state is set inside the UI runnable, before the listener is
					// registered a few lines below.
					apkInstallCallbackId= packageName==null ? null : callbackId;
					apkInstallPackageName=packageName;
					frontThisOnApkInstalled= options==null ? false : Utils.obj2bool(options.get("frontOnInstalled"));
					ApkInstall apkInstall=new ApkInstall(apps.getActivity(),
							apkUrl
							,null,null,null,null
							);
					if(packageName!=null) AppBroadcastReceiver.addBroadcastReceiverListener(AppPlugin.this);
					apkInstall.download(true);
				}
			});
		}
	}
	
	/**
	 * Compares a broadcast data string with the pending package name after stripping the package:
	 * prefix, so package:com.example.app compares as com.example.app. If they differ and the
	 * pending name contains * or ?, Utils.buildLikeRegExpr turns it into a regex that must match
	 * the whole string.
	 */
	private boolean matchInstallPackageName(String dataStr) {
		boolean ok=false;
		if(dataStr!=null && apkInstallPackageName!=null) {
			if(dataStr.startsWith("package:")) dataStr=dataStr.substring("package:".length());
			if(dataStr.equals(apkInstallPackageName)) {
				ok=true;
			} else {
				// wildcard package names ('*' / '?')
				if(apkInstallPackageName.indexOf('*')>=0 || apkInstallPackageName.indexOf('?')>=0) {
					ok=Utils.buildLikeRegExpr(apkInstallPackageName).matcher(dataStr).matches();
				}
			}
		}
		return ok;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.i(TAG, "AppPlugin.onReceive:apkInstallPackageName="+apkInstallPackageName+"/"+intent.getDataString()+",apkInstallCallbackId="+apkInstallCallbackId);
		if(apkInstallCallbackId!=null && apkInstallPackageName!=null) {
			if((Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()))
					&& matchInstallPackageName(intent.getDataString())) {
				final String _apkInstallCallbackId=apkInstallCallbackId;
				apkInstallCallbackId=null;
				apkInstallPackageName=null;
				AppBroadcastReceiver.removeBroadcastReceiverListener(this);
				if(frontThisOnApkInstalled) {
					Intent _intent = new Intent(context,apps.getActivity().getClass());
					// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver
					// context that is not an activity.
					_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(_intent);
				}
				success(_apkInstallCallbackId);
			}
		}
	}
	
	public long downloadFile(String url,Map options) {
		return apps.getWebView().download(url,options);
	}
	/**
	 * Passes null options and drops the value that download returns.
	 */
	public void downloadFile(String url) {
		apps.getWebView().download(url,null);
	}
	
	public void launchApp(String packageName) {
		ApkInstall.launchApp(apps.getContext(), packageName);
	}
	
	/**
	 * FileHelper guesses the MIME type from the file; when it is null, the intent carries only the
	 * file URI.
	 */
	public void launchFile(String file) {
		launchFile(file,FileHelper.getMimeType(file, apps.getActivity()));
	}
	public void launchFile(String file,String type) {
		Logger.i(TAG, "launchFile:"+file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if(type!=null) {
			intent.setDataAndType(Uri.fromFile(new File(file)), type);
		} else {
			intent.setData(Uri.fromFile(new File(file)));
		}
		apps.getActivity().startActivity(intent);
	}
	
	public void launchUri(String uri) {
		launchUri(uri,null);
	}
	
	public void launchUri(String uri,String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse(uri));//Url 就是你要打开的网址
	    if(type!=null) {
	    	// setDataAndType is used because setType alone would clear the data URI set above.
	    	intent.setDataAndType(intent.getData(), type);
	    }
	    apps.getActivity().startActivity(intent);
	}
	
	/**
	 * Takes the download id as a Number or a numeric String, so "42" becomes 42L. A non-numeric
	 * string throws NumberFormatException, and any other type returns null. It reads the matching
	 * DownloadManager row into a map of sizes, status code, local URI and media type, or returns
	 * null when no row matches.
	 */
	public Map getDownloadStatus(Object odownloadId) {
		long downloadId;
		if(odownloadId instanceof Number) {
			downloadId=((Number)odownloadId).longValue();
		} else if(odownloadId instanceof String) {
			downloadId=Long.parseLong((String)odownloadId);
		} else {
			return null;
		}
		DownloadManager manager = (DownloadManager) apps.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor cursor = manager.query(query);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					Map m=new HashMap();
					m.put("totalSize", cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
					m.put("downloadedSize", cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
					m.put("status", cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
					m.put("localFileUri", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
					m.put("mediaType", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)));
					return m;
				}
			} finally {
				// The cursor is always closed, and any error from closing is ignored so it cannot
				// replace the returned map.
				try{cursor.close();}catch(Throwable e){}
			}
		}
		return null;
	}
	
	/**
	 * Handles the id like getDownloadStatus and returns true when DownloadManager reports at least
	 * one row removed.
	 */
	public boolean removeDownloadItem(Object odownloadId) {
		long downloadId;
		if(odownloadId instanceof Number) {
			downloadId=((Number)odownloadId).longValue();
		} else if(odownloadId instanceof String) {
			downloadId=Long.parseLong((String)odownloadId);
		} else {
			return false;
		}
		DownloadManager manager = (DownloadManager) apps.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		return manager.remove(downloadId)>0;
	}
	
	
	/**
	 * Copies an Object[] into a Map[] of the same length; null stays null, and an element that is
	 * not a Map makes System.arraycopy throw ArrayStoreException.
	 */
	static Map[] toMapArray(Object[] objs) {
		Map[] result;
		if(objs==null) {
			result=null;
		} else {
			result=new Map[objs.length];
			System.arraycopy(objs, 0, result, 0, objs.length);
		}
		return result;
	}
	
	public String getContentIndex() {
		return AppsManager.getIndexURL(apps.getContext());
	}
	
	/**
	 * Sets the launcher icon badge number through ShortcutBadger and returns its success flag.
	 */
	public boolean showShortcutBadger(int count) {
		return ShortcutBadger.applyCount(apps.getContext(), count);
	}
	
}
