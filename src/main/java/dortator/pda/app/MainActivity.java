/*
 * Hosts the app's web view, starts the MQTT push service when created and calls its check again on
 * every resume. Once the web view is ready, it sets up JPush only if the manifest meta-data holds
 * a JPUSH_APPKEY.
 */
package dortator.pda.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import dortator.adr.app.AppWebViewActivity;
import dortator.adr.app.Config;
import dortator.pda.service.MQTTPushService;

public final class MainActivity extends AppWebViewActivity {
	final String TAG = MainActivity.class.getSimpleName();
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		// Passes the application context rather than the activity.
		MQTTPushService.actionStart( this.getApplicationContext() );
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on each resume, in addition to the start in onCreate.
		MQTTPushService.checkStart( getContext() );
	}
	
	@Override
	protected void onAppViewInited() {
		String appkey = null;
		try {
			// Any lookup failure is printed and leaves appkey null, which skips JPush setup.
			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			if ( appInfo != null && appInfo.metaData != null ) {
				appkey = appInfo.metaData.getString("JPUSH_APPKEY");
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		if ( appkey != null ) {
			// Debug mode
			if ( Config.isDebug() ) {
				// Debug logging is turned on only when the app config is in debug mode.
				JPushInterface.setDebugMode(true);
			}
			JPushInterface.init( this.getApplicationContext() );
		}		
	}
}
