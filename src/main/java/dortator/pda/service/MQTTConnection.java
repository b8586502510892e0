/*
 * Wraps a Paho MqttClient that connects to a broker read from Config, subscribes to configured
 * topic filters and turns each arriving JSON message into a PushDataCallback call with its url,
 * title and message fields. connect() builds a fresh client whenever it is not already connected,
 * and connectionLost retries it with growing pauses while the network is up and disconnect() has
 * not been called. The synchronized connect and reconnect methods share the mqttClient field,
 * while isConnected, publishToTopic and messageArrived read it without the lock.
 */
package dortator.pda.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.util.Locale;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import dortator.adr.app.Config;
import dortator.adr.logger.Logger;
import dortator.commons.util.ExceptionUtils;
import dortator.commons.util.JSON;

public class MQTTConnection implements MqttCallback,
		PushServiceConnection {

	public static final String TAG = "MQTTConnection";
	/**
	 * QoS 0 is at-most-once delivery, so publishes such as the keep-alive are not retried or
	 * acknowledged.
	 */
	private static int MQTT_QUALITY_OF_SERVICE = 0;
	private static boolean MQTT_RETAINED_PUBLISH = false;
	// first pause before a failed reconnect is tried again, doubled up to the maximum
	private static final long RECONNECT_INTERVAL = 10 * 1000;
	private static final long MAX_RECONNECT_INTERVAL = 10 * 60 * 1000;

	Logger logger;
	MqttClient mqttClient;
	MqttConnectOptions conOpt = new MqttConnectOptions();
	/**
	 * With a clean session the broker keeps no subscriptions between connections, which is why
	 * connect() subscribes again each time.
	 */
	boolean cleanSession = true;
	// set by disconnect(), which ends the reconnect attempts
	volatile boolean disconnected;

	final Context context;
	private final ConnectivityManager mConnMan;
	final long mStartTime;

	
	PushDataCallback pushDataCallback;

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

	public String getDeviceID() {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * getActiveNetworkInfo returns null when there is no active network, which counts as
	 * unavailable and ends the reconnect loop.
	 */
	private boolean isNetworkAvailable() {
		NetworkInfo info = mConnMan.getActiveNetworkInfo();
		if (info == null) {
			return false;
		}
		return info.isConnected();
	}

	/**
	 * Constructor
	 * 
	 */
	public MQTTConnection(Context context, PushDataCallback pushDataCallback) {

		this.context = context;
		this.pushDataCallback = pushDataCallback;
		mConnMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mStartTime = System.currentTimeMillis();

		// Config must be initialised before connect() reads the broker, credential and topic
		// values from it.
		Config.init(context);
	}

	public String getClientID() {
		// Locale.ENGLISH keeps upper-casing independent of the device locale; for example an id
		// "ab12" gives client id "A-AB12".
		return "A-" + getDeviceID().toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Connect to an MQTT broker
	 * 
	 */
	public synchronized void connect() {

		// Returns early when already connected, so start() and reconnect paths may call it
		// repeatedly.
		if (mqttClient != null && mqttClient.isConnected()) {
			return;
		}

		// A stale client is disconnected with errors ignored and dropped, so every attempt uses a
		// new client and callback registration.
		if (mqttClient != null) {
			try {
				mqttClient.disconnect();
			} catch (Throwable e) {
			}
			mqttClient = null;
		}

		try {
			conOpt.setCleanSession(cleanSession);
			String userName = Config
					.getConfigValue("pushservice.mqttUserName");
			String password = Config
					.getConfigValue("pushservice.mqttPassword");
			// Credentials are set only when configured; otherwise the options keep whatever
			// earlier connects put there.
			if (userName != null) {
				conOpt.setUserName(userName);
			}
			if (password != null) {
				conOpt.setPassword(password.toCharArray());
			}

			String brokerHost = Config
					.getConfigValue("pushservice.mqttBrokerHost");
			if (brokerHost.indexOf(':') < 0) {
				brokerHost += ":1883";
			}

			String brokerURL = "tcp://" + brokerHost;

			Logger.i(TAG, "MQTTConnection.connect brokerURL=" + brokerURL);

			String clientID = getClientID();

			// Create connection spec
			mqttClient = new MqttClient(brokerURL, clientID,
					new MemoryPersistence());

			// Set this wrapper as the callback handler
			mqttClient.setCallback(this);
			
			mqttClient.connect(conOpt);

			String defMQTTTopics = Config
					.getConfigValue("pushservice.mqttTopics");
			// A missing or blank setting falls back to "PushMessage/#", where # matches every
			// subtopic below PushMessage.
			if (defMQTTTopics == null
					|| (defMQTTTopics = defMQTTTopics.trim()).length() == 0) {
				defMQTTTopics = "PushMessage/#";
			}
			// Entries are split on commas without trimming; for example "a/#:1,b" gives filters
			// ["a/#", "b"] and QoS [1, 0], since the int array starts at 0.
			String topics[] = defMQTTTopics.split(",");
			String topicFilters[] = new String[topics.length];
			int qos[] = new int[topics.length];
			for (int i = 0; i < topics.length; ++i) {
				int separatorIndex = topics[i].indexOf(':');
				// Only a colon after the first character splits off a QoS; a non-numeric QoS
				// throws NumberFormatException, which the MqttException catch does not convert.
				if (separatorIndex > 0) {
					topicFilters[i] = topics[i].substring(0, separatorIndex);
					qos[i] = Integer.parseInt(topics[i]
							.substring(separatorIndex + 1));
				} else {
					topicFilters[i] = topics[i];
				}
			}
			Logger.i(TAG, "MQTT subscribe " + topicFilters[0]);
			mqttClient.subscribe(topicFilters,qos);

		} catch (MqttException e) {
			// The checked exception is wrapped because PushServiceConnection.connect() declares
			// none.
			throw ExceptionUtils.toRuntimeException(e);
		}
	}

	@Override
	public boolean isConnected() {
		return mqttClient != null && mqttClient.isConnected();
	}

	private synchronized void reconnectIfNecessary() throws MqttException {
		if (mqttClient == null || !mqttClient.isConnected()) {
			log("Reconnecting...");
			connect();
		}
	}

	/**
	 * Disconnect from an MQTT broker
	 * 
	 */
	@Override
	public void disconnect() {
		// The flag is set first so a running connectionLost loop stops after its current attempt
		// or pause; it is never cleared, so this object cannot reconnect afterwards.
		disconnected = true;
		try {
			if (mqttClient != null) {
				mqttClient.disconnect();
			}
		} catch (MqttPersistenceException e) {
			log("MqttException"
					+ (e.getMessage() != null ? e.getMessage() : " NULL"), e);
		} catch (MqttException e) {
			log("MqttException"
					+ (e.getMessage() != null ? e.getMessage() : " NULL"), e);
		}
	}

	/**
	 * Publish / send a message to an MQTT server
	 * 
	 * 
	 * @throws MqttException
	 *             if there was a problem publishing the message
	 */
	public void publishToTopic(String topicName, String message)
			throws MqttException {
		// When not connected the message is only logged and dropped, with no exception to the
		// caller.
		if (mqttClient != null && mqttClient.isConnected()) {
			mqttClient.publish(topicName, message.getBytes(),
					MQTT_QUALITY_OF_SERVICE,
					MQTT_RETAINED_PUBLISH);
		} else {
			log("No connection to public to");
		}
	}

	// MqttCallback interface - called when the connection to the broker is lost
	public void connectionLost(Throwable cause) {
		log("Loss of connectionconnection downed :" + cause);
		// A failed reconnect is tried again while the network is up, until
		// it connects or disconnect() is called
		long retryInterval = RECONNECT_INTERVAL;
		// Pauses grow 10 s, 20 s, 40 s, 80 s, 160 s, 320 s, then stay at the 600 s cap; the loop
		// blocks the calling thread and also ends once the network is gone.
		while (!disconnected && isNetworkAvailable()) {
			try {
				reconnectIfNecessary();
				// Returns after a successful attempt, or at once if another caller already
				// reconnected, since reconnectIfNecessary then does nothing.
				return;
			} catch (Throwable e) {
				log("Reconnect failed", e);
			}
			try {
				Thread.sleep(retryInterval);
			} catch (InterruptedException e) {
				// An interrupt ends the retries instead of continuing to loop.
				return;
			}
			retryInterval = Math.min(retryInterval * 2, MAX_RECONNECT_INTERVAL);
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	public void messageArrived(String topic, MqttMessage message)
			throws Exception {
		// Without a callback, arriving messages are silently ignored.
		if (pushDataCallback != null) {
			try {
				byte[] payload = message.getPayload();
				// The payload must be a UTF-8 JSON object; missing url, title or message keys
				// reach the callback as null, and any decoding failure is logged rather than
				// rethrown to the client.
				String json = new String(payload, "UTF-8");
				Map<String, String> msgV = (Map) JSON.decode(json);
				pushDataCallback.pushData(msgV.get("url"), msgV.get("title"),
						msgV.get("message"));
			} catch (Throwable ex) {
				Logger.e(TAG, "messageArrived", ex);
			}
		}
	}
	
	public void sendKeepAlive() throws MqttException {
		log("Sending keep alive");
		// publish to a keep-alive topic
		publishToTopic(this.getClientID() + "/keepalive", this.getDeviceID());
	}

}
