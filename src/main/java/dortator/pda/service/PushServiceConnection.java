package dortator.pda.service;

public abstract interface PushServiceConnection {
	void connect();
	void disconnect();
	public boolean isConnected();
}
