/*
 * Stand-in for the Baidu location SDK (not served by any registry): one fix, only the members this
 * app calls. LocationClient fills it from a platform Location and the Geocoder's addresses.
 */
package com.baidu.location;

import android.location.Address;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class BDLocation {
	private final double latitude, longitude, altitude;
	private final float speed;
	private String addrStr, province, city, district, locationDescribe;
	private List<Poi> poiList;

	BDLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		altitude = location.getAltitude();
		speed = location.getSpeed();
	}

	/** The first address describes the fix; with needPoiList every address becomes a nearby Poi. */
	void setAddresses(List<Address> addresses, LocationClientOption option) {
		if (addresses == null || addresses.isEmpty()) {
			return;
		}
		Address a = addresses.get(0);
		if (option.needAddress) {
			addrStr = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
			province = a.getAdminArea();
			city = a.getLocality();
			district = a.getSubLocality();
		}
		if (option.needLocationDescribe) {
			locationDescribe = a.getFeatureName();
		}
		if (option.needPoiList) {
			poiList = new ArrayList<Poi>();
			for (int i = 0; i < addresses.size(); i++) {
				Address p = addresses.get(i);
				poiList.add(new Poi(String.valueOf(i), p.getFeatureName(), 0,
						p.getMaxAddressLineIndex() >= 0 ? p.getAddressLine(0) : null));
			}
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public float getSpeed() {
		return speed;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getLocationDescribe() {
		return locationDescribe;
	}

	/** The platform gives no indoor floor. */
	public String getFloor() {
		return null;
	}

	public List<Poi> getPoiList() {
		return poiList;
	}
}
