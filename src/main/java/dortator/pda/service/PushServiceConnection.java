/*
 * Broker connection lifecycle used by MQTTPushService; MQTTConnection implements it.
 */
package dortator.pda.service;

public interface PushServiceConnection {
	void connect();
	void disconnect();
	public boolean isConnected();
}
