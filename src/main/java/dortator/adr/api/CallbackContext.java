/*
 * Binds one callback id to an AppWebView so a native call can report its outcome to the page:
 * success sends status true and error sends false, each with cstatus 0 unless one is given.
 */
package dortator.adr.api;

import dortator.adr.app.AppWebView;

public class CallbackContext {
	private final String callbackId;
	private final AppWebView webView;
	private int changingThreads;

	public CallbackContext(String callbackId, AppWebView webView) {
		this.callbackId = callbackId;
		this.webView = webView;
	}

	public boolean isChangingThreads() {
		return changingThreads > 0;
	}

	public String getCallbackId() {
		return callbackId;
	}

	public void sendPluginResult(boolean status, Object value, int cstatus) {
		webView.sendPluginResult(status, value, callbackId, cstatus);
	}

	/**
	 * Sends under a named method instead of a true/false status, still tagged with this callback
	 * id.
	 */
	public void sendPluginResult(String method, Object value, int cstatus) {
		webView.sendPluginResult(method, value, callbackId, cstatus);
	}

	public void success(Object message) {
		sendPluginResult(true, message, 0);
	}

	public void success() {
		sendPluginResult(true, null, 0);
	}

	public void error(Object message) {
		sendPluginResult(false, message, 0);
	}

	public void error(Object message, int cstatus) {
		sendPluginResult(false, message, cstatus);
	}

	public void error(int cstatus, Object message) {
		sendPluginResult(false, message, cstatus);
	}
}
