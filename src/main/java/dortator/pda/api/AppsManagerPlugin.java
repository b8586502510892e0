/*
 * Hands installApp, uninstallApp and getInstalledApps to AppsManager's static methods with the
 * plugin's context, and lets their IOExceptions reach the caller.
 */
package dortator.pda.api;

import java.io.IOException;
import java.util.Map;

import dortator.adr.app.AppInterface;
import dortator.adr.app.AppsManager;

public class AppsManagerPlugin extends dortator.adr.app.AppPlugin {

	public AppsManagerPlugin(String name,AppInterface apps) {
		super(name,apps);
	}

	protected String[] getActions()
	{
		return new String[] {"installApp","uninstallApp","getInstalledApps","getAppConfig"};
	}
	
	public void installApp(String appURL) throws IOException {
		AppsManager.installApp(appURL, apps.getContext());
	}
	public void uninstallApp(String appid) {
		AppsManager.uninstallApp(appid, apps.getContext());
	}
	public Map[] getInstalledApps() throws IOException {
		return AppsManager.getInstalledApps(apps.getContext());
	}
	
}
