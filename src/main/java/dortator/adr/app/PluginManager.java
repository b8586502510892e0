/*
 * Loads the plugin classes listed by Config through reflection and keys them by name. It then
 * turns their constants and action names into a JSON description of the native API, which getAPI
 * hands out. Lifecycle, intent, message and page-finished events from the host are passed on to
 * each loaded plugin. The static mPluginManager holds this instance only from a resume, reset,
 * activity create or activity start until the next pause or destroy. sendPluginResult reaches the
 * web view only within that window.
 */
package dortator.adr.app;

import android.content.Intent;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import dortator.adr.api.APIJSCode;
import dortator.adr.logger.Logger;
import dortator.commons.util.JSON;

public class PluginManager {
	static final String TAG = "PluginManager";
	static PluginManager mPluginManager;
	public final AppInterface apps;
	private final Map<String, AppPlugin> appPlugins = new HashMap<String, AppPlugin>();
	/**
	 * JSON text built by initAppPlugins. It stays null until the plugins are loaded, so it also
	 * serves as the flag that loading has happened.
	 */
	String api;

	public PluginManager(AppInterface apps) {
		this.apps = apps;
	}
	private void initAppPlugins(){
		if(api==null){
			Config.init(apps);
			Map<String, String> pluginClassNames = Config.getPluginClassNames();
			Set<String> keys = pluginClassNames.keySet();
			for (String name : keys) {
				String clsname = pluginClassNames.get(name);
				try {
					// Each plugin class needs a public constructor taking (String, AppInterface).
					// A class that is missing, lacks that constructor or throws is logged and
					// skipped, and loading goes on with the rest.
					Class<?> cls = Class.forName(clsname);
					Constructor<AppPlugin> constructor = (Constructor<AppPlugin>) cls.getConstructor(String.class,AppInterface.class);
					AppPlugin plugin = constructor.newInstance(name, apps);
					// A null key from the config falls back to the name the plugin reports for
					// itself.
					if (name == null)
						name = plugin.getServiceName();
					appPlugins.put(name, plugin);
				} catch (Throwable e1) {
					e1.printStackTrace();
					Logger.e(TAG, name + ":" + clsname, e1);
				}
			}
			// Builds {nativeAPI: {deviceType: 1, <plugin>: {constants and actions}}, <window
			// action>: ...}. For example, plugin camera with action take yields
			// nativeAPI.camera.take as an APIJSCode for camera/take.
			Map<String, Object> api = new HashMap<String, Object>();
			Map<String, Object> wapi = new HashMap<String, Object>();
			wapi.put("nativeAPI", api);
			api.put("deviceType", 1);

			String[] names;
			for (String sn : appPlugins.keySet()) {
				AppPlugin sp = appPlugins.get(sn);
				Map<String, Object> sapi = new HashMap<String, Object>();
				api.put(sn, sapi);
				sp.getConstants(sapi);
				names = sp.getActions();
				if (names != null) {
					for (String mn : names) {
						// Entries put by getConstants win over an action of the same name, and
						// sync actions win over async ones of the same name.
						if (sapi.get(mn) == null) {
							sapi.put(mn, new APIJSCode(sn, mn));
						}
					}
				}
				names = sp.getAsynActions();
				if (names != null) {
					for (String mn : names) {
						if (sapi.get(mn) == null) {
							sapi.put(mn, new APIJSCode(sn, mn,true));
						}
					}
				}
				names = sp.getWindowActions();
				if (names != null) {
					for (String mn : names) {
						// Window actions sit at the top level beside nativeAPI. Same-named window
						// actions from two plugins therefore overwrite each other in map iteration
						// order.
						wapi.put(mn, new APIJSCode(sn, mn));
					}
				}
			}
			this.api = JSON.encode(wapi);
		}
	}
	public void init() {
		Logger.d(TAG, "init()");
		// A second call does not reload anything; it pauses and then destroys the plugins already
		// loaded.
		if (api == null) {
			initAppPlugins();
		} else {
			this.onPause(false);
			this.onDestroy();
		}
	}
	public String getAPI(){
		return api;
	}
	public AppPlugin getAppPlugin(String name) {
		if (appPlugins == null)
			return null;
		return appPlugins.get(name);
	}

	public Map<String, AppPlugin> getAppPlugins() {
		return appPlugins;
	}

	public void onPause(boolean multitasking) {
		mPluginManager = null;
		if (appPlugins != null) {
			for (AppPlugin plugin : appPlugins.values()) {
				plugin.onPause(multitasking);
			}
		}
	}

	public void onReset() {
		mPluginManager = this;
		if (appPlugins != null) {
			for (AppPlugin plugin : appPlugins.values()) {
				plugin.onReset();
			}
		}
	}

	public void onNewIntent(Intent intent) {
		if (appPlugins != null) {
			for (AppPlugin plugin : appPlugins.values()) {
				plugin.onNewIntent(intent);
			}
		}
	}
	public void onResume(boolean multitasking) {
		mPluginManager = this;
		if (appPlugins != null) {
			for (AppPlugin plugin : appPlugins.values()) {
				plugin.onResume(multitasking);
			}
		}
	}
	public static PluginManager getAppPluginManager(){
	   return mPluginManager;
	}
	public static void sendPluginResult(String resultStatus, Object value, String callbackId, int cstatus) {
		// The result is dropped while no instance is registered, for example after onPause or
		// onDestroy.
		if(mPluginManager!=null)
			mPluginManager.apps.getWebView().sendPluginResult(resultStatus, value, callbackId, cstatus);
	}

	public void onDestroy() {
		mPluginManager = null;
		if (appPlugins != null) {
			for (AppPlugin plugin : appPlugins.values()) {
				plugin.onDestroy();
			}
		}
	}

	public void onActivityCreate() {
		mPluginManager = this;
		if (appPlugins != null) {
			for (AppPlugin plugin : appPlugins.values()) {
				plugin.onActivityCreate();
			}
		}
	}

	public void onActivityStart() {
		mPluginManager = this;
	}

	public void onActivityDestroy() {
		mPluginManager = null;
		if (appPlugins != null) {
			for (AppPlugin plugin : appPlugins.values()) {
				plugin.onActivityDestroy();
			}
		}
	}

	public Object postMessage(String id, Object data) {
		// The host app gets the first chance to answer. Otherwise the plugins are asked in map
		// order, and the first non-null reply ends the search.
		Object obj = apps.onMessage(id, data);
		if (obj == null) {
			if (appPlugins != null) {
				for (AppPlugin plugin : appPlugins.values()) {
					obj = plugin.onMessage(id, data);
					if (obj != null)
						break;
				}
			}
		}
		return obj;
	}

	public void fireOnPageFinished() {
		if (appPlugins != null) {
			for (AppPlugin plugin : appPlugins.values()) {
				plugin.onPageFinished();
			}
		}
	}
}
