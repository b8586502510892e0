/*
 * Stand-in for the Baidu map SDK (not served by any registry): only the members this app calls.
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
	public String name;
	public String address;
	public LatLng location;
	public String phoneNum;
	public String postCode;
}
