/*
 * Gives the web layer device, app, configuration and system-service operations as a plugin.
 * getActions and getAsynActions list the offered method names, and the public methods below
 * implement them, mostly as direct reads of Build, PackageManager, Config or system services.
 * Construction builds and registers a phone-state receiver that posts "telephone" messages to the
 * web view, and the activity create and destroy hooks register and unregister it through the
 * registered flag. Session values live in a static map shared by all instances. Contact queries
 * run through a READ_CONTACTS permission request and return one map per contact, built from that
 * contact's data rows.
 */
package dortator.adr.plugins;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dortator.adr.api.CallbackContext;
import dortator.adr.app.AppActivity;
import dortator.adr.app.AppInterface;
import dortator.adr.app.AppPlugin;
import dortator.adr.app.AppUtils;
import dortator.adr.app.Config;
import dortator.adr.logger.Logger;
import dortator.adr.util.ApkInstall;
import dortator.adr.util.BasUtils;
import dortator.adr.view.ViewUtils;
import dortator.commons.util.StrUtils;

@SuppressLint("NewApi")
public class SysPlugin extends AppPlugin {
	public static final String TAG = "SysPlugin";

	public SysPlugin(String name, AppInterface apps){
		super(name, apps);

		// The receiver is registered right away on apps.getActivity(), so an activity must already
		// exist when the plugin is constructed.
		initTelephonyReceiver();
	}
	
	@Override
	protected String[] getActions() {
		// asynQueryContact is listed separately in getAsynActions because it reports through a
		// callback id rather than a return value.
		return new String[] { "getUuid", "getIMEI", "getPlatform", "getOSVersion", "getSDKVersion"
				,"getAppName", "getAppVersion", "getOldAppVersion"
				,"getModel", "getConfigs", "setSessionVal", "getSessionVal", "addShortcut", "removeShortcut"
				,"openSetting"
				, "getClipboardText", "setClipboardText",
				"startSendSMS",
				"getWebViewSetting", "setWebViewSetting",
				};
	}

	@Override
	protected String[] getAsynActions() {
		return new String[] { "asynQueryContact" };
	}

	public String getUuid(){
		return BasUtils.getDeviceUIID(apps.getActivity());
	}

	@SuppressLint("MissingPermission")
	public String getIMEI() {
		TelephonyManager tm = (TelephonyManager) apps.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Returns null when no telephony service is available; otherwise returns the platform
		// device id.
		return tm == null ? null : tm.getDeviceId();
	}

	public String getOSVersion(){
		return Build.VERSION.RELEASE;
	}

	public int getSDKVersion(){
		return Build.VERSION.SDK_INT;
	}

	public String getPlatform(){
		return "Android";
	}

	public String getModel(){
		return Build.MODEL;
	}

	public String getAppVersion() throws PackageManager.NameNotFoundException {
		PackageManager packageManager = apps.getActivity().getPackageManager();
		// Flag 0 asks for no extra PackageInfo sections, since only versionName is read; an
		// unknown package raises the declared NameNotFoundException.
		PackageInfo packInfo = packageManager.getPackageInfo(apps.getActivity().getPackageName(), 0);
		return packInfo.versionName;
	}

	public String getAppName(){
		// This is the package name, not the user-visible application label.
		return apps.getActivity().getPackageName();
	}

	public String getOldAppVersion(){
		return Config.getOldVersion();
	}
	
	@Override
	public void onDestroy() {

	}

	@Override
	public void onActivityCreate() {
		// The constructor already registered and set the flag, so this only registers again after
		// onActivityDestroy has cleared it.
		if (!registered && telephonyReceiver != null){
			apps.getActivity().registerReceiver(telephonyReceiver, intentFilter);
			registered = true;
		}
	}

	@Override
	public void onActivityDestroy() {
		// Unregistering a receiver that isn't registered throws IllegalArgumentException, hence
		// the flag check.
		if (registered){
			apps.getActivity().unregisterReceiver(telephonyReceiver);
			registered = false;
		}
	}
	BroadcastReceiver telephonyReceiver = null;
	IntentFilter intentFilter;
	boolean registered;
	
	private void initTelephonyReceiver() {
		intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		telephonyReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
	            // A missing extra or any state other than the three handled values posts nothing
	            // to the web view.
	            if (intent != null && intent.getAction().equals(
	                    TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
	                // 电话状态
	                String strStatusExtra = TelephonyManager.EXTRA_STATE;
	                if (!intent.hasExtra(strStatusExtra)) {
	                    return;
	                }
	                // The variable that held the extra's key now holds its value, the state string
	                // that is compared below.
	                strStatusExtra = intent.getStringExtra(strStatusExtra);
	                // 振铃
	                if (strStatusExtra.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
	                	Logger.i(TAG,"Telephone RINGING");
	                	getWebView().postMessage("telephone","ringing");
	                } else if (strStatusExtra
	                        .equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
	                	// offhook
	                	Logger.i(TAG,"Telephone OFFHOOK");
	                	getWebView().postMessage("telephone","offhook");
	                } else if (strStatusExtra
	                        .equals(TelephonyManager.EXTRA_STATE_IDLE)) {
	                    // 空闲
	                	Logger.i(TAG,"Telephone IDLE");
	                	getWebView().postMessage("telephone","idle");
	                }
	            }
			}
		};
		apps.getActivity().registerReceiver(telephonyReceiver, intentFilter);
		registered = true;
	}
	
	public Map getConfigs(){
		return Config.getConfigs();
	}
	public Object getConfig(String name){
		return Config.getConfigValue(name);
	}
	/**
	 * Stores the value as a string preference; keys starting with "config." also update the
	 * in-memory config map under the unprefixed name. For example, "config.theme" with "dark"
	 * stores "config.theme" and puts "theme" → "dark", and a null value removes "theme".
	 */
	public void setConfig(String name, Object value){
		Config.setConfigPreference(apps.getContext(), name, value == null ? null : value.toString());
		if (name.startsWith("config.")) {
			if (value == null)
				Config.getConfigs().remove(name.substring("config.".length()));
			else
				Config.getConfigs().put(name.substring("config.".length()), value.toString());
		}
	}

	public void addShortcut(String shortcutName, String packageName, String appClass){
		try {
			ApkInstall.addShortcut(shortcutName, apps.getContext(), packageName, appClass);
		}catch(Throwable ex){
			// Runtime exceptions pass through unchanged, while checked exceptions and errors are
			// printed and wrapped, so callers only ever see unchecked failures.
			if (ex instanceof RuntimeException)
				throw (RuntimeException)ex;
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
	public void removeShortcut(String shortcutName, String packageName, String appClass){
		ApkInstall.removeShortcut(shortcutName, apps.getContext(), packageName, appClass);
	}

	/**
	 * Static, so every plugin instance shares one map; it stays null until the first non-null set,
	 * and reads before then return null.
	 */
	public static Map<String, Object> sessionValues;
	public static Object getSessionVal(String name){
		return sessionValues == null ? null : sessionValues.get(name);
	}
	public static void setSessionVal(String name, Object val){
		// Setting null deletes the key, so the map never holds null values.
		if (val == null){
			if (sessionValues != null)
				sessionValues.remove(name);
		}
		else {
			if (sessionValues == null)
				sessionValues = new HashMap();
			sessionValues.put(name, val);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public String getClipboardText(){
		ClipboardManager cmb = (ClipboardManager)apps.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence text = cmb.getText();
		// Returns an empty string rather than null when the clipboard has no text.
		return text == null ? "" : text.toString();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setClipboardText(String text){
		ClipboardManager cmb = (ClipboardManager)apps.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(text);
	}

	public void openSetting(int type){
		openSetting(type, null);
	}
	public void openSetting(int type, String toast){
		if (toast != null) {
			ViewUtils.showToast(apps.getActivity(), toast);
		}
		String action = null;
		// Type 1 opens wireless settings and type 2 opens Wi-Fi settings; any other type returns
		// without starting an activity, though a given toast has already been shown.
		switch(type){
		case 1: action = android.provider.Settings.ACTION_WIRELESS_SETTINGS; break;
		case 2: action = android.provider.Settings.ACTION_WIFI_SETTINGS; break;
		default:
			return;
		}
		apps.getActivity().startActivity(new Intent(action));
	}

	public void showSoftInput(boolean show){
		showSoftInput(show, 0);
	}
	public void showSoftInput(boolean show, int flags){
		InputMethodManager imm = (InputMethodManager) apps.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = apps.getActivity().getCurrentFocus();
		if (show) {
			imm.showSoftInput(view, flags);
		} else {
			// Hiding needs a window token, so the decor view stands in when no view has focus.
			imm.hideSoftInputFromWindow((view == null ? apps.getActivity().getWindow().getDecorView() : view).getApplicationWindowToken(), flags);
		}
	}
	
	public void setSoftInputMode(final int mode){
		// Window changes are posted with runOnUiThread, and the mode is captured as a final value
		// for the Runnable.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				apps.getActivity().getWindow().setSoftInputMode(mode);
			}});
	}
	
	public void startSendSMS(String number, String message){
		AppUtils.startSMSActivity(apps.getContext(), number, message);
	}

	public void setBackButtonVisible(boolean visible){
		apps.getWebView().setBackButtonVisible(visible);
	}

	public void disableTouchMove(int mode){
		apps.getWebView().disableTouchMove(mode);
	}

	public void setWebViewSetting(String name, Object val){
		// Only "textZoom" is recognized and its value must be a Number; any other name is ignored.
		switch(name){
			case "textZoom":
				getWebView().getSettings().setTextZoom(((Number)val).intValue());
				break;
		}
	}

	public Object getWebViewSetting(String name){
		Object r = null;
		switch(name){
			case "textZoom":
				r = getWebView().getSettings().getTextZoom();
				break;
		}
		// Unknown names return null.
		return r;
	}

	public void asynQueryContact(final String callbackId, final Map opts){
		Runnable run = new Runnable(){

			@Override
			public void run() {
				_doAsynQueryContact(callbackId, opts);
			}};

		// The query is handed to runOnRequestPermissions together with the READ_CONTACTS
		// permission rather than run directly.
		apps.runOnRequestPermissions(AppActivity.REQUEST_CONTACT_CODE, new String[]{"android.permission.READ_CONTACTS"}, run);
	}
	private void _doAsynQueryContact(final String callbackId, final Map opts){
		Map[] contacts;
		try {
			// Any failure in the query is sent to the callback as an error message; otherwise the
			// whole contact array is sent as the success result.
			contacts = queryContact();
		}
		catch (Throwable ex){
			new CallbackContext(callbackId, apps.getWebView()).error(ex.getMessage());
			return ;
		}

		new CallbackContext(callbackId, apps.getWebView()).success(contacts);
	}
	public Map[] queryContact(){
		return queryContact(null);
	}
	@SuppressLint("NewApi")
	public Map[] queryContact(Map opts) {
		// Works in two levels: one pass over the contacts table, and for each contact a query of
		// its data rows that fills the same map.
		List<Map> contacts = new ArrayList<Map>();
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		ContentResolver resolver = getContext().getContentResolver();
		Cursor cursor = resolver.query(uri, null, null, null, null);
		String id, name;
		try {
			// getColumnIndex returns -1 for absent columns, which is why each optional column is
			// checked for >= 0 before it is read.
			int jcol_id = cursor.getColumnIndex(ContactsContract.Contacts._ID);
			int jcol_sort_key = cursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY);
			int jcol_sort_key_alt = cursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_ALTERNATIVE);
			int jcol_photo_thumb_uri = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
			int jcol_photo_uri = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
			while (cursor.moveToNext()) {
				id = String.valueOf(cursor.getInt(jcol_id));
				Map m = new HashMap();
				m.put("contact_id", cursor.getInt(jcol_id));
				if (jcol_sort_key >= 0)
					m.put("sort_key", cursor.getString(jcol_sort_key));
				if (jcol_sort_key_alt >= 0)
					m.put("sort_key_alt", cursor.getString(jcol_sort_key_alt));
				String photo_thumb_uri = null, photo_uri = null;
				if (jcol_photo_thumb_uri >= 0)
					photo_thumb_uri = cursor.getString(jcol_photo_thumb_uri);
				if (jcol_photo_uri >= 0)
					photo_uri = cursor.getString(jcol_photo_uri);
				if (photo_thumb_uri != null)
					m.put("photo_thumb_uri",photo_thumb_uri);
				if (photo_uri != null)
					m.put("photo_uri",photo_uri);

				{
					// Each data row holds the value in data1, a type code in data2, and a mimetype
					// that decides the map key.
					uri = Uri.parse("content://com.android.contacts/contacts/"
							+ id + "/data");
					Cursor dataCursor = resolver.query(uri,
							new String[] { "data1", "data2", "data3", "data4","mimetype" }, null,
							null, null);
					try {
						String data1;
						String data2;
						String mimetype;
						while (dataCursor.moveToNext()) {
							data1 = dataCursor.getString(dataCursor.getColumnIndex("data1"));

							// Rows with no data1 value add nothing to the map.
							if (data1 == null)
								continue;

							data2 = dataCursor.getString(dataCursor.getColumnIndex("data2"));
							mimetype = dataCursor.getString(dataCursor.getColumnIndex("mimetype"));

							// The key is the mimetype part after the last '/', with a trailing
							// "_v" plus one character removed: "vnd.android.cursor.item/phone_v2"
							// becomes "phone" and ".../email_v2" becomes "email", and then invalid
							// identifier characters are replaced with '_'.
							int idx = mimetype.lastIndexOf('/');
							if (idx < 0)
								name = mimetype;
							else
								name = mimetype.substring(idx+1);
							if (name.length() > 3 && name.charAt(name.length()-3) == '_' && name.charAt(name.length()-2)=='v')
								name = name.substring(0, name.length()-3);
							name = StrUtils.replaceInvalidIDChars(name, '_');
							// Phone numbers go into a String array indexed by the data2 type code
							// (0 when it can't be read as a number); other keys join repeated
							// values with commas, so two emails become "first,second".
							if ("phone".equals(name)) {
								put(m, name, StrUtils.obj2int(data2, 0), data1);
							} else {
								Object old = m.get(name);
								if (old != null)
									data1 = old + "," + data1;

								m.put(name, data1);
							}
						}

						// The map is added once per contact, after all of that contact's data rows
						// have been merged.
						contacts.add(m);
					} finally {
						dataCursor.close();
					}
				}
			}
		} finally {
			cursor.close();
		}
		// Result order follows the contacts cursor.
		return contacts.toArray(new Map[contacts.size()]);
	}

	/**
	 * Negative indexes and null values are ignored. When the index is past the end, the array
	 * grows to idx+1 with the old entries copied and the new slots null: length 3 with idx 7
	 * becomes length 8. A second value in an occupied slot is appended after a comma.
	 */
	static void put(Map m, String name, int idx, String v) {
		if (idx >= 0 && v != null) {
			String[] values = (String[]) m.get(name);
			if (values == null || idx >= values.length) {
				String[] old = values;
				values = new String[idx + 1];
				if (old != null)
					System.arraycopy(old, 0, values, 0, old.length);
				// The new array is stored back because the map still refers to the old, shorter
				// one.
				m.put(name, values);
			}

			if (values[idx] == null)
				values[idx] = v;
			else
				values[idx] = values[idx] + "," + v;
		}
	}
	
}
