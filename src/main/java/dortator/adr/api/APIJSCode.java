/*
 * Generates JavaScript function source that forwards calls to the native bridge's sync or async
 * exec entry, with the service and action names as string literals; the constructors pass it to
 * JSCode.
 */
package dortator.adr.api;

import dortator.adr.util.JSCode;
import dortator.commons.util.JSON;

public class APIJSCode extends JSCode {
	public static final String NativeAPIExecName = "Xjs.NativeAPI.exec";
	public static final String NativeAPIASynExecName = "Xjs.NativeAPI.asynexec";

	public APIJSCode(String service, String action) {
		super(buildJSExecFunc(service, action, false));
	}

	public APIJSCode(String service, String action, boolean asyn) {
		super(buildJSExecFunc(service, action, asyn));
	}

	/**
	 * For service "a", action "b" and asyn false this yields function(){return
	 * Xjs.NativeAPI.exec("a","b",arguments);}, forwarding whatever the caller passes.
	 */
	public static String buildJSExecFunc(String service, String action, boolean asyn) {
		return asyn ? ("function(){return " + NativeAPIASynExecName + "(\"" + service + "\",\"" + action + "\",arguments);}")
				: ("function(){return " + NativeAPIExecName + "(\"" + service + "\",\"" + action + "\",arguments);}");
	}

	public static String buildJSExecFunc(String service, String action, String[] paramNames,Object[] args) {
		StringBuffer sb = new StringBuffer("function(");
		if (paramNames != null) {
			for (int j = 0; j < paramNames.length; j++) {
				if (j > 0) {
					sb.append(',');
				}
				sb.append(paramNames[j]);
			}
		}
		// Declared parameters are not forwarded; non-null args are JSON-encoded after the action
		// as the call's third argument.
		sb.append("){return ").append(NativeAPIExecName).append("(\"").append(service).append("\",\"").append(action).append('\"');
		if (args != null) {
			sb.append(',');
			JSON.encodeObject(sb, args);
		}
		sb.append(");}");
		return sb.toString();
	}

}
