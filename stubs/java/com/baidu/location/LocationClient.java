/*
 * Stand-in for the Baidu location SDK's client (not served by any registry): only the members this
 * app calls. Fixes come from the platform's LocationManager (GPS, or the network provider when the
 * options turn GPS off); the address and nearby places from the platform's Geocoder. Coordinates
 * stay as the platform gives them (WGS84).
 */
package com.baidu.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient implements LocationListener {
	final Context context;
	final LocationManager locationManager;
	final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	LocationClientOption option = new LocationClientOption();
	boolean started;

	public LocationClient(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (!started) {
			String provider = option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
			try {
				locationManager.requestLocationUpdates(provider, Math.max(option.scanSpan, 0), 0, this, Looper.getMainLooper());
				started = true;
			} catch (SecurityException ex) {
				// Without the location permission no fix comes, as with the SDK.
			}
		}
	}

	public void stop() {
		if (started) {
			locationManager.removeUpdates(this);
			started = false;
		}
	}

	/** 0 when the request is taken (the next fix answers it), 1 when the client is not started. */
	public int requestLocation() {
		return started ? 0 : 1;
	}

	@Override
	public void onLocationChanged(Location location) {
		BDLocation loc = new BDLocation(location);
		if ((option.needAddress || option.needLocationDescribe || option.needPoiList) && Geocoder.isPresent()) {
			try {
				loc.setAddresses(new Geocoder(context).getFromLocation(location.getLatitude(),
						location.getLongitude(), option.needPoiList ? 10 : 1), option);
			} catch (IOException ex) {
				// The fix is still answered, without an address.
			}
		}
		for (BDLocationListener l : listeners) {
			l.onReceiveLocation(loc);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
