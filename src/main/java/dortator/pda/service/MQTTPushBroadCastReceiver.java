/*
 * Starts MQTTPushService after device boot with an int extra type of 1, and runs a message poll
 * when the poll alarm set by that service fires.
 */
package dortator.pda.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dortator.adr.logger.Logger;

public class MQTTPushBroadCastReceiver extends BroadcastReceiver {

	public static final String PollMessageAction = "dortator.apps.PollMessage";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.i("MQTTPushBroadCastReceiver","action = " + action);
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Intent i = new Intent(context, MQTTPushService.class);
			i.putExtra("type", 1);
			context.startService(i);
		} else if (action.equals(PollMessageAction)) {
			// The poll does network I/O, so it runs on a new thread instead of the main thread
			// that calls onReceive; queryPushMessages is synchronized, so overlapping polls run
			// one at a time.
			new Thread() {
				public void run() {
					MQTTPushService.queryPushMessages(context);
				};
			}.start();
		}
	}
}
