/*
 * Stand-in for the Baidu location SDK (not served by any registry): a place near a fix, only the
 * members this app calls. LocationClient fills it from the platform's Geocoder.
 */
package com.baidu.location;

public class Poi {
	private final String id;
	private final String name;
	private final double rank;
	private final String addr;

	public Poi(String id, String name, double rank, String addr) {
		this.id = id;
		this.name = name;
		this.rank = rank;
		this.addr = addr;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public double getRank() {
		return rank;
	}

	public String getAddr() {
		return addr;
	}
}
