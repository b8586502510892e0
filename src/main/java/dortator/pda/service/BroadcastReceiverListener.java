/*
 * Callback for broadcasts that AppBroadcastReceiver forwards to its registered listeners.
 */
package dortator.pda.service;

import android.content.Context;
import android.content.Intent;

public interface BroadcastReceiverListener {
	public void onReceive(Context context, Intent intent);
}
