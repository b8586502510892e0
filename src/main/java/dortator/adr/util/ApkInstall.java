/*
 * Downloads an APK through the inherited DownloadFile flow and opens the system package installer
 * on it. It also offers static helpers that check, launch and list installed packages and add or
 * remove launcher shortcuts. An instance works in three steps: a constructor derives a local path
 * under the temp directory from the URL, dialog() hands its texts to the inherited dialog(title,
 * message, ok, cancel), and onDownloaded() passes the saved file to installApk. When built from an
 * AppPlugin, the installer is started through that plugin with REQ_APK_INSTALL so the result
 * returns there; otherwise the Activity starts it. Shortcut helpers send install or uninstall
 * broadcasts to launchers and read launcher favorites through content providers.
 */
package dortator.adr.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import java.io.File;
import java.util.List;
import java.util.Map;

import dortator.adr.app.AppPlugin;
import dortator.adr.logger.Logger;

public class ApkInstall extends DownloadFile{
	final static String TAG="ApkInstall";
	/**
	 * Assigned by the AppPlugin constructor; when non-null, installApk starts the installer
	 * through it instead of through the Activity.
	 */
	AppPlugin plugin;
	final String promptMessage;
	final String propmptTitle;
	final String okText;
	final String cencelText;
	/**
	 * Request code passed to plugin.startActivityForResult, so the plugin can recognise the
	 * installer's result.
	 */
	public static final int REQ_APK_INSTALL=1;

	public ApkInstall(Activity ctx, String apkUrl, String propmptTitle, String promptMessage, String okText, String cencelText){
		// The target path comes from a static helper because no instance code may run before
		// super(); the null second argument goes to DownloadFile as is.
		super(ctx, null, apkUrl, getDownloadFilename(ctx, apkUrl));
		Logger.i(TAG, "下载文件 = "+fileName);
		this.promptMessage=promptMessage;
		this.propmptTitle=propmptTitle;
		this.okText=okText;
		this.cencelText=cencelText;
	}

	public ApkInstall(AppPlugin plugin, String apkUrl, String propmptTitle, String promptMessage, String okText, String cencelText){
		this(plugin.apps.getActivity(), apkUrl, propmptTitle, promptMessage, okText, cencelText);
		this.plugin=plugin;
	}

	static String getDownloadFilename(Context ctx, String apkUrl){
		File downloadPath=FileHelper.getTempDirectoryPath(ctx);
		int p=apkUrl.lastIndexOf('/');
		return new File(downloadPath, apkUrl.substring(p)).getAbsolutePath();
	}
	
	/**
	 * A null okText falls back to the label '下载安装', while a null cancel text is passed on
	 * unchanged.
	 */
	public void dialog(){
		dialog(propmptTitle,
				promptMessage,
				okText==null ? "下载安装" : okText,
				cencelText);
	}
	
	/**
	 * Hands the file at the inherited fileName to the installer as a file Uri, along with plugin
	 * (possibly null) and mpDialog so the installer can cancel that dialog.
	 */
	@Override
	protected void onDownloaded() {
		installApk(plugin, ctx, Uri.fromFile(new File(fileName)), mpDialog);
	}

	/**
	 * For a file that is already present: resolves fileUri to a path with FileHelper.getRealPath,
	 * then starts the installer from the Activity, with no plugin and no dialog to cancel.
	 */
	public static void installApk(Activity ctx, String fileUri){
		Uri uri=Uri.fromFile(new File(FileHelper.getRealPath(fileUri, ctx)));
		Logger.i(TAG, "安装  : "+fileUri+"; uri="+uri);
		installApk(null, ctx, uri, null);
	}
	
	/**
	 * Fires ACTION_VIEW with the APK MIME type, which the system resolves to its package
	 * installer; FLAG_ACTIVITY_NEW_TASK lets a non-Activity Context start it.
	 */
	private static void installApk(AppPlugin plugin, Context ctx, Uri fileUrl, ProgressDialog mpDialog) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW); // 执行动作
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(fileUrl, type);// 文件路径及数据类型
		// With a plugin the outcome comes back under REQ_APK_INSTALL; without one, nothing here
		// learns how the install ended.
		if(plugin!=null) {
			plugin.startActivityForResult(intent, REQ_APK_INSTALL);
		}else {
			ctx.startActivity(intent);
		}
		// The dialog is cancelled as soon as the installer has been started, not when installation
		// finishes.
		if(mpDialog!=null) mpDialog.cancel();//关闭窗口				
	}

	/**
	 * Asks PackageManager for the package's info; the NameNotFoundException thrown for an unknown
	 * package is the false case.
	 */
	public static boolean isAvilible(Context context, String packageName) {
	    final PackageManager packageManager = context.getPackageManager();
	    boolean installed=true;
	    try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed=false;
		}
	    return installed;
	}
	
	/**
	 * Scans every installed package for an exact name match before asking for its launch intent;
	 * returns false when the package is absent or has no launchable activity, and true once that
	 * activity has been started.
	 */
	public static boolean launchApp(Context context, String packageName){

		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		if(pinfo != null){
			for(int i = 0; i < pinfo.size(); i++){
				String pn = pinfo.get(i).packageName;
				if(packageName.equals(pn)){
					Intent intent=packageManager.getLaunchIntentForPackage(packageName); 
					if(intent==null) return false;
					context.startActivity(intent);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns true at once when the package is installed. Otherwise, if apkUrl is given, it posts
	 * a download prompt with default button texts to the UI thread and returns false without
	 * waiting for the user.
	 */
	public static boolean checkInstalled(final Activity activity, String packageName, final String apkUrl, final String promptTitle, final String promptMessage){
		if(ApkInstall.isAvilible(activity, packageName)) return true;
		if(apkUrl!=null) activity.runOnUiThread(new Runnable() { @Override public void run() {
			ApkInstall apkInstall=new ApkInstall(activity, apkUrl, promptTitle, promptMessage, null, null);
			apkInstall.dialog();
		}});
		return false;
	}

	/**
	 * Returns the shortcut name used. A null packageName means this app, a null shortcutName means
	 * the app label, and a null appClass means the package's launch intent. NameNotFoundException
	 * comes from an unknown package or, without appClass, from a package with no launch intent.
	 */
	public static String addShortcut(String shortcutName, Context context, String packageName, String appClass) throws PackageManager.NameNotFoundException {
		PackageManager packageManager = context.getPackageManager();
		if(packageName==null) packageName=context.getPackageName();
		PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		
		if(shortcutName==null){
			shortcutName=packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
		}
		
		Intent intent;
		if(appClass==null){
			intent=packageManager.getLaunchIntentForPackage(packageName);
			if(intent==null) throw new PackageManager.NameNotFoundException(packageName);
		}else{
			intent = new Intent("android.intent.action.MAIN");
			intent.setClassName(packageName,appClass);
		}
		// These flags make tapping the shortcut reuse the app's task and clear activities stacked
		// above the target.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);   
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);      

		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		//快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
		shortcut.putExtra("duplicate", false); //不允许重复
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		Logger.d(TAG, "安装快捷方式："+packageName+":"+shortcutName+":"+appClass);
		Parcelable icon = Intent.ShortcutIconResource.fromContext(context, packageInfo.applicationInfo.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		context.sendOrderedBroadcast(shortcut, null);
		return shortcutName;
	}
	/**
	 * 删除程序的快捷方式
	 * @param context
	 * @param packageName
	 */	
	public static void removeShortcut(Context context, String packageName){
		removeShortcut(null, context, packageName, null);
	}

	/**
	 * Sends up to four uninstall broadcasts to cover name and intent variants; e.g. name 'X' with
	 * class 'C' removes (X,C), (label,C), (X,launch intent) and (label,launch intent), while nulls
	 * for both send just one.
	 */
	public static void removeShortcutA(String shortcutName, Context context, String packageName, String appClass){
		removeShortcut(shortcutName, context, packageName, appClass);
		if(shortcutName!=null) removeShortcut(null, context, packageName, appClass);
		if(appClass!=null){
			removeShortcut(shortcutName, context, packageName, null);
			if(shortcutName!=null) removeShortcut(null, context, packageName, null);
		}
	}
	/**
	 * 删除程序的快捷方式
	 * @param context
	 * @param packageName
	 */
	public static void removeShortcut(String shortcutName, Context context, String packageName, String appClass){

		PackageManager packageManager = context.getPackageManager();
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		// A null package means this app; a null name is replaced by the app label, and a failed
		// lookup is only printed, so the broadcast then carries a null name.
		if(packageName==null) packageName=context.getPackageName();
		if(shortcutName==null){
			try{
				PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				shortcutName=packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();				
			}catch(Throwable th){
				th.printStackTrace();
			}
		}

		Intent intent;
		// Without appClass the launch intent is used, which is null for a package with no launcher
		// activity; the broadcast is sent either way.
		if(appClass==null){
			intent=packageManager.getLaunchIntentForPackage(packageName);
		}else{
			intent = new Intent("android.intent.action.MAIN");
			intent.setClassName(packageName,appClass);
		}
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
		Logger.i(TAG, "卸载快捷方式："+packageName+":"+shortcutName+":"+appClass);
		context.sendBroadcast(shortcut);
		
	}

	/**
	 * Unlike addShortcut, this sends a plain broadcast with no icon extra, and the shortcut opens
	 * url with ACTION_VIEW.
	 */
	public static void addURLShortcut(Context context, String url, String title)  {   
	   Intent shortcutIntent = new Intent(Intent.ACTION_VIEW,   
	         Uri.parse(url));   
	   
	   Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");   
	   intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);   
	   intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);   
	   intent.putExtra("duplicate", false);  
	   
	   context.sendBroadcast(intent);   
	}
	   
	/**
	 * 查询手机内的所有应用
	 * 注意：
	 * 传入Intent 对象前，必须调用 intent.addCategory(Intent.CATEGORY_LAUNCHER);否则结果会有缺失。 
	 * @param context
	 * @return
	 */    
	public static List<ResolveInfo> listAllInstalledApp(Context context){
		// Matching MAIN plus LAUNCHER yields one ResolveInfo per activity a launcher would list.
		final Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		return context.getPackageManager().queryIntentActivities(i, 0);
	}	    

	/**
	 * Tri-state lookup in one launcher's favorites provider: null when the provider cannot be
	 * queried, otherwise whether any row's intent text names the MAIN action and a component in
	 * packageName.
	 */
	private static Boolean isShortcutInstalled(String uriStr, Context context, String packageName){
		if(packageName==null) packageName=context.getPackageName();
		Uri CONTENT_URI=Uri.parse(uriStr);
		Cursor c;
		try{
			// For package 'a.b', the pattern matches intent text containing
			// 'action=android.intent.action.MAIN;' followed later by 'component=a.b/'.
			c=context.getContentResolver().query(CONTENT_URI, null, "intent like ?", new String[]{"%action=android.intent.action.MAIN;%component="+packageName+"/%"}, null);
			if(c==null) return null;
		}catch(Throwable th){
			return null;
		}
		// loadAsMapArray closes the cursor itself.
		Map[] rows=SQLiteUtils.loadAsMapArray(c, null);
		return rows!=null && rows.length>0;
	}
	/**
	 * 判断快捷方式是否已经存在
	 * @param context 上下文
	 * @param packageName 包名
	 * @param flags 类型：1：android, 2 lenovo
	 * @return
	 */
	public static Boolean isShortcutInstalled(Context context, String packageName, int flags){
		Boolean ret;
		// flags is a bitmask: bit 1 queries the stock launcher provider chosen by SDK level, and
		// bit 2 the Lenovo one. The first provider that answers decides; e.g. flags 3 with the
		// stock launcher returning false gives false without querying Lenovo, and null means no
		// selected provider answered.
		if((flags & 1)!=0){
			String uriStr;
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.FROYO){ //小于 Android 2.2
				uriStr="content://com.android.launcher.settings/favorites?notify=true";
			}else{
				uriStr="content://com.android.launcher2.settings/favorites?notify=true";
			}
			ret=isShortcutInstalled(uriStr, context, packageName);
			if(ret!=null) return ret;
		}
		
		if((flags & 2)!=0){
			String uriStr="content://com.lenovo.launcher2.settings/favorites?notify=true";
			ret=isShortcutInstalled(uriStr, context, packageName);
			if(ret!=null) return ret;
		}
		
		return null;
	}
	
	/**
	 * Only logs: for each installed package that declares content providers, it writes the package
	 * name and each provider's authority with its read and write permissions.
	 */
	public static void listPackageProviders(Context context){
	    PackageManager pm = context.getPackageManager();
	    //name：包提供的内容提供者。
	    //exported：内容提供者是否有权限被其他应用访问，true为有权限。
	    //authority：表示的内容的地址，多个值之间用；隔开。
	    //readPermission：读数据权限。
	    //writePermission：写数据权限。
	    //pathPermission：内容提供者其他权限。
	    List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);  
	    if(packs==null) return;
	    for (PackageInfo pack:packs) {  
	    	ProviderInfo[] providers = pack.providers;  
	    	if(providers == null || providers.length == 0){  
	    		continue;  
	    	}  
	    	Logger.i(TAG, "packageName=" + pack.packageName + ":");  
	    	if(providers!=null){
	    		for(ProviderInfo provider : providers){  
	    			Logger.i(TAG, " " + provider.authority + ":" +provider.readPermission+","+provider.writePermission);  
	    		}  
	    	}
	    }  
	}	
	
}
