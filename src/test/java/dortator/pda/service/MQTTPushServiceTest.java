package dortator.pda.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import dortator.adr.app.Config;
import dortator.pda.app.AppHarness;
import dortator.pda.app.RecordingWebView;

/**
 * MQTT and poll push from the app's start: MainActivity starts MQTTPushService, which subscribes to
 * the broker named by pushservice.mqttBrokerHost (the mosquitto .ci/run starts on 127.0.0.1:1883)
 * or polls pushservice.pollURL; each message becomes a notification that opens its URL in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MQTTPushServiceTest {
	Application ctx;
	SharedPreferences prefs;
	ServiceController<MQTTPushService> service;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		prefs = ctx.getSharedPreferences("WebApps.Config", 0);
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "pdatest1");
		Config.clear();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	/** Starts the app, then the push service it asked for, as the system would. */
	AppHarness startApp() {
		AppHarness app = new AppHarness();
		Intent started = shadowOf(ctx).getNextStartedService();
		assertEquals(MQTTPushService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(MQTTPushService.class, started).create().startCommand(0, 1);
		return app;
	}

	List<Notification> awaitNotifications(int n) throws InterruptedException {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 500 && shadowOf(nm).getAllNotifications().size() < n; i++) {
			Thread.sleep(20);
		}
		return new ArrayList<Notification>(shadowOf(nm).getAllNotifications());
	}

	static String text(Notification n, String key) {
		return String.valueOf(n.extras.getCharSequence(key));
	}

	/** .ci/run starts the broker in the background: wait until it listens. */
	static void awaitBroker() throws InterruptedException {
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", 1883)) {
				break;
			} catch (java.io.IOException ex) {
				if (i > 150) throw new AssertionError("no MQTT broker on 127.0.0.1:1883", ex);
				Thread.sleep(200);
			}
		}
	}

	/** The service connects off the main thread: wait until it has connected and subscribed. */
	MQTTConnection awaitConnected(long timeoutMs) throws InterruptedException {
		MQTTConnection c = (MQTTConnection) service.get().mConnection;
		for (long end = System.currentTimeMillis() + timeoutMs; !c.isConnected() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		synchronized (c) { // connect() holds it until it has subscribed
			assertTrue(c.isConnected());
		}
		return c;
	}

	/** Waits until the service's first connect attempt, made off the main thread, has ended. */
	MQTTConnection awaitAttempt() throws InterruptedException {
		MQTTConnection c = (MQTTConnection) service.get().mConnection;
		for (int i = 0; i < 250 && c.mqttClient == null; i++) {
			Thread.sleep(20);
		}
		synchronized (c) { // connect() holds it until the attempt ends
			return c;
		}
	}

	@Test
	public void mqttMessageBecomesNotificationOpeningItsUrl() throws Exception {
		awaitBroker();
		prefs.edit().putString("config.pushservice.mqttBrokerHost", "127.0.0.1")
				.putString("config.pushservice.mqttTopics", "PushMessage/#,pda/news:1").commit();
		AppHarness app = startApp();
		awaitConnected(5000);

		MqttClient pub = new MqttClient("tcp://127.0.0.1:1883", "pda-test-pub", new MemoryPersistence());
		pub.connect();
		pub.publish("PushMessage/all", "{\"url\":\"http://127.0.0.1/a.html\",\"title\":\"T1\",\"message\":\"M1\"}".getBytes("UTF-8"), 1, false);
		pub.publish("pda/news", "{\"url\":\"http://127.0.0.1/b.html\",\"title\":\"T2\",\"message\":\"M2\"}".getBytes("UTF-8"), 1, false);
		pub.disconnect();
		pub.close();

		List<Notification> shown = awaitNotifications(2);
		assertEquals(2, shown.size());
		Notification n = shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).equals("T2") ? shown.get(0) : shown.get(1);
		assertEquals("T2", text(n, Notification.EXTRA_TITLE));
		assertEquals("M2", text(n, Notification.EXTRA_TEXT));

		// tapping it brings MainActivity forward with the message URL
		n.contentIntent.send();
		Intent open = shadowOf(ctx).getNextStartedActivity();
		app.controller.newIntent(open);
		assertEquals("http://127.0.0.1/b.html", RecordingWebView.loaded.get(RecordingWebView.loaded.size() - 1));

		// after a reboot the receiver starts the service again
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHarness.idle();
		assertEquals(MQTTPushService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aSilentBrokerDoesNotHoldUpTheStart() throws Exception {
		final ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		prefs.edit().putString("config.pushservice.mqttBrokerHost", "127.0.0.1:" + silent.getLocalPort()).commit();
		// it takes the connection, never answers, and drops it after 3 s
		new Thread() {
			public void run() {
				try {
					Thread.sleep(3000);
					silent.close();
				} catch (Exception ex) {
				}
			}
		}.start();
		long start = System.currentTimeMillis();
		startApp();
		assertTrue(System.currentTimeMillis() - start < 3000);
		assertFalse(awaitAttempt().isConnected());
	}

	@Test
	public void aLostBrokerIsTriedAgainUntilItAnswers() throws Exception {
		awaitBroker();
		prefs.edit().putString("config.pushservice.mqttBrokerHost", "127.0.0.1").commit();
		AppHarness app = startApp();
		MQTTConnection c = awaitConnected(5000);
		MqttClient first = c.mqttClient;
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		// the broker moves away, and the old one drops the app for a client with its id
		app.exec("sys", "setConfig", "config.pushservice.mqttBrokerHost", "127.0.0.1:" + port);
		MqttClient other = new MqttClient("tcp://127.0.0.1:1883", "A-PDATEST1", new MemoryPersistence());
		other.connect();
		for (int i = 0; i < 250 && c.mqttClient == first; i++) {
			Thread.sleep(20);
		}
		synchronized (c) { // the reconnect to the moved broker has failed
			assertFalse(c.isConnected());
		}
		other.disconnect();
		other.close();
		// the broker is back where it was: the app connects again by itself
		app.exec("sys", "setConfig", "config.pushservice.mqttBrokerHost", "127.0.0.1");
		awaitConnected(20000);
	}

	@Test
	public void brokerNotRunningIsHarmless() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		prefs.edit().putString("config.pushservice.mqttBrokerHost", "127.0.0.1:" + port).commit();
		startApp();
		assertFalse(awaitAttempt().isConnected());
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void pollShowsNewMessagesAndRemembersDate() throws Exception {
		final List<String> queries = new ArrayList<String>();
		final String[] answer = {"{\"date\":1700000000000,\"messages\":[{\"title\":\"P1\",\"msg\":\"Q1\",\"url\":\"http://127.0.0.1/p.html\"}]}"};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/poll", ex -> {
			queries.add(ex.getRequestURI().getQuery());
			byte[] b = answer[0].getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		try {
			prefs.edit().putString("config.pushservice.pollURL",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/poll?app=${APPID}").commit();
			startApp();
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			android.app.PendingIntent poll = shadowOf(am).getNextScheduledAlarm().operation;

			poll.send();
			AppHarness.idle();
			List<Notification> shown = awaitNotifications(1);
			assertEquals(1, shown.size());
			assertEquals("P1", text(shown.get(0), Notification.EXTRA_TITLE));
			assertEquals("Q1", text(shown.get(0), Notification.EXTRA_TEXT));
			assertEquals("app=pda&tafter=0", queries.get(0));
			for (int i = 0; i < 100 && prefs.getLong("PushService.LastDate", 0) == 0; i++) Thread.sleep(20);
			assertEquals(1700000000000L, prefs.getLong("PushService.LastDate", 0));

			// the next poll asks from the remembered date; an answer with no messages shows nothing
			answer[0] = "{\"date\":1700000000000,\"messages\":[]}";
			poll.send();
			AppHarness.idle();
			for (int i = 0; i < 250 && queries.size() < 2; i++) Thread.sleep(20);
			Thread.sleep(200);
			assertEquals("app=pda&tafter=1700000000000", queries.get(1));
			assertEquals(1, awaitNotifications(1).size());
		} finally {
			server.stop(0);
		}
	}
}
