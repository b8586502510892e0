/*
 * Fans each broadcast this receiver gets out to a static, process-wide list of listeners, which
 * other code adds and removes through the static methods. onReceive logs the action and data
 * string, then calls each listener registered at that moment.
 */
package dortator.pda.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import dortator.adr.logger.Logger;

public class AppBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Shared by every instance of the receiver, so listeners registered once receive broadcasts
	 * from any instance the system creates.
	 */
	final static List<BroadcastReceiverListener> broadcastReceiverListeners = new ArrayList<BroadcastReceiverListener>();

	public static void addBroadcastReceiverListener(
			BroadcastReceiverListener l) {
		// Duplicates are skipped by an equals-based lookup, so a listener added twice is still
		// called once per broadcast.
		if (broadcastReceiverListeners.indexOf(l) < 0) {
			broadcastReceiverListeners.add(l);
		}
	}

	public static void removeBroadcastReceiverListener(
			BroadcastReceiverListener l) {
		broadcastReceiverListeners.remove(l);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.i("AppBroadcastReceiver", "onReceive:"+intent.getAction()+"("+intent.getDataString() +")");
		// Iterating over a copy lets a listener add or remove listeners inside its callback
		// without a ConcurrentModificationException on the shared list.
		for (BroadcastReceiverListener l : new ArrayList<BroadcastReceiverListener>(broadcastReceiverListeners)) {
			l.onReceive(context, intent);
		}
	}

}
