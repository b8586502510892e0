/*
 * Stand-in for the Baidu map SDK (not served by any registry): only the members this app calls.
 * A bound search is the platform's Geocoder name search limited to the bounds, run off the main
 * thread; its addresses are answered on the main thread as PoiInfos.
 */
package com.baidu.mapapi.search.poi;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
	final Handler handler = new Handler(Looper.getMainLooper());
	OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchInBound(final PoiBoundSearchOption option) {
		new Thread() {
			public void run() {
				final PoiResult result = new PoiResult();
				try {
					List<Address> found = new Geocoder(SDKInitializer.getContext()).getFromLocationName(option.keyword,
							option.pageCapacity, option.bound.southwest.latitude, option.bound.southwest.longitude,
							option.bound.northeast.latitude, option.bound.northeast.longitude);
					if (found == null || found.isEmpty()) {
						result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
					} else {
						result.allPoi = new ArrayList<PoiInfo>();
						for (Address a : found) {
							PoiInfo poi = new PoiInfo();
							poi.name = a.getFeatureName();
							poi.address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
							poi.location = new LatLng(a.getLatitude(), a.getLongitude());
							poi.phoneNum = a.getPhone();
							poi.postCode = a.getPostalCode();
							result.allPoi.add(poi);
						}
					}
				} catch (IOException ex) {
					result.error = SearchResult.ERRORNO.NETWORK_ERROR;
				}
				handler.post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.onGetPoiResult(result);
						}
					}
				});
			}
		}.start();
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
