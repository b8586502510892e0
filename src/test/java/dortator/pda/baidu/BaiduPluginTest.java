/*
 * Tests the baidu plugin's three page calls against a shadowed platform Geocoder that answers from
 * a static list of places, refilled with two known places before each test. Each test builds an
 * AppHarness, calls exec, and then feeds a GPS fix through Robolectric's LocationManager shadow
 * where one is needed. It then waits for the callback named by plugin, method and call count. The
 * shadow and the test class share one list object, so place() registers a place directly with what
 * the geocoder answers.
 */
package dortator.pda.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import dortator.pda.app.AppHarness;

/** Job 25: the baidu plugin's getLocation, searchAddrInfo and showMap, through the page bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaiduPluginTest.GeocodeService.class)
public class BaiduPluginTest {
	/** The platform's geocoding service: answers the places it knows, a name search those inside its bounds. */
	@Implements(Geocoder.class)
	public static class GeocodeService {
		/**
		 * Static because Robolectric makes a new shadow for each Geocoder, so the places must
		 * outlive any one instance; knownPlaces clears it before each test.
		 */
		static final List<Address> places = new ArrayList<Address>();

		/**
		 * Returning true reports a geocoder as available, so the plugin goes on to call the
		 * lookups below.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Ignores the coordinates and returns the first max places in the order they were
			// added; with the two known places and max 1 that is only 人民广场. The result is a
			// subList view of the shared list.
			return places.subList(0, Math.min(max, places.size()));
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max, double s, double w, double n, double e) {
			List<Address> r = new ArrayList<Address>();
			for (Address a : places) {
				// Bounds are inclusive on every side: s and n bound the latitude, w and e the
				// longitude.
				boolean inside = a.getLatitude() >= s && a.getLatitude() <= n && a.getLongitude() >= w && a.getLongitude() <= e;
				// Substring match on the feature name: the keyword 博物馆 matches only 上海博物馆, and 机场
				// matches neither, giving an empty list; nothing is added once max places are
				// held.
				if (a.getFeatureName().contains(name) && inside && r.size() < max) {
					r.add(a);
				}
			}
			return r;
		}
	}

	/**
	 * Every place gets the same locality and the postal code 200001, which the searchAddrInfo test
	 * looks for as postCode.
	 */
	static Address place(String name, String line, double lat, double lng) {
		Address a = new Address(Locale.CHINA);
		a.setFeatureName(name);
		a.setAddressLine(0, line);
		a.setLocality("上海市");
		a.setLatitude(lat);
		a.setLongitude(lng);
		a.setPostalCode("200001");
		places.add(a);
		return a;
	}

	/**
	 * The same list object as GeocodeService.places, not a copy.
	 */
	static final List<Address> places = GeocodeService.places;

	static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Stamped with the current time so the fix is recent when it is delivered.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Before
	public void knownPlaces() {
		// The static list would otherwise keep the places added by earlier tests in the same JVM.
		places.clear();
		place("人民广场", "黄浦区人民大道120号", 31.2304, 121.4737);
		place("上海博物馆", "黄浦区人民大道201号", 31.2283, 121.4755);
	}

	@Test
	public void getLocationAnswersTheFixWithItsAddressAndPlaces() throws Exception {
		AppHarness app = new AppHarness();
		// The fix is simulated only after exec, so getLocation must already be waiting for a
		// location; timeout is in the request options.
		app.exec("baidu", "getLocation", new JSONObject("{timeout:5}"));
		LocationManager lm = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(31.2304, 121.4737));
		String cb = AppHarness.awaitCallback(3000, "baidu.getLocation#1", "success");
		// The backslash-escaped quotes show that the result reaches the callback as text inside a
		// quoted string.
		assertTrue(cb, cb.contains("addr:\\\"黄浦区人民大道120号\\\"") && cb.contains("latitude:31.2304"));
		// The museum, the second known place, is listed among the nearby places next to the fix's
		// own address.
		assertTrue(cb, cb.contains("name:\\\"上海博物馆\\\"") && cb.contains("address:\\\"黄浦区人民大道201号\\\""));
	}

	@Test
	public void searchAddrInfoAnswersEachCallerThePlacesOfItsKeyword() throws Exception {
		AppHarness app = new AppHarness();
		// The point 31.23,121.47 lies near both places, so the keyword alone decides which one is
		// answered; the calls are numbered #1 to #3 in order.
		app.exec("baidu", "searchAddrInfo", new JSONObject("{keyword:'博物馆',latitude:31.23,longitude:121.47}"));
		String cb = AppHarness.awaitCallback(3000, "baidu.searchAddrInfo#1", "success");
		assertTrue(cb, cb.contains("上海博物馆") && !cb.contains("人民广场") && cb.contains("postCode:\\\"200001\\\""));

		app.exec("baidu", "searchAddrInfo", new JSONObject("{keyword:'广场',latitude:31.23,longitude:121.47}"));
		cb = AppHarness.awaitCallback(3000, "baidu.searchAddrInfo#2", "success");
		assertTrue(cb, cb.contains("人民广场"));

		app.exec("baidu", "searchAddrInfo", new JSONObject("{keyword:'机场',latitude:31.23,longitude:121.47}"));
		// A keyword that matches no place gets an error callback instead of an empty success.
		AppHarness.awaitCallback(3000, "baidu.searchAddrInfo#3", "error");
	}

	@Test
	public void showMapOpensTheMapCentredOnTheCurrentLocation() throws Exception {
		AppHarness app = new AppHarness();
		app.exec("baidu", "showMap", new JSONObject("{apiKey:'map-key'}"));
		// Robolectric records the started activity without running it, so the test builds
		// BMapActivity from that intent itself.
		Intent intent = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(BMapActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("map-key", intent.getStringExtra("APIKEY"));
		BMapActivity map = Robolectric.buildActivity(BMapActivity.class, intent).setup().get();
		LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(31.2304, 121.4737));
		// Lets the main looper handle the location update before the map centre is read.
		AppHarness.idle();
		assertEquals(31.2304, map.mapView.getMap().getCenter().latitude, 1e-9);
		assertEquals(121.4737, map.mapView.getMap().getCenter().longitude, 1e-9);
	}
}
