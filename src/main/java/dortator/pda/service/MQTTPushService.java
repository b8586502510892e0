/*
 * Android service that keeps push delivery running in two ways that can be enabled together: an
 * MQTTConnection whose messages become notifications through pushData, and a repeating alarm that
 * makes MQTTPushBroadCastReceiver call queryPushMessages to poll an HTTP URL. start() sets both up
 * from Config and stops the service when neither is configured. An inner connectivity receiver
 * drops the connection when the network goes and starts again when it returns. stop(), run from
 * onDestroy, unregisters that receiver, disconnects and cancels the alarm; the synchronized
 * methods guard the shared mConnection and mStarted fields.
 */
package dortator.pda.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import dortator.adr.app.Config;
import dortator.adr.logger.Logger;
import dortator.commons.util.HttpUtils;
import dortator.pda.app.AppNotification;
import dortator.pda.util.Utils;

public class MQTTPushService extends Service implements PushDataCallback {
	// this is the log tag
	static String TAG = "PushService";

	private static final String ACTION_START = "START";
	// Connection to the message broker
	PushServiceConnection mConnection;

	// receiver that notifies the Service when the phone gets data connection
	private BroadcastReceiver mConnectivityChanged;

	// whether or not the service has been started
	boolean mStarted;

	/**
	 * 1 after the last connectivity broadcast reported a connection, -1 after one reported none, 0
	 * before any.
	 */
	int hasConnectivity;

	Logger logger;

	public void log(String text) {
		log(text, null);
	}

	public void log(String text, Throwable e) {
		if (logger == null) {
			logger = new Logger(TAG);
		}
		if (e != null) {
			Logger.e(TAG, text, e);
		} else {
			Logger.i(TAG, text);
		}

		if (logger != null) {
			logger.println(text);
		}

	}

	private void showNotification(String url, String title, String message) {
		AppNotification.showNotification(this.getApplicationContext(), url,
				title, message);
	}

	@Override
	public void pushData(String url, String title, String message) {
		// Called from MQTTConnection.messageArrived for every decoded message.
		showNotification(url, title, message);
	}

	/************************************************************************/
	/* METHODS - core Service lifecycle methods */
	/************************************************************************/

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service runs only through startService.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.d(TAG, "onStartCommand : startId=" + startId + ";flags=" + flags
				+ ";intent=" + intent);

		// start up the service
		start();
		// START_STICKY asks the system to recreate the service after it is killed and call
		// onStartCommand again, possibly with a null intent, which start() does not read.
		return START_STICKY;
	}

	private synchronized void reconnectIfNecessary() {
		// Only acts while started, so connectivity broadcasts before the first start or after
		// stop() do not restart anything.
		if (mStarted
				&& (mConnection == null || !mConnection
						.isConnected())) {
			log("Reconnecting...");
			start();
		}
	}

	public void cancelReconnect() {
	}

	private synchronized void start() {
		Context ctx = getApplicationContext();
		// 初始化配置
		Config.init(ctx);
		boolean mqttEnabled = Config.isMqttEnabled();
		String queryURL = Config.getPollMessageURL(ctx);

		// With neither MQTT nor a poll URL configured, stopSelf leads to onDestroy and therefore
		// stop().
		if (!Config.isMqttEnabled() && queryURL == null) {
			stopSelf();
		} else {
			Logger.i(TAG, "start...");
			// The null check keeps repeated start() calls from scheduling a second alarm.
			if (queryURL != null && pollMessageSender == null) {
				Intent intent = new Intent(ctx,
						MQTTPushBroadCastReceiver.class);
				intent.setAction(MQTTPushBroadCastReceiver.PollMessageAction);
				pollMessageSender = PendingIntent.getBroadcast(ctx, 0, intent, 0);
				AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
				// The interval is in seconds; anything below 10, including a missing value mapped
				// to 0, becomes 600, so "5" polls every 600000 ms and "120" every 120000 ms.
				int retry_interval = Utils.obj2int(Config
						.getConfigValue("pushservice.pollInterval"), 0);
				if(retry_interval < 10){
					retry_interval = 600;// 默认间隔10分钟
				}
				// ELAPSED_REALTIME_WAKEUP counts from boot including sleep and wakes the device;
				// the first poll comes 30 s after scheduling.
				long firstime = SystemClock.elapsedRealtime() + 30000;// 30秒后开始
				Logger.i(TAG, "开始定时任务：间隔 =" + retry_interval + "秒");
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						firstime, retry_interval * 1000, pollMessageSender);
			}

			if (mqttEnabled) {
				// Create connection to the message broker
				if (mConnection == null) {
					try {
						mConnection = new MQTTConnection(
								this.getApplicationContext(), this);

						// register to be notified whenever the network
						// changes
						if (mConnectivityChanged == null) {
							mConnectivityChanged = new PushServiceBroadcastReceiver();
						}
						registerReceiver(mConnectivityChanged, new IntentFilter(
								ConnectivityManager.CONNECTIVITY_ACTION));
					} catch (Throwable ex) {
						log("start", ex);
					}
				}

				if (mConnection != null && !mConnection.isConnected()) {
					// Connect to the message broker off the main thread, which
					// delivers both the start command and the connectivity broadcast
					final PushServiceConnection connection = mConnection;
					new Thread() {
						public void run() {
							try {
								connection.connect();

							} catch (Throwable ex) {
								log("start", ex);
							}
						}
					}.start();
				}

				// Marked started even while the connect is still running or has failed, so a later
				// connectivity broadcast can retry through reconnectIfNecessary.
				mStarted = true; // Service is now started

			}
		}
	}

	private synchronized void stop() {
		Logger.i(TAG, "stop...");
		mStarted = false;

		// Unregister network broadcast receiver
		if (mConnectivityChanged != null) {
			unregisterReceiver(mConnectivityChanged);
			// Cleared so a later start() registers a fresh receiver instead of skipping it.
			mConnectivityChanged = null;
		}

		// Destroy my MQTT connection to the broker
		if (mConnection != null) {
			try {
				mConnection.disconnect();
				mConnection = null;
			} catch (Throwable e) {

			}
		}
		
		if (pollMessageSender != null) {
			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(pollMessageSender);
		}

	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	PendingIntent pollMessageSender;

	public static synchronized void queryPushMessages(Context ctx) {
		String queryURL = Config.getPollMessageURL(ctx);
		if (queryURL != null) {

			// The date of the last poll is kept in preferences; 0 on the first run requests
			// everything the server has.
			SharedPreferences setting = ctx.getSharedPreferences(
					"WebApps.Config", Context.MODE_PRIVATE);
			long tafter = setting.getLong("PushService.LastDate", 0);
			// Appended with '&', so the configured URL must already carry a query string; a URL
			// ending "?id=1" becomes "?id=1&tafter=0" on the first run.
			queryURL += "&tafter=" + tafter;

			Map<String, Object> data = null;
			try {
				Logger.d(TAG, "查询推送消息：queryURL = " + queryURL);

				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-Accept-Charset", "json");
				byte[] responseBytes = HttpUtils.post(queryURL, headers, data);
				// Responses of 4 bytes or fewer count as "no new messages".
				if (responseBytes != null && responseBytes.length > 4) {
					Map retVals = (Map) HttpUtils.jsonDecode(responseBytes);
					// A missing date becomes 0; a changed date is stored so the next poll asks
					// only for later messages.
					long date = Utils.obj2long(retVals.get("date"), 0);
					Object messages[] = (Object[]) retVals.get("messages");

					Logger.i(TAG, "查询推送消息：date=" + Utils.dateToString(date,0) + ",消息数="+(messages==null?0:messages.length));
					if (date != tafter) {
						// 保存最后一次接收消息的日期
						setting.edit().putLong("PushService.LastDate", date)
								.commit();
					}

					if (messages != null) {
						for (int i = 0; i < messages.length; i++) {
							// Each message is a map with title, msg and url; a failing
							// notification is logged and the remaining messages are still shown.
							Map m = (Map) messages[i];
							String title = (String) m.get("title");
							String msg = (String) m.get("msg");
							String url = (String) m.get("url");
							try {
								AppNotification.showNotification(ctx, url, title,
										msg);
							} catch (Throwable ex) {
								Logger.e(TAG, ex.getMessage(), ex);
							}
						}
					}
				}else{
					Logger.i(TAG, "查询推送消息：未取到最新消息");
				}
			} catch (Throwable ex) {
				// Any failure, including an unexpected response shape, is logged and ends this
				// poll; the stored date changes only if it was saved before the failure.
				Logger.e(TAG, ex.getMessage(), ex);
			}
		}
	}

	// Reconnects when the network comes back, drops the MQTT connection when it goes away
	class PushServiceBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			boolean hasConnectivity = (info != null && info.isConnected()) ? true
					: false;

			log("Connectivity changed: connected=" + hasConnectivity);
			if (hasConnectivity) {
				MQTTPushService.this.hasConnectivity = 1;
				// Reconnecting runs start() again, which builds a new connection when mConnection
				// was cleared on loss.
				reconnectIfNecessary();
			} else if (!hasConnectivity) {
				MQTTPushService.this.hasConnectivity = -1;
				if (mConnection != null) {
					// if there no connectivity, make sure MQTT connection
					// is destroyed
					try {
						// disconnect() also ends the old connection's retry loop, so nulling it
						// makes the next connected broadcast create a fresh MQTTConnection.
						mConnection.disconnect();
					} catch (Throwable e) {
					}
					cancelReconnect();
					mConnection = null;
				}
			}
		}
	}

	/**
	 * Starts the service only when MQTT or polling is configured, avoiding a start that would
	 * immediately stopSelf.
	 */
	public static void checkStart(Context ctx) {
		if (Config.isMqttEnabled() || Config.getPollMessageURL(ctx) != null) {
			actionStart(ctx);
		}
	}

	public static void actionStart(Context ctx) {
		Intent i = new Intent(ctx, MQTTPushService.class);
		// onStartCommand runs start() whatever the action, so the action only labels the intent.
		i.setAction(ACTION_START);
		ctx.startService(i);
	}

	public static void actionStop(Context ctx) {
		Intent i = new Intent(ctx, MQTTPushService.class);
		// Stopping the service triggers onDestroy, which runs stop() to disconnect and cancel the
		// alarm.
		ctx.stopService(i);
	}

}
