/*
 * Shows a Baidu map and moves its centre to the device's position. onCreate initialises the SDK
 * with the key from the intent, builds the map view and starts a location client that reports back
 * to this activity. Each fix re-centres the map, and onDestroy stops the client.
 */
package dortator.pda.baidu;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

/**
 * The map opened by BaiduPlugin.showMap (extra APIKEY, optional), centred on the current location
 * once a fix arrives.
 */
public class BMapActivity extends Activity implements BDLocationListener {
	MapView mapView;
	LocationClient locationClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BaiduPlugin.init runs before the MapView is built. The key is null when the intent has
		// no APIKEY extra.
		BaiduPlugin.init(this, getIntent().getStringExtra("APIKEY"));
		mapView = new MapView(this);
		setContentView(mapView);
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		locationClient.setLocOption(option);
		locationClient.start();
		// The client is started before the fix is requested.
		locationClient.requestLocation();
	}

	@Override
	public void onReceiveLocation(BDLocation loc) {
		// Every fix re-centres the map, not only the first, without changing the zoom level.
		mapView.getMap().setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(loc.getLatitude(), loc.getLongitude())));
	}

	@Override
	protected void onDestroy() {
		locationClient.stop();
		super.onDestroy();
	}
}
