/*
 * Base for native services callable from the web view: invoke finds a public method by action name
 * and argument count, coerces numeric arguments to the parameter types, and calls it reflectively.
 * Results go back to the page through the host's web view, keyed by callback id, while lifecycle
 * hooks default to doing nothing. The host AppInterface supplies activity, context and web view.
 */
package dortator.adr.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;

public abstract class AppPlugin {
	static final String TAG = "AppPlugin";
	final String name;
	public final AppInterface apps;
	/**
	 * Lazily filled from getClass().getMethods() by getMethods or invoke, so lookups cover every
	 * public method, inherited ones included.
	 */
	private Method[] methods;

	protected AppPlugin(String name, AppInterface apps) {
		this.apps = apps;
		this.name = name;
	}

	public Activity getActivity() {
		return apps.getActivity();
	}

	public AppWebView getWebView() {
		return apps.getWebView();
	}

	public Context getContext() {
		return apps.getContext();
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		if (this.apps != null) {
			this.apps.startActivityForResult(this, intent, requestCode);
		}
	}

	protected final String getServiceName() {
		return name;
	}

	protected String[] getActions() {
		return null;
	}

	protected String[] getAsynActions() {
		return null;
	}

	protected String[] getWindowActions() {
		return null;
	}

	protected void getConstants(Map<String, Object> values) {
	}

	Method[] getMethods() {
		if (methods == null) {
			methods = getClass().getMethods();
		}
		return methods;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

	}

	public void onDestroy() {

	}

	public void onReset() {

	}

	public void onPause(boolean multitasking) {

	}

	public void onResume(boolean multitasking) {

	}

	protected Object onMessage(String id, Object data) {

		return null;
	}

	protected void onPageFinished() {
	}

	protected void onNewIntent(Intent intent) {
	}

	protected void onActivityCreate() {

	}

	protected void onActivityDestroy() {

	}

	Object invoke(String action, Object[] args) throws Throwable {
		int nArgs = args == null ? 0 : args.length;
		if (methods == null) {
			methods = getClass().getMethods();
		}
		Method actionMethod = null;
		for (Method method : methods) {
			// The first public method with the action's name and matching parameter count wins;
			// getMethods gives no fixed order, so overloads of equal arity are ambiguous.
			if (action.equals(method.getName()) && method.getParameterTypes().length == nArgs) {
				actionMethod = method;
				break;
			}
		}
		if (actionMethod == null) {
			throw new IllegalArgumentException("No action " + getClass().getName() + "." + action + Arrays.toString(args));
		}

		Class[] paramTypes = actionMethod.getParameterTypes();
		for (int i = 0; i < nArgs; i++) {
			if (args[i] != null) {
				Class paramType = paramTypes[i];
				// Conversion happens only for non-null arguments bound to a numeric wrapper or
				// primitive parameter; a primitive type never equals an argument's class, so such
				// arguments always go through toNumber. Other argument types are left unchanged.
				if ((args[i].getClass() != paramType) && (Number.class.isAssignableFrom(paramType) || paramType.isPrimitive())) {
					if (args[i] instanceof Number) {
						args[i] = toNumber((Number) args[i], paramType);
					} else if (args[i] instanceof String) {
						// A numeric string such as "12" becomes BigDecimal 12 and then Integer 12
						// for an int parameter; a non-numeric string throws NumberFormatException.
						args[i] = toNumber(new BigDecimal((String) args[i]), paramType);
					}
				}
			}
		}
		return actionMethod.invoke(this, args);
	}

	@SuppressWarnings("unchecked")
	private static Number toNumber(Number value, Class valueType) {
		Class cls = value.getClass();
		if (valueType != cls) {
			if (valueType == Integer.class || valueType == int.class) {
				value = value.intValue();
			} else if (valueType == Short.class || valueType == short.class) {
				value = value.shortValue();
			} else if (valueType == Long.class || valueType == long.class) {
				value = value.longValue();
			} else if (valueType == Byte.class || valueType == byte.class) {
				value = value.byteValue();
			} else if (valueType == Float.class || valueType == float.class) {
				value = value.floatValue();
			} else if (valueType == Double.class || valueType == double.class) {
				value = value.doubleValue();
			} else if (valueType == BigInteger.class) {
				value = BigInteger.valueOf(value.longValue());
			} else if (valueType == BigDecimal.class) {
				if ((value instanceof Integer) || (value instanceof Long) || (value instanceof Short) || (value instanceof Byte)) {
					value = BigDecimal.valueOf(value.longValue());
				} else {
					if (cls == BigInteger.class) {
						value = new BigDecimal((BigInteger) value);
					} else {
						// Double 0.1 becomes BigDecimal 0.1 through its string form, not the exact
						// binary value.
						value = new BigDecimal(value.toString());
					}
				}
			}
		}
		return value;
	}

	/**
	 * The web view is fetched from the host on every call.
	 */
	public void sendPluginResult(String callbackId, boolean status, Object value, int cstatus) {
		apps.getWebView().sendPluginResult(status, value, callbackId, cstatus);
	}

	public void sendPluginResult(String callbackId, String method, Object value, int cstatus) {
		apps.getWebView().sendPluginResult(method, value, callbackId, cstatus);
	}

	public void success(String callbackId, Object message) {
		sendPluginResult(callbackId, true, message, 0);
	}

	public void success(String callbackId) {
		sendPluginResult(callbackId, true, null, 0);
	}

	public void error(String callbackId, Object message) {
		sendPluginResult(callbackId, false, message, 0);
	}

	public void error(String callbackId, Object message, int cstatus) {
		sendPluginResult(callbackId, false, message, cstatus);
	}

	public void error(String callbackId, int cstatus, Object message) {
		sendPluginResult(callbackId, false, message, cstatus);
	}

	public void runOnUiThread(Runnable run) {
		apps.getActivity().runOnUiThread(run);
	}
}
