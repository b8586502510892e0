/*
 * Receives one push message's url, title and text; MQTTPushService implements it.
 */
package dortator.pda.service;

public interface PushDataCallback {
	public void pushData(String url, String title, String message);
}
