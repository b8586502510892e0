/*
 * Exposes plugins to JavaScript in a WebView: exec decodes a JSON array of arguments, finds the
 * plugin for the service, invokes the action and returns the result as JSON. Errors are not thrown
 * to the page; the underlying throwable is JSON-encoded and returned instead.
 */
package dortator.adr.app;

import android.webkit.JavascriptInterface;

import org.json.JSONException;

import dortator.commons.util.ExceptionUtils;
import dortator.commons.util.JSON;

public class ExposedJsApi {

	final PluginManager pluginManager;

	public ExposedJsApi(PluginManager pluginManager) {
		this.pluginManager = pluginManager;
	}

	@JavascriptInterface
	public String getAPI() {
		return pluginManager.getAPI();
	}

	@JavascriptInterface
	public String exec(String service, String action, String arguments)
			throws JSONException {
		String retval;

		try {
			Object[] args;
			if (arguments == null) {
				args = new Object[0];
			} else {
				// Arguments must be a JSON array; anything else fails the cast and comes back as
				// an encoded error.
				args = (Object[]) JSON.decode(arguments);
			}
			AppPlugin plugin = pluginManager
					.getAppPlugin(service);
			if (plugin == null) {
				throw new IllegalArgumentException("No service " + service);
			}
			Object result = plugin.invoke(action, args);

			retval = result == null ? null : JSON.encode(result);
		} catch (Throwable ex) {
			Throwable th = ExceptionUtils.getThrowable(ex);
			th.printStackTrace();
			retval = JSON.encode(th);
		}
		return retval;
	}

	@JavascriptInterface
	public void historyBack() {
		pluginManager.apps.getWebView().backHistory();
	}
}
