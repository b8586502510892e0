/*
 * Plugin that exposes Baidu maps and location services to the web page: showMap runs directly,
 * while searchAddrInfo and getLocation answer later through a callbackId. The Baidu SDK is
 * initialized once per process through a static flag before any search or location request. The
 * plugin keeps at most one active BaiduLocation and one AddrInfoSearch in fields. A new location
 * request replaces the old one, and both objects are stopped and released when the page finishes
 * or the plugin is destroyed.
 */
package dortator.pda.baidu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.baidu.mapapi.SDKInitializer;

import java.util.Map;

import dortator.adr.app.AppActivity;
import dortator.adr.app.AppInterface;
import dortator.adr.app.AppPlugin;
import dortator.adr.geo.AppGeoLocationListener;
import dortator.adr.logger.Logger;
import dortator.pda.util.Utils;

public class BaiduPlugin extends AppPlugin {
    private AddrInfoSearch searchListener;
    final static String TAG = "BaiduPlugin";
    private BaiduLocation baiduLocation;

    public BaiduPlugin(String name, AppInterface apps) {
        super(name, apps);
    }

    /**
     * Static and not synchronized, so the once-only initialization relies on calls arriving on one
     * thread.
     */
    private static boolean bmapManagerInited = false;

    public static void init(Activity cxt, String apiKey) {
        if (!bmapManagerInited) {
            Logger.i(TAG, "百度 SDK 初始化..." + cxt.getApplication());
            SDKInitializer.initialize(cxt.getApplication());
            bmapManagerInited = true;
        }
    }

    protected String[] getActions() {
        // Action names answered synchronously; the names in getAsynActions match methods that take
        // a callbackId first.
        return new String[]{"showMap"};
    }

    protected String[] getAsynActions() {
        return new String[]{"searchAddrInfo", "getLocation"};
    }

    public void showMap() {
        showMap(null);
    }

    @Override
    public void onDestroy() {
        if (baiduLocation != null) {
            try {
                // Stopping can throw if the client is already stopped; the error is caught so the
                // search listener is still destroyed.
                baiduLocation.stop();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        baiduLocation = null;
        if (searchListener != null) {
            searchListener.destroy();
            searchListener = null;
        }
    }

    @Override
    protected void onPageFinished() {
        if (baiduLocation != null) {
            try {
                baiduLocation.stop();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        baiduLocation = null;
        if (searchListener != null) {
            searchListener.destroy();
            searchListener = null;
        }
    }

    public void showMap(Map options) {
        Intent intent = new Intent(apps.getActivity().getApplicationContext(), BMapActivity.class);
        String apiKey = options == null ? null : (String) options.get("apiKey");
        // The key is put into the extra only when the options contain it.
        if (apiKey != null) intent.putExtra("APIKEY", apiKey);
        apps.getActivity().startActivity(intent);
    }

    public void getLocation(final String callbackId, final Map options) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                _doGetLocation(callbackId, options);
            }
        };
        // The location request runs only after the fine location permission step completes.
        apps.runOnRequestPermissions(AppActivity.REQUEST_POSITION_CODE, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, run);
    }

    public void _doGetLocation(final String callbackId, final Map options) {
        System.gc();
        String apiKey = options == null ? null : (String) options.get("apiKey");
        init(apps.getActivity(), apiKey);
        if (baiduLocation != null) {
            if (baiduLocation.geoLocationListener instanceof AppGeoLocationListener) {
                AppGeoLocationListener l = (AppGeoLocationListener) baiduLocation.geoLocationListener;
                // If the same callback asks again, the old listener is detached so stopping the
                // old request sends it nothing. If another callback is waiting, it gets error 9
                // before its request is dropped.
                if (l.callbackId.equals(callbackId)) {
                    baiduLocation.geoLocationListener = null;
                } else {//被取消
                    baiduLocation.geoLocationListener.onLocationError(9, "被取消");
                }
            }
            baiduLocation.stop();
            baiduLocation = null;
        }
        baiduLocation = new BaiduLocation(apps, options, new AppGeoLocationListener(callbackId, apps.getWebView()));
        baiduLocation.start();
    }

    public int searchAddrInfo(String callbackId, Map options) {
        System.gc();
        String apiKey = options == null ? null : (String) options.get("apiKey");
        init(apps.getActivity(), apiKey);
        // The search object is reused only for the same callbackId, because results are always
        // sent to the callbackId it was built with.
        if (searchListener == null || !searchListener.callbackId.equals(callbackId)) {
            searchListener = new AddrInfoSearch(apps, apiKey, callbackId);
        }
        if (!searchListener.initOk) {//初始化失败
            error(callbackId, "初始化失败");
            return -1;
        }
        searchListener.searchOpts.keyword = options == null ? null : (String) options.get("keyword");
        searchListener.searchOpts.latitude = Utils.obj2double(options == null ? null : options.get("latitude"), 0);
        searchListener.searchOpts.longitude = Utils.obj2double(options == null ? null : options.get("longitude"), 0);
        // A missing or zero coordinate starts a locator whose fix fills in the point and runs the
        // search. For example, latitude 39.9 with no longitude locates first, and 39.9 with 116.4
        // searches at once.
        if (searchListener.searchOpts.longitude == 0 || searchListener.searchOpts.latitude == 0) {
            baiduLocation = new BaiduLocation(apps, options, searchListener);
            baiduLocation.start();
        } else {
            searchListener.searchPoint(searchListener.searchOpts);
        }

        // Returns 0 once the request has been started; the results arrive asynchronously.
        return 0;
    }

}
