/*
 * Stand-in for the Baidu map SDK (not served by any registry): only the members this app calls.
 * It holds the centre that the MapView stand-in draws.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {
	final MapView view;
	LatLng center;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setMapStatus(MapStatusUpdate update) {
		center = update.target;
		view.invalidate();
	}

	public LatLng getCenter() {
		return center;
	}
}
