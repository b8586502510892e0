/*
 * Tests the page's geoLocation and accelerometer actions through AppHarness, standing in for the
 * platform with Robolectric's LocationManager and SensorManager shadows. Each test starts an
 * action, feeds it a fake fix, sensor or reading, then checks the onCallback texts the page was
 * sent. The count helper counts the callbacks that mention one callback id, which is how the tests
 * prove that no further answers come.
 */
package dortator.pda.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import dortator.pda.app.AppHarness;

/** Job 24: geoLocation.getPosition and the accelerometer's events, through the page bridge. */
@RunWith(RobolectricTestRunner.class)
public class LocationMotionTest {

	@Test
	public void getPositionAnswersTheProvidersFixThenTimesOutWhenNoneComes() throws Exception {
		AppHarness app = new AppHarness();
		LocationManager lm = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
		// Keys without quotes are accepted by org.json. Only the fix simulated next should answer
		// this request.
		app.exec("geoLocation", "getPosition", new org.json.JSONObject("{timeout:1}"));
		String id = app.lastCallbackId("geoLocation", "getPosition");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		fix.setTime(System.currentTimeMillis());
		// The shadow hands the fix to the listener the plugin registered for the GPS provider.
		shadowOf(lm).simulateLocation(fix);
		String cb = AppHarness.awaitCallback(2000, id, "success");
		assertTrue(cb, cb.contains("31.23") && cb.contains("121.47"));
		// The fix ends the request: no timeout follows it.
		Thread.sleep(1300);
		AppHarness.idle();
		// Exactly one callback carries this id: the success. After the 1300 ms wait, a timeout of
		// 1 would have added a second one had it still been pending.
		assertEquals(AppHarness.callbacks().toString(), 1, count(id));

		// No fix is simulated for this request, so only the timeout can answer it.
		app.exec("geoLocation", "getPosition", new org.json.JSONObject("{timeout:1,maxage:0}"));
		String id2 = app.lastCallbackId("geoLocation", "getPosition");
		cb = AppHarness.awaitCallback(3000, id2, "error");
		// The error callback's last argument is checked to be 3.
		assertTrue(cb, cb.endsWith(",3)"));
	}

	@Test
	public void accelerometerSendsReadingsAndShakesUntilStopped() throws Exception {
		AppHarness app = new AppHarness();
		SensorManager sm = (SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE);
		app.exec("accelerometer", "start", new org.json.JSONObject("{}"));
		// No accelerometer is registered yet, so the first start answers with an error. Its id
		// ends in #1 because this is the harness's first async call.
		assertTrue(AppHarness.awaitCallback(1000, "accelerometer.start#1", "error").contains("No sensors found"));

		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager ssm = shadowOf(sm);
		ssm.addSensor(sensor);
		// Successive readings below differ by 20 on x and y, which exceeds motionDelta 15. The 80
		// ms gap between them is longer than both 50 ms intervals.
		app.exec("accelerometer", "start", new org.json.JSONObject("{motionDelta:15,shakeInterval:50,stopShakeInterval:50,listSensorChanged:true}"));
		String id = app.lastCallbackId("accelerometer", "start");
		// After the sensor was added, the plugin's listener is the only one registered, so it sits
		// at index 0.
		SensorEventListener plugin = ssm.getListeners().get(0);
		// The platform reports the accuracy before the first reading.
		plugin.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		float[][] readings = {{20, 0, 9.8f}, {0, 20, 9.8f}, {0, 0, 9.8f}};
		for (float[] v : readings) {
			ssm.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(sensor, v).build());
			Thread.sleep(80);
		}
		// listSensorChanged:true is what asks for these per-reading callbacks, which carry the
		// three axis values.
		AppHarness.awaitCallback(1000, id, "\"sensorChanged\"", "xyz");
		AppHarness.awaitCallback(1000, id, "\"shaked\"");

		app.exec("accelerometer", "stop");
		// Stopping must unregister the listener, or later readings would still reach the page.
		assertFalse(ssm.hasListener(plugin));
		int before = count(id);
		ssm.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(sensor, readings[0]).build());
		AppHarness.idle();
		// A reading sent after stop must add no callback for this id.
		assertEquals(before, count(id));

		// stopped before its first reading, it lets go of the sensor too
		app.exec("accelerometer", "start", new org.json.JSONObject("{}"));
		// The restart registers the same listener object, so this check and the one after it test
		// the same instance.
		assertTrue(ssm.hasListener(plugin));
		app.exec("accelerometer", "stop");
		assertFalse(ssm.hasListener(plugin));
	}

	/**
	 * Counts callbacks whose text contains the id anywhere, not only in the id position.
	 */
	static int count(String id) {
		int n = 0;
		for (String cb : AppHarness.callbacks()) {
			if (cb.contains(id)) {
				n++;
			}
		}
		return n;
	}
}
