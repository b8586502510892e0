/*
 * Point of interest with coordinates, name and contact details. It can be built empty, from
 * coordinates and a name, or from a map, and toJson writes it back as a map.
 */
package dortator.adr.geo;

import java.util.HashMap;
import java.util.Map;

import dortator.commons.util.CollectionUtils;
import dortator.commons.util.JsonStreamable;

public class GeoPOI implements JsonStreamable {
	public double longitude;
	public double latitude;
	public String name;
	public String address;
	public int poiType;
	public String phoneNum;
	public String postCode;
	public double rank;

	public GeoPOI() {
	}

	public GeoPOI(double longitude, double latitude, String name) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.name = name;
	}

	/**
	 * A null map leaves every field at its default. Only coordinates, name and address are read,
	 * and name and address are cast directly, so a non-String value there throws
	 * ClassCastException.
	 */
	public GeoPOI(Map m) {
		if (m != null) {
			this.longitude = CollectionUtils.getDouble(m, "longitude", 0.0F);
			this.latitude = CollectionUtils.getDouble(m, "latitude", 0.0F);
			this.name = (String) m.get("name");
			this.address = (String) m.get("address");
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map toJson() {
		// name is put even when null. Coordinates and rank are left out when zero, and poiType,
		// phoneNum and postCode are never written.
		Map mloc = new HashMap();
		mloc.put("name", name);
		if (address != null)
			mloc.put("address", address);
		if (this.latitude != 0)
			mloc.put("latitude", latitude);
		if (this.longitude != 0)
			mloc.put("longitude", longitude);
		if (this.rank != 0)
			mloc.put("rank", rank);
		return mloc;
	}
}
