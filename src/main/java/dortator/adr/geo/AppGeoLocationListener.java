/*
 * Bridges location callbacks to a web view. Each fix or error is forwarded to
 * AppWebView.sendPluginResult under the callback id given at construction. toMap separately
 * flattens an Android Location into a map.
 */
package dortator.adr.geo;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

import dortator.adr.app.AppWebView;

public class AppGeoLocationListener implements GeoLocationListener {
	public final AppWebView appWebView;
	public final String callbackId;

	public AppGeoLocationListener(String callbackId, AppWebView appWebView) {
		this.appWebView = appWebView;
		this.callbackId = callbackId;
	}

	@Override
	public void onReceiveLocation(GeoLocation location) {
		// Success is reported with status 0, and the GeoLocation object is passed unchanged as the
		// payload.
		this.appWebView.sendPluginResult(true, location, this.callbackId, 0);
	}

	@Override
	public void onLocationError(int status, String errmsg) {
		// The error code becomes the result status and the message becomes the payload.
		this.appWebView.sendPluginResult(false, errmsg, this.callbackId, status);
	}

	public static Map toMap(Location location) {
		Map mloc;
		// A null location yields null, not an empty map.
		if (location == null)
			mloc = null;
		else {
			mloc = new HashMap();
			mloc.put("latitude", location.getLatitude());
			mloc.put("longitude", location.getLongitude());
			mloc.put("altitude", location.getAltitude());
			mloc.put("accuracy", location.getAccuracy());
			mloc.put("speed", location.getSpeed());
		}
		return mloc;
	}
}
