package dortator.pda.service;

public abstract interface PushDataCallback {
	public void pushData(String url, String title, String message);
}
