/*
 * Gets a single position fix for a GeoLocationListener. getPosition either delivers a recent
 * enough last-known location at once, or registers for GPS updates and starts a watcher thread
 * that reports a timeout. The first fix through onLocationChanged stops the updates and is passed
 * on wrapped in dortator.adr.geo.GeoLocation. Failures reach the listener as numbered errors: 1
 * out of service, 2 provider disabled, 3 timeout, 4 GPS off. stop clears running and calls
 * notifyAll, which wakes the watcher so it exits without reporting.
 */
package dortator.pda.geo;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.util.Map;

import dortator.adr.geo.GeoLocationListener;
import dortator.adr.logger.Logger;
import dortator.pda.util.Utils;

public class GeoLocation implements LocationListener {
	final static String TAG = "GeoLocation";

	final LocationManager locationManager;

	GeoLocationListener geoLocationListener;

	/**
	 * Set while GPS updates are registered. It keeps a second getPosition from registering again
	 * and keeps the watcher looping.
	 */
	boolean running;
	
	long startTime;

	/**
	 * Timeout in milliseconds. The "timeout" option is given in seconds, so the default 60 becomes
	 * 60000.
	 */
	int timeout;

	public GeoLocation(Context ctx) {
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setGeoLocationListener(GeoLocationListener geoLocationListener) {
		this.geoLocationListener = geoLocationListener;
	}

	protected void onLocationError(int errorCode, String message) {
		if (geoLocationListener != null) {
			geoLocationListener.onLocationError(errorCode, message);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stopping first removes the updates, so only one fix is delivered per request. It also
		// wakes the watcher, so no timeout error follows a fix.
		stop(false);
		if (geoLocationListener != null) {
			geoLocationListener.onReceiveLocation(new dortator.adr.geo.GeoLocation(location));
		}
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				Logger.d(TAG, provider + " is OUT OF SERVICE");
				onLocationError(1, provider + "：获取服务失败");
				break;
	
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				Logger.d(TAG, provider + " is TEMPORARILY_UNAVAILABLE");
				break;
	
			default:
				Logger.d(TAG, provider + " is AVAILABLE");
				break;
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		onLocationError(2, provider + "：服务被禁用");
	}

	public void getPosition(Map options) {
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			onLocationError(4, "GPS未开启");
		} else {
			startTime = System.currentTimeMillis();
			timeout = Utils.getInt(options, "timeout", 60) * 1000;

			Criteria criteria = new Criteria();
			criteria.setAccuracy(Utils.getInt(options, "accuracy", Criteria.ACCURACY_FINE)); // 设置查询条件
			criteria.setAltitudeRequired(Utils.getBoolean(options, "altitudeRequired", false));
			criteria.setBearingRequired(Utils.getBoolean(options, "bearingRequired", false));
			criteria.setCostAllowed(true);

			criteria.setPowerRequirement(Criteria.POWER_LOW); // 设置耗电要求
			String provider = locationManager.getBestProvider(criteria, true); // 获取最佳定位提供者
			Location location = locationManager.getLastKnownLocation(provider); // 获取最后已知位置
			// A cached fix is reused only if it is at most maxage milliseconds old (default 3000);
			// for example, a fix taken 2500 ms ago is delivered at once without starting GPS.
			int maximumAge = Utils.getInt(options, "maxage", 3000);
			if (location != null && (System.currentTimeMillis() - location.getTime()) <= maximumAge) {
				onLocationChanged(location);
			} else if (!running) {
				// Updates come from the GPS provider itself, not the provider chosen above, with a
				// 60000 ms minimum interval and no distance threshold.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, this);
				running = true;
				if (timeout > 0) {
					Thread t = new Thread() {

						@Override
						public void run() {
							checkTimeout();
						}
						
					};
					t.setPriority(Thread.MIN_PRIORITY);
					t.start();
				}
			}
		}
	}

	public void stop(boolean clear_listener) {
		Logger.d(TAG, "停止 GPS 监听");

		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		running = false;
		if (clear_listener) {
			geoLocationListener = null;
		}
		// notifyAll needs this object's monitor, which the watcher releases while inside wait.
		synchronized (this) {
			try {
				notifyAll();
			} catch (Throwable ex) {
				
			}
		}
	}
	
	private void checkTimeout() {
		if (timeout > 0) {
			boolean isTimeout = false;
			synchronized (this) {
				while (running && geoLocationListener != null) {
					// The remaining time is recomputed on each pass, so a wake-up with time left
					// leads to another wait. For example, with a 60000 ms timeout and 20000 ms
					// gone, it waits 40000 ms.
					long time = startTime + timeout - System.currentTimeMillis();
					Logger.d(TAG, "检查超时..... time=" + time);
					if (time > 0) {
						try {
							wait(time);
						} catch (Throwable ex) {
							
						}
					} else {
						isTimeout = true;
						break;
					}						
				}
			}			
			Logger.d(TAG, "检查超时..... isTimeout=" + isTimeout);
			if (isTimeout) {
				onLocationError(3, "超时(" + (timeout / 1000) + "秒)");
			}
		}
	}
}
