/*
 * Holds one location fix plus optional address details and nearby points of interest, and toJson
 * turns it into a map for JSON output. Coordinates can be filled from an Android Location through
 * set or the Location constructor. The address fields are public and are assigned by callers.
 */
package dortator.adr.geo;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

import dortator.commons.util.JsonStreamable;

public class GeoLocation implements JsonStreamable {
	public String time;

	public int locType;

	public double latitude;

	public double longitude;

	public double radius;

	public double altitude;

	public float accuracy;

	public float speed;

	public float direction;

	public String province;

	public String city;
	public String cityCode;
	/**
	 * country name
	 */
	public String country;

	/**
	 * country code
	 */
	public String countryCode;

	public String district;

	public String street;

	public String addr;
	public String addrDesc;
	public GeoPOI[] poiList;

	public GeoLocation() {
	}

	public GeoLocation(Location location) {
		set(location);
	}

	/**
	 * Copies only latitude, longitude, altitude, accuracy and speed, so time, locType, radius,
	 * direction and the address fields keep their current values. A null location throws
	 * NullPointerException.
	 */
	public void set(Location location) {
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.altitude = location.getAltitude();
		this.accuracy = location.getAccuracy();
		this.speed = location.getSpeed();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map toJson() {
		// locType, latitude and longitude are always written. Numeric extras are written only when
		// non-zero, so an altitude of exactly 0 is omitted. Strings are written only when
		// non-null.
		Map mloc = new HashMap();
		if (time != null)
			mloc.put("time", this.time);
		mloc.put("locType", this.locType);
		mloc.put("latitude", this.latitude);
		mloc.put("longitude", this.longitude);
		if (this.radius != 0)
			mloc.put("radius", this.radius);
		if (this.altitude != 0)
			mloc.put("altitude", this.altitude);
		if (this.accuracy != 0)
			mloc.put("accuracy", this.accuracy);
		if (this.speed != 0)
			mloc.put("speed", this.speed);
		if (this.countryCode != null)
			mloc.put("countryCode", this.countryCode);
		if (this.country != null)
			mloc.put("country", this.country);
		if (this.cityCode != null)
			mloc.put("cityCode", this.cityCode);
		if (this.city != null)
			mloc.put("city", this.city);
		if (this.province != null)
			mloc.put("province", this.province);
		if (this.district != null)
			mloc.put("district", this.district);
		if (this.street != null)
			mloc.put("street", this.street);
		if (this.addr != null)
			mloc.put("addr", this.addr);
		if (this.addrDesc != null)
			mloc.put("addrDesc", this.addrDesc);
		// The GeoPOI array is put as the array object itself, without calling each element's
		// toJson here.
		if (this.poiList != null)
			mloc.put("poiList", this.poiList);
		return mloc;
	}
}
