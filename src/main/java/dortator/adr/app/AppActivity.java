/*
 * Activity base that runs a task only once its runtime permissions are held. Before Android M the
 * task runs at once; otherwise only missing permissions are requested, the task is parked under
 * its request code, and the result callback runs it when every requested permission was granted.
 */
package dortator.adr.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dortator.adr.view.ViewUtils;

@SuppressLint("NewApi")
public abstract class AppActivity extends Activity {
	protected final Map<Integer, Runnable> runOnRequestPermissions = new HashMap<Integer, Runnable>();
	public static final int REQUEST_STORAGE_CODE = 1;
	public static final int REQUEST_CONTACT_CODE = 2;
	public static final int REQUEST_POSITION_CODE = 3;

	public void runOnRequestPermissions(int requestCode,String[] permissions,Runnable run) {
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
			run.run();
		}else {
			List<String> vPermissions = new ArrayList<String>();
			for(int i=0;i<permissions.length;i++) {
				if(checkSelfPermission(permissions[i])!=PackageManager.PERMISSION_GRANTED) {
					vPermissions.add(permissions[i]);
				}
			}
			if(vPermissions.size()==0) {
				run.run();
			}else {
				// A second pending request with the same code replaces the earlier task.
				runOnRequestPermissions.put(requestCode, run);
				requestPermissions(vPermissions.toArray(new String[vPermissions.size()]), requestCode);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The task is removed before checking, so a denial drops it and a toast names the first
		// denied permission.
		Runnable run = runOnRequestPermissions.remove(requestCode);
		for(int i=0;i<grantResults.length;i++) {
			if(grantResults[i]!=PackageManager.PERMISSION_GRANTED) {
				ViewUtils.showToast(this, "缺少权限"+permissions[i]);
				return;
			}
		}
		if(run!=null) run.run();
	}

}
