/*
 * Finds points of interest around a coordinate for one web callback and reports them back to the
 * page. A search starts either directly through searchPoint or when a location fix arrives through
 * onReceiveLocation, which copies the fix into the shared searchOpts and then searches. The Baidu
 * POI search calls onGetPoiResult asynchronously, and that method sends either a failure or the
 * converted POI list to the web view under the stored callbackId. destroy releases the SDK search
 * objects when the owner is finished with this instance.
 */
package dortator.pda.baidu;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.SuggestionSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dortator.adr.app.AppInterface;
import dortator.adr.geo.GeoLocation;
import dortator.adr.geo.GeoLocationListener;
import dortator.adr.logger.Logger;

public class AddrInfoSearch implements GeoLocationListener,OnGetPoiSearchResultListener  {
    static final String TAG="AddrInfoSearch";
	final AppInterface apps;
	final String callbackId;
    protected PoiSearch mPoiSearch;
    protected SuggestionSearch mSuggestionSearch = null;
    public final boolean initOk;
    /**
     * Shared search parameters: the owning plugin fills in keyword and coordinates, and
     * onReceiveLocation overwrites only the coordinates, so the keyword survives a location fix.
     */
    final PoiSearchOption searchOpts=new PoiSearchOption();

    /**
     * Registers this object as the listener before any search can run, so every POI result for
     * this callbackId comes back through onGetPoiResult.
     */
    AddrInfoSearch(AppInterface apps,String apiKey, String callbackId){
    	this.callbackId=callbackId;
    	this.apps=apps;
        mPoiSearch = PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(this);
        initOk=true;
    }

    /**
     * The call only starts the search and always returns 0; the real outcome arrives later in
     * onGetPoiResult.
     */
    public int searchPoint(PoiSearchOption poiSearchOptions) {
        Logger.i(TAG, "搜索：" + poiSearchOptions);
        // 地图区域搜索
        mPoiSearch.searchInBound(poiSearchOptions.getBoundSearchOption());
        return 0 ;
    }
    @Override
    public void onReceiveLocation(GeoLocation location) {
    	searchOpts.latitude=location.latitude;
    	searchOpts.longitude=location.longitude;
        Logger.i(TAG, "定位到： latitude=" + searchOpts.latitude + ",longitude=" + searchOpts.longitude);
        // Searching here is what lets a search without coordinates finish once a fix is available.
        searchPoint(searchOpts);
    }

    @Override
    public void onLocationError(int errorCode, String errmsg) {
    	// Passes the locator's error code and message straight through, so a timeout reaches the
    	// page as code 3.
    	apps.getWebView().sendPluginResult(false, errmsg, callbackId, errorCode);
	}
    
    @Override
    public void onGetPoiResult(PoiResult result) {
        Logger.i(TAG, "onGetPoiResult : result.error = " + result.error);
        if(result.error!= SearchResult.ERRORNO.NO_ERROR){
            Logger.e(TAG, "获取位置信息错误 : error = " + result.error);
            // A search error is reported with no payload and code 0, whatever the SDK error was.
            apps.getWebView().sendPluginResult(false, null, callbackId, 0);
        }else {
            Map values=new HashMap();
            List<Map> poiList= new ArrayList<Map>();
            for (PoiInfo poiInfo: result.getAllPoi()) {
                Map poiMap=new HashMap();
                poiMap.put("name",poiInfo.name);
                poiMap.put("address",poiInfo.address);
                poiMap.put("longitude",poiInfo.location.longitude);
                poiMap.put("latitude",poiInfo.location.latitude);
                poiMap.put("phoneNum",poiInfo.phoneNum);
                poiMap.put("postCode",poiInfo.postCode);
                poiList.add(poiMap);
            }
            // The page receives an object whose poiList is an array of maps with the keys name,
            // address, longitude, latitude, phoneNum and postCode.
            values.put("poiList",poiList.toArray());
            apps.getWebView().sendPluginResult(true, values, callbackId,0);
        }
    }

    public void destroy() {
    	// Each destroy call has its own try block, so a failure releasing one search object does
    	// not skip releasing the other.
    	if(mPoiSearch!=null){
    		try{
    			mPoiSearch.destroy();
    		}catch(Throwable ex){
    			ex.printStackTrace();
    		}
    	}
        if (mSuggestionSearch != null) {
        	try{
        		mSuggestionSearch.destroy();
        	}catch(Throwable ex){
    			ex.printStackTrace();
    		}
        }
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult result) {
    }

	@Override
	public void onGetPoiDetailResult(PoiDetailSearchResult result) {
		
	}

	@Override
	public void onGetPoiIndoorResult(PoiIndoorResult result) {
		
	}
}
