/*
 * Holds one shared set of settings built from the res/xml/config.xml resource and a
 * "WebApps.Config" SharedPreferences file. plugin elements map a service name to a class name;
 * every other element's attributes are flattened into "tag.attr" keys after ${Config.key}
 * references are resolved. After the XML, saved "config."-prefixed preferences override those
 * keys, the app version is recorded to tell a first start or upgrade apart, and the logger level
 * is applied. Static getters return null while no instance exists; the preference helpers read and
 * write the same preferences file directly.
 */
package dortator.adr.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.provider.Settings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import dortator.adr.logger.Logger;
import dortator.commons.util.StrUtils;

public class Config {

	static final String TAG = "Config";

	public static boolean isUrlWhiteListed(String url) {
		return true;
	}

	/**
	 * Built once by init; clear drops it so the next init rebuilds everything from config.xml and
	 * preferences.
	 */
	private static Config instance;

	public static synchronized void clear() {
		instance = null;
	}

	/**
	 * Only the first call builds the instance; later calls, even with another context, leave it
	 * untouched.
	 */
	public static synchronized void init(AppInterface apps) {
		if (instance == null) {
			instance = new Config(apps.getContext());
		}
	}

	public static synchronized void init(Context ctx) {
		if (instance == null) {
			instance = new Config(ctx);
		}
	}

	private Config(Context ctx) {
		Logger.init(ctx);
		int id = ctx.getResources().getIdentifier("config", "xml",
				ctx.getPackageName());
		// Without a config.xml resource no settings are loaded and preferences are not read, so
		// initStart stays 0 and oldVersion stays null.
		if (id == 0) {
			Logger.i(TAG, "config.xml missing..");
		} else {
			XmlResourceParser xml = ctx.getResources().getXml(id);
			try {
				int eventType = xml.getEventType();

				while (eventType != XmlResourceParser.END_DOCUMENT) {
					if (eventType == XmlResourceParser.START_TAG) {

						String tag = xml.getName();

						if ("plugin".equals(tag)) {
							String className = xml.getAttributeValue(null,
									"className");

							String service = xml
									.getAttributeValue(null, "name");

							// The name attribute is the key; a later plugin element with the same
							// name replaces the earlier class name.
							pluginClassNames.put(service, className);
						} else {
							int numAtt = xml.getAttributeCount();
							// Resolve ${Config.xxx} references; unresolved ones are
							// retried in later passes and blanked in the last pass
							for (int pass = 0; pass < 4; pass++) {
								boolean lastPass = pass == 3;
								boolean needRetry = false;
								AttrLoop: for (int i = 0; i < numAtt; i++) {
									String key = xml.getAttributeName(i);
									String value = xml.getAttributeValue(i);

									if (value != null) {
										value = value.trim();

										for (;;) {
											int a = value.indexOf("${Config.");
											if (a < 0) {
												break;
											}
											// 9 is the length of "${Config.", so the key runs from
											// just after that prefix up to the closing brace; a
											// prefix with no closing brace is left as literal
											// text.
											int b = value.indexOf("}", a + 9);
											if (b < 0) {
												break;
											}

											String referenced = configs.get(value
													.substring(a + 9, b));
											if (referenced == null && !lastPass) {
												needRetry = true;
												continue AttrLoop;
											}
											value = value.substring(0, a)
													+ (referenced == null ? ""
															: referenced)
													+ value.substring(b + 1);
										}
									}

									// Values that are empty after trimming and substitution are
									// not stored, so they never replace an earlier value under the
									// same key.
									if (value != null && value.length() > 0) {
										configs.put(tag + "." + key, value);
									}
								}
								if (!needRetry) {
									break;
								}
							}
						}
					}
					eventType = xml.next();
				}
			} catch (Throwable ex) {
				Logger.e(TAG, "config.xml", ex);
				if (ex instanceof RuntimeException) {
					throw (RuntimeException) ex;
				} else {
					throw new RuntimeException(ex);
				}
			}
			// Preferences are applied after the XML so saved config.* values override those from
			// config.xml.
			SharedPreferences setting = ctx.getSharedPreferences(
					"WebApps.Config", Context.MODE_PRIVATE);
			updateConfig(ctx, setting);
			Object loggerLevel = configs.get("content.loggerLevel");
			if (loggerLevel != null) {
				String str = loggerLevel.toString();
				if (str.length() > 0) {
					try {
						// A non-numeric content.loggerLevel is ignored and the logger keeps its
						// current level.
						Logger.level = Integer.parseInt(str);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}

				}
			}

		}
	}

	final Map<String, String> pluginClassNames = new HashMap<String, String>();

	public static Map<String, String> getPluginClassNames() {
		return instance == null ? null : instance.pluginClassNames;
	}

	/**
	 * Keys are "element.attribute" from config.xml, with saved "config." preferences stored under
	 * their name without that prefix.
	 */
	final Map<String, String> configs = new HashMap<String, String>();

	public static Map<String, String> getConfigs() {
		return instance == null ? null : instance.configs;
	}

	public String getConfig(String name) {
		return configs.get(name);
	}

	public static boolean isDebug() {
		Object s = getConfigValue("diag.debug");
		return s != null && "true".equalsIgnoreCase(s.toString());
	}

	/**
	 * 1 when no app version was stored before, 2 when the stored version differs from the
	 * installed one, 0 otherwise.
	 */
	int initStart;

	String oldVersion;

	public int isInitStart() {
		return initStart;
	}

	/**
	 * Reads the previously saved version, then stores the current one, so the comparison in
	 * isInitStart gives a first start or upgrade only once per version.
	 */
	private void updateConfig(Context context, SharedPreferences setting) {
		if (setting != null) {
			Map<String, ?> all = setting.getAll();
			for (String name : all.keySet()) {
				if ("AppVersion".equals(name)) {
					oldVersion = (String) all.get(name);
				} else if (name.startsWith("config.")) {
					configs.put(name.substring(7), (String) all.get(name));
				}
			}
			// Cleared so the poll URL is rebuilt from the merged settings on next request.
			pollMessageURL = null;
			String curver = null;
			PackageManager pm = context.getPackageManager();
			try {
				PackageInfo packInfo = pm
						.getPackageInfo(context.getPackageName(), 0);
				curver = packInfo.versionName;
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			if (curver == null) {
				curver = "1.0";
			}
			setting.edit().putString("AppVersion", curver).commit();

			initStart = isInitStart(context, oldVersion, curver);
		}
	}

	private String pollMessageURL;

	/**
	 * Cached after the first build; when pushservice.pollURL is missing or blank, null is returned
	 * and nothing is cached. A package "dortator.apps.notes" gives APPID "notes" by dropping the
	 * 14-character prefix, and DEVICEID is the Android ID; both fill ${APPID} and ${DEVICEID} in
	 * the URL.
	 */
	private String _getPollMessageURL(Context ctx) {
		if (pollMessageURL == null) {
			String url = configs.get("pushservice.pollURL");
			if (url == null
					|| (url = url.trim()).length() == 0) {
				return null;
			} else {
				String appid;
				String packageName = ctx.getPackageName();
				if (packageName.startsWith("dortator.apps.")) {
					appid = packageName.substring(14);
				} else {
					appid = packageName;
				}
				String deviceid = Settings.Secure.getString(
						ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
				Map macroMap = new HashMap();
				macroMap.put("APPID", appid);
				macroMap.put("DEVICEID", deviceid);
				pollMessageURL = StrUtils.macroReplace(url, macroMap, "${",
						"}");
			}
		}
		return pollMessageURL;
	}

	/**
	 * Makes the stored config.* preferences match data: changed values are written, stored
	 * config.* keys missing from data are removed, and keys without that prefix are ignored.
	 * Returns true only when something was committed; the loaded configs map is not updated here.
	 */
	public static boolean updateSharedPreferences(Context ctx,
			Map<String, Object> data) {
		boolean changed = false;
		SharedPreferences setting = ctx.getSharedPreferences("WebApps.Config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		for (String name : data.keySet()) {
			if (name.startsWith("config.")) {
				String oldValue = setting.getString(name, null);
				String newValue = (String) data.get(name);
				// The reference check covers both values being null; the equals check catches null
				// against non-null and unequal strings.
				if (newValue != oldValue
						&& (newValue == null || !newValue.equals(oldValue))) {
					editor = editor == null ? setting.edit() : editor;
					editor.putString(name, newValue);
				}
			}
		}
		Map<String, ?> all = setting.getAll();
		for (String name : all.keySet()) {
			if (name.startsWith("config.") && !data.containsKey(name)) {
				editor = editor == null ? setting.edit() : editor;
				editor.remove(name);
			}
		}
		if (editor != null) {
			editor.commit();
			changed = true;
		}
		return changed;
	}

	public static File getAppsDirectory(Context context) {
		return context.getDir("dortator.apps", Context.MODE_PRIVATE);
	}

	public static String getConfigValue(String string) {
		return instance == null ? null : instance.configs.get(string);
	}

	public static boolean isMqttEnabled() {
		return instance != null
				&& instance.configs.get("pushservice.mqttBrokerHost") != null;
	}

	/**
	 * Builds the instance from ctx when none exists yet.
	 */
	public static String getPollMessageURL(Context ctx) {
		if (instance == null) {
			init(ctx);
		}
		return instance._getPollMessageURL(ctx);
	}

	public static String getConfigPreference(Context context, String name) {
		SharedPreferences setting = context.getSharedPreferences(
				"WebApps.Config", Context.MODE_PRIVATE);
		return setting.getString(name, null);
	}

	public static boolean getBoolConfigPreference(Context context, String name) {
		SharedPreferences setting = context.getSharedPreferences(
				"WebApps.Config", Context.MODE_PRIVATE);
		return setting.getBoolean(name, false);
	}

	public static int getIntConfigPreference(Context context, String name) {
		SharedPreferences setting = context.getSharedPreferences(
				"WebApps.Config", Context.MODE_PRIVATE);
		return setting.getInt(name, 0);
	}

	public static void setConfigPreference(Context context, String name,
			String value) {
		SharedPreferences setting = context.getSharedPreferences(
				"WebApps.Config", Context.MODE_PRIVATE);
		// A null value removes the key rather than storing null.
		if (value == null) {
			setting.edit().remove(name).commit();
		} else {
			setting.edit().putString(name, value).commit();
		}
	}

	public static void setConfigPreference(Context context, String name,
			boolean value) {
		SharedPreferences setting = context.getSharedPreferences(
				"WebApps.Config", Context.MODE_PRIVATE);
		setting.edit().putBoolean(name, value).commit();
	}

	public static void setConfigPreference(Context context, String name,
			int value) {
		SharedPreferences setting = context.getSharedPreferences(
				"WebApps.Config", Context.MODE_PRIVATE);
		setting.edit().putInt(name, value).commit();
	}

	private static int isInitStart(Context context, String oldValue,
			String curValue) {

		if (oldValue == null || oldValue.length() == 0) {
			return 1;
		} else {
			PackageManager pm = context.getPackageManager();
			String curver = null;
			try {
				PackageInfo packInfo = pm.getPackageInfo(
						context.getPackageName(), 0);
				curver = packInfo.versionName;
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			if (curver == null) {
				curver = "1.0";
			}
			if (!(oldValue.equals(curver))) {
				return 2;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Builds the instance when needed; returns 0 if it still does not exist.
	 */
	public static int isInitStart(Context ctx) {
		if (instance == null) {
			init(ctx);
		}
		return instance == null ? 0 : instance.initStart;
	}

	public static String getOldVersion() {
		return instance == null ? null : instance.oldVersion;
	}
}
