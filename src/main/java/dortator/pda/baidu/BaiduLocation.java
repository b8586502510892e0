/*
 * Wraps the Baidu location client so it delivers a single fix, or a timeout error, to a
 * GeoLocationListener. start records the start time, starts the client, asks for a location and
 * launches a low-priority watchdog thread. Either the first fix or a timeout ends the request: a
 * fix calls stop, which unregisters this listener and wakes the watchdog, while the watchdog
 * reports a timeout if running is still set when time runs out. The running flag, startTime and
 * this object's monitor are shared between the SDK callback thread and the watchdog.
 */
package dortator.pda.baidu;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dortator.adr.app.AppInterface;
import dortator.adr.geo.GeoLocation;
import dortator.adr.geo.GeoLocationListener;
import dortator.adr.geo.GeoPOI;
import dortator.pda.util.Utils;

public class BaiduLocation implements BDLocationListener {
    final LocationClient mLocClient;
    /**
     * Public so the plugin can detach or replace the receiver of a pending request; when it is
     * null, results and errors are dropped.
     */
    public GeoLocationListener geoLocationListener;
    final String TAG="BaiduLocation";
    long startTime;
    private boolean running;
    int timeout;
    static int timerScheduleTime=60 * 1000;

    public BaiduLocation(AppInterface apps, Map options,GeoLocationListener locationListener) {
        geoLocationListener=locationListener;
        mLocClient = new LocationClient(apps.getActivity().getApplication());
        mLocClient.registerLocationListener(this);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setOpenGps(Utils.getBoolean(options,"gps",true));
        option.setCoorType("bd09ll");
        option.setScanSpan(60 * 1000);
        option.setAddrType("all");
        option.setIsNeedAddress(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        mLocClient.setLocOption(option);
        // The option is given in seconds and stored in milliseconds, so "timeout": 15 becomes
        // 15000; a value of 0 or less turns the watchdog off.
        timeout = Utils.getInt(options, "timeout", 60) * 1000;
    }

    public void start() {
        // startTime must be set before the watchdog starts, because the watchdog measures the
        // deadline from it.
        startTime=System.currentTimeMillis();
        mLocClient.start();
        running = true;
        getLocationInfo();
        startLocationTimeAndTimeTask();
    }

    public void stop() {
        mLocClient.unRegisterLocationListener(this);
        mLocClient.stop();
        running = false;
        // Wakes a watchdog blocked in wait so it rechecks running and leaves without reporting a
        // timeout.
        synchronized(this){
        	try {
				notifyAll();
			} catch (Throwable e) {
			}
        }
    }

    public static GeoLocation toGeoLocation(BDLocation loc) {
        GeoLocation geoLocation = new GeoLocation();
        geoLocation.latitude = loc.getLatitude();
        geoLocation.longitude = loc.getLongitude();
        geoLocation.addr = loc.getAddrStr();
        geoLocation.addrDesc =loc.getLocationDescribe();
        if(loc.getFloor()!=null){
        	//TODO : not support : loc.getFloor()
        }
        List<Poi> bdPoiList=loc.getPoiList();
        if(bdPoiList!=null){
        	// The POI array has the same length and order as the SDK list; when there is no list,
        	// poiList stays unset.
        	geoLocation.poiList =new GeoPOI[bdPoiList.size()];
        	for(int i=0;i<geoLocation.poiList.length;i++){
        		Poi bdPoi=bdPoiList.get(i);
        		GeoPOI[] poiList=geoLocation.poiList;
        		GeoPOI poi=new GeoPOI();
        		poiList[i] =poi;
        		poi.name=bdPoi.getName();
        		poi.address=bdPoi.getAddr();
        		poi.rank =bdPoi.getRank();
            }
        }
        return geoLocation;
    }

    @Override
    public void onReceiveLocation(BDLocation loc) {
    	// Stopping first unregisters this listener, so only the first fix is forwarded and the
    	// watchdog ends quietly.
    	stop();
        if(geoLocationListener!=null){geoLocationListener.onReceiveLocation(toGeoLocation(loc));}
    }
    protected void onLocationError(int errorCode,String errmsg){
    	if(geoLocationListener!=null){geoLocationListener.onLocationError(errorCode,errmsg);}
    }
    private void checkTimeout(){
    	if(timeout>0){//超时
    		boolean isTimeout=false;
        	synchronized(this){
        		while(mLocClient!=null && running){
        			// Remaining time until the deadline: with startTime 1000, timeout 60000 and
        			// now 31000, it waits 30000 ms and then checks again.
        			long time=startTime+timeout-System.currentTimeMillis();
        			if(time>0){
        				try{
        					this.wait(time);
        				}catch(Throwable ex){
        				}
        			}else{
        				isTimeout=true;
        				break;
        			}
        		}
        	}
        	if(isTimeout){
        		// The error is sent outside the synchronized block, and the message gives the
        		// timeout in seconds, e.g. a 60000 ms timeout produces 60.
        		onLocationError(3, "超时("+(timeout/1000)+"秒)");
        	}
    	}
    }
    public static Map toMap(BDLocation location){
    	// A null location gives null instead of an empty map.
    	if(location==null) return null;
    	Map mloc=new HashMap();
    	mloc.put("latitude", location.getLatitude());
        mloc.put("longitude", location.getLongitude());
        mloc.put("altitude", location.getAltitude());
        mloc.put("speed", location.getSpeed());
        mloc.put("province", location.getProvince());
        mloc.put("city", location.getCity());
        mloc.put("district", location.getDistrict());
        mloc.put("addr", location.getAddrStr());
    	return mloc;
    }
    public void getLocationInfo() {
        mLocClient.requestLocation();
    }
    void initLocationTime(){
    }
    void initLocationTimeTask(){
    }
    void destroyLocationTimeAndTimeTask(){
    }
    private void startLocationTimeAndTimeTask(){
    	if(timeout>0){
	    	Thread thread = new Thread() {
				public void run() {
					checkTimeout();
				}
			};
			// Creates a thread for each started request; most of its life is spent blocked in
			// wait.
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
    	}
    }
}
