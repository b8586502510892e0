/*
 * Provides one-shot geolocation to script. getPosition, the only asynchronous action, reuses a
 * single GeoLocation, stopping any earlier request and retargeting its listener to the new
 * callback id; onDestroy and onReset stop it.
 */
package dortator.pda.api;

import java.util.Map;

import dortator.adr.app.AppInterface;
import dortator.adr.geo.AppGeoLocationListener;
import dortator.pda.geo.GeoLocation;

/**
 * This class provides geolocation services.
 * 
 */
public class GeoLocationPlugin extends dortator.adr.app.AppPlugin {
	static final String TAG = "GeoLocationPlugin";
	GeoLocation geoLocation;

	public GeoLocationPlugin(String serviceName, AppInterface app) {
		super(serviceName, app);
	}

	@Override
	protected String[] getAsynActions() {
		return new String[] {"getPosition"};
	}

	/**
	 * 单次获取
	 * @param callbackId
	 */
	public Map getPosition(String callbackId) {
		return getPosition(callbackId, null);
	}

	/**
	 * 单次获取
	 * @param callbackId
	 */
	public Map getPosition(String callbackId, Map opt) {
		// The listener is replaced on every call, so results go to the newest callbackId. The
		// method returns null because the position arrives through the listener.
		if (geoLocation != null) {
			geoLocation.stop(true);
		} else {
			geoLocation = new GeoLocation(apps.getContext());
		}
		geoLocation.setGeoLocationListener(new AppGeoLocationListener(
				callbackId, apps.getWebView()));
		geoLocation.getPosition(opt);
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (geoLocation != null) {
			geoLocation.stop(true);
		}
	}

	@Override
	public void onReset() {
		this.onDestroy();
	}

}
