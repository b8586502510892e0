/*
 * Hosts the app's pages in a WebView that configures storage, zoom and JavaScript, exposes a
 * plugin bridge object to page scripts, and routes key, touch, back and download events back to
 * the page or the hosting activity. Every non-script URL load passes through loadUrlIntoView,
 * which strips query parameters from file: URLs into the static reqParameter map and starts a
 * watcher thread that reports a connection error if the load is not acknowledged in time. The
 * PluginManager created in setup receives lifecycle calls (resume, pause, new intent, destroy,
 * page finished) and messages, and plugin results return to the page as javascript: callbacks
 * loaded on the UI thread. Downloads go through the system DownloadManager, and a broadcast
 * receiver registered in setup reports their completion to the page until handleDestroy
 * unregisters it.
 */
package dortator.adr.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dortator.adr.logger.Logger;
import dortator.adr.view.ViewUtils;
import dortator.commons.util.CollectionUtils;
import dortator.commons.util.JSON;
import dortator.commons.util.ReflectUtils;

/**
 * This class is the main webview for the entire app.
 * 
 * It works together with AppWebViewClient, AppChromeClient and PluginManager.
 * 
 */
@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public final class AppWebView extends WebView implements DownloadListener
{
    public static final String TAG = "AppWebView";

    // Optional view whose visibility checkBackButtonVisible and setBackButtonVisible manage; while
    // it is null those methods change nothing on screen.
    public ImageView backButton;

    // Set false by handleResume and true by handlePause.
    boolean paused;

    // While true, onBackPressed consumes the back key without navigating, and onKeyDown reports
    // the back key as handled.
    private boolean bound;

    // 0 lets touch moves scroll the page; any positive value swallows ACTION_MOVE events; 2 also
    // forwards the move coordinates to the page script.
    private int disableTouchMoveMode;

    /** The Activity that holds this WebView. */
    public final AppInterface apps;

    /** Custom WebViewClient that will be set on this WebView. */
    public final AppWebViewClient viewClient;

    /** 自定义 WebChrome 客户端 */
    public final AppChromeClient chromeClient;

    /** The URL passed in loadUrl() */
    String url;

    /** Custom PluginManager for handling Plugin Actions */
    public PluginManager pluginManager;

    /** Key codes bound for key down events */
    private ArrayList<Integer> keyDownCodes = new ArrayList<Integer>();

    private ArrayList<Integer> keyUpCodes = new ArrayList<Integer>();

    // exit() asks the user before finishing when this is positive and finishes at once otherwise;
    // the default of 1 means confirm.
    private int confirmExitMode = 1; // >0 时退出前确认
    
    // Event time of the most recent menu key-up, recorded in onKeyUp.
    private long lastMenuEventTime = 0;

    // Holds only the latest result; each storeResult call replaces the previous one.
    protected ActivityResult mResult = null;

    // Registered once in setup and set back to null in handleDestroy only after unregistering
    // succeeds.
    private AppBroadcastReceiver receiver;

    // Fallback page for back(): when history cannot go back it is loaded with history cleared and
    // then reset to null, so it applies once. While it is non-null, onKeyDown reports the back key
    // as unhandled unless the back button is bound.
    public String backHomeURL;

    // Set by loadIndexUrl; loadUrlIntoView compares each URL with it when clearHistoryIfIndexURL
    // is on.
    public String indexURL;

    // Once true, checkBackButtonVisible keeps the button hidden whatever the URL.
    public boolean backbtnHidden;

    // When true, any load whose URL equals indexURL also clears history, as if option bit 1 were
    // passed.
    public boolean clearHistoryIfIndexURL;

    // URL prefix treated as the start area: pages under it keep the back button hidden, and while
    // it is null the button stays hidden too.
    public String startURL0;

    // Wraps the plugin manager and is registered under the JavaScript name _AndroidNativeAPI by
    // exposeJsInterface.
    ExposedJsApi exposedJsApi;

    // The timeout watcher reports an error only if this value still equals the one captured when
    // the load began, so changing it cancels any pending timeout report.
    int loadUrlTimeout = 0;

    // Static, so all instances share it; it is cleared by each non-javascript loadUrl and by every
    // loadUrlIntoView, then refilled from the query of a file: URL.
    static final Map<String, String> reqParameter = new HashMap<String, String>();

    public AppWebView(Context context)
    {
        this(context, null);
    }

    // The context must implement AppInterface, otherwise the cast throws ClassCastException. Both
    // clients are built before setup, which needs apps for its directories, receiver and plugin
    // manager.
    public AppWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // 根据Activity获取相关信息
        apps = (AppInterface) context;
        viewClient = new AppWebViewClient(this);
        chromeClient = new AppChromeClient(apps, this);
        setWebChromeClient(chromeClient);
        initWebViewClient();
        // 设置属性
        setup();
    }

    /**
     * disable touch move.
     * 
     * @param mode 0=allow user touch, 1 = disable touch, 2= disable touch and user touch event is handled on page
     */
    public void disableTouchMove(int mode)
    {
        disableTouchMoveMode = mode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean ret;
        // Masking drops the pointer-index bits, so a move from any pointer compares equal to
        // ACTION_MOVE.
        final int maction = event.getAction() & MotionEvent.ACTION_MASK;
        if (disableTouchMoveMode > 0 && (maction == MotionEvent.ACTION_MOVE))
        { // cancel all motion event
            // Returning true without calling super consumes the move, so the WebView does not
            // scroll.
            this.postInvalidate();
            if (disableTouchMoveMode == 2)
            {
                // Coordinates are truncated by the int casts, e.g. a move at (120.7, 45.2) loads
                // javascript:_onNativeTouchMove(120,45);
                loadUrl("javascript:_onNativeTouchMove(" + (int) (event.getX()) + "," + (int) (event.getY()) + ");");
            }
            ret = true;
        }
        else
        {
            ret = super.onTouchEvent(event);
        }
        return ret;
    }

    @Override
    protected void onScrollChanged(int mScrollX, int mScrollY, int oldX, int oldY)
    {
        super.onScrollChanged(mScrollX, mScrollY, oldX, oldY);
    }

    @SuppressLint("InlinedApi")
    private void initWebViewClient()
    {
        this.setWebViewClient(viewClient);
    }

    /**
     * 初始化各项属性
     * 
     */
    private void setup()
    {
        // An initial scale of 0 leaves the starting zoom to the WebView's default.
        this.setInitialScale(0);
        // Content the WebView cannot display, such as file downloads, is handed to
        // onDownloadStart.
        this.setDownloadListener(this);
        this.requestFocusFromTouch();

        // Enable JavaScript
        final WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Compatibility mode permits some insecure subresources on secure pages; this setting
            // exists only from Lollipop on.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // Enable nav dump on HTC devices before API 11
        try
        {
            // getMethod throws NoSuchMethodException where the setting is missing, and the first
            // catch handles that; the call is made only on pre-Honeycomb devices whose
            // manufacturer string matches.
            Method navDumpMethod = WebSettings.class.getMethod("setNavDump", boolean.class);
            String manufacturer = Build.MANUFACTURER;
            Logger.d(TAG, "AppsWebView is running on device made by: " + manufacturer);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && Build.MANUFACTURER.contains("HTC"))
            {
                navDumpMethod.invoke(settings, true);
            }
        }
        catch (NoSuchMethodException e)
        {
            Logger.d(TAG, "We are on a modern version of Android, we will deprecate HTC 2.3 devices in 2.8");
        }
        catch (IllegalArgumentException e)
        {
            Logger.d(TAG, "Doing the NavDump failed with bad arguments");
        }
        catch (IllegalAccessException e)
        {
            Logger.d(TAG, "This should never happen: IllegalAccessException means this isn't Android anymore");
        }
        catch (InvocationTargetException e)
        {
            Logger.d(TAG, "This should never happen: InvocationTargetException means this isn't Android anymore.");
        }

        // We don't save any form data in the application
        settings.setSaveFormData(false);
        settings.setSavePassword(false);

        // Deny universal access from file URLs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // Calling through the nested holder keeps the API-16 method out of this class, so it
            // is only linked after the version check passes.
            Level16Apis.disableUniversalAccess(settings);
        }
        // Enable database
        String databasePath = apps.getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE)
                .getPath();
        // Web databases and geolocation permissions are both stored in the app-private database
        // directory.
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(databasePath);
        settings.setGeolocationDatabasePath(databasePath);

        // Enable DOM storage
        settings.setDomStorageEnabled(true);
        // Enable built-in geolocation
        settings.setGeolocationEnabled(true);
        // Enable app cache
        settings.setAppCacheMaxSize(5 * 1048576);
        String appCachePath = apps.getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE)
                .getPath();

        settings.setAppCachePath(appCachePath);
        settings.setAppCacheEnabled(true);

        this.updateUserAgentString();

        // The configured value is a text zoom percentage; a non-numeric value makes parseInt throw
        // NumberFormatException and abort setup.
        String v = Config.getConfigValue("content.webview.settings.textZoom");
        if (v != null)
        {
            settings.setTextZoom(Integer.parseInt(v));
        }
        // One receiver handles both download completion and configuration changes, registered
        // against the hosting activity.
        if (receiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            receiver = new AppBroadcastReceiver();
            apps.getActivity().registerReceiver(receiver, intentFilter);
        }

        // Create plugin manager
        pluginManager = new PluginManager(apps);
        exposedJsApi = new ExposedJsApi(pluginManager);
        exposeJsInterface();
    }

    public PluginManager getPluginManager()
    {
        return pluginManager;
    }

    private void updateUserAgentString()
    {
        WebSettings settings = getSettings();
        settings.getUserAgentString();
    }

    /**
     * Exposes the native API to JavaScript as _AndroidNativeAPI.
     */
    private void exposeJsInterface()
    {
        // The bridge is skipped on Android versions before 2.3 and on 3.x, and on a 2.3-era device
        // reporting manufacturer "unknown", where the code logs an emulator issue.
        int SDK_INT = Build.VERSION.SDK_INT;
        boolean isHoneycomb = (SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2);
        if (isHoneycomb || (SDK_INT < Build.VERSION_CODES.GINGERBREAD))
        {
            Logger.i(TAG, "Disabled addJavascriptInterface() bridge since Android version is old.");
            return;
        }
        else if ((SDK_INT < Build.VERSION_CODES.HONEYCOMB) && Build.MANUFACTURER.equals("unknown"))
        {
            Logger.i(TAG, "Disabled addJavascriptInterface() bridge callback due to a bug on the 2.3 emulator");
            return;
        }
        this.addJavascriptInterface(exposedJsApi, "_AndroidNativeAPI");
    }

    // True only when the current URL equals the first history entry, e.g. history [a, b] with a
    // showing; an empty history gives false.
    public boolean startOfHistory()
    {
        boolean flag = false;
        WebBackForwardList currentList = copyBackForwardList();
        WebHistoryItem item = currentList.getItemAtIndex(0);
        if (item != null)
        {
            String url_curr = getUrl();
            // check against the first item in the history to check if we are at the top
            flag = url_curr.equals(item.getUrl());
        }
        return flag;
    }

    /**
     * Go to previous page in history.
     * 
     * @return true if we went back, false if we are already at top
     */
    public boolean backHistory()
    {
        // Only steps back when WebView history allows it; the caller decides what to do at the
        // start of history.
        if (super.canGoBack())
        {
            printBackForwardList();
            super.goBack();
            return true;
        }
        return false;
    }

    // 打印操作历史
    public void printBackForwardList()
    {
        WebBackForwardList currentList = this.copyBackForwardList();
        int currentSize = currentList.getSize();
        for (int i = 0; i < currentSize; ++i)
        {
            WebHistoryItem item = currentList.getItemAtIndex(i);
            item.getUrl();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Bound volume keys return true so the event counts as handled and the WebView's default
        // handling is skipped; other bound key-down codes still go to super.
        if (keyDownCodes.contains(keyCode))
        {
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
            {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Parsed as (!startOfHistory() && backHomeURL == null) || bound. With no back
                // binding, a page deep in history and no home URL returns true, while a set
                // backHomeURL returns false and lets onKeyUp handle the back press.
                return !startOfHistory() && backHomeURL == null || bound;
            case KeyEvent.KEYCODE_MENU:
                // Only when a child has focus is the soft keyboard closed and the options menu
                // opened; otherwise the key goes to the WebView.
                View focused = getFocusedChild();
                if (focused != null)
                {
                    InputMethodManager imm = (InputMethodManager) apps.getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                    apps.getActivity().openOptionsMenu();
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private View mCustomView;

    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback)
    {
        // Only one custom view is shown at a time; a second request is refused by telling its
        // callback at once that it was hidden.
        if (mCustomView != null)
        {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        // The parent must be a ViewGroup; the custom view is added to it full-size and centred,
        // and this WebView is hidden behind it.
        ViewGroup parent = (ViewGroup) getParent();
        parent.addView(view, COVER_SCREEN_GRAVITY_CENTER);
        setVisibility(View.GONE);
        parent.setVisibility(View.VISIBLE);
        parent.bringToFront();
    }

    public void hideCustomView()
    {
        // Reverses showCustomView: removes the view, notifies the stored callback, and shows the
        // WebView again.
        if (mCustomView != null)
        {
            mCustomView.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) getParent();
            parent.removeView(mCustomView);
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
            setVisibility(View.VISIBLE);
        }
    }

    // Full-size, centred layout used for custom views covering the screen.
    static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

    public AppChromeClient getAppChromeClient()
    {
        return chromeClient;
    }

    // Empty hook, called before the activity finishes in both branches of exit().
    void onFinish()
    {
    }

    public void confirmFinish()
    {
        // The dialog title and message take the app label from the package manager; the activity
        // finishes only if the user confirms.
        final Context ctx = this.apps.getContext();
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo ai = ctx.getApplicationInfo();
        final String appName = pm.getApplicationLabel(ai).toString();
        ViewUtils.confirm(ctx, AppUtils.getStringResource(ctx, "exit1", appName),
                AppUtils.getStringResource(ctx, "confirmexit1", appName), AppUtils.getStringResource(ctx, "exit"),
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onFinish();
                        apps.getActivity().finish();
                    }
                });
    }

    public void setConfirmExitMode(int m)
    {
        confirmExitMode = m;
    }

    // Returns true in every branch: a bound back button does nothing, an open custom view is
    // closed first, and otherwise back() navigates.
    public boolean onBackPressed()
    {
        if (!this.bound)
        {
            if (mCustomView != null)
            {
                hideCustomView();
            }
            else
            {
                return back();
            }

        }
        return true;
    }

    // Order of fallbacks: step back in history, else load backHomeURL once with history cleared,
    // else exit the app; it always returns true.
    public boolean back()
    {
        boolean h = backHistory();
        if (!h)
        {
            if (backHomeURL != null)
            {
                loadUrlIntoView(backHomeURL, 1);
                this.clearHistory();
                // Clearing the field makes the home fallback single-use, so the next back press at
                // the start of history exits.
                backHomeURL = null;
            }
            else
            {
                exit();
            }
        }
        return true;
    }

    public void exit()
    {
        if (confirmExitMode > 0)
        {
            confirmFinish();
        }
        else
        {
            this.onFinish();
            this.apps.getActivity().finish();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Auto-repeated back events are swallowed so holding the key does not step back
                // more than once.
                if (event.getRepeatCount() != 0)
                    return true;
                return onBackPressed();
            case KeyEvent.KEYCODE_MENU:
                if (lastMenuEventTime < event.getEventTime())
                {
                }
                lastMenuEventTime = event.getEventTime();
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_SEARCH:
                // The search key is consumed and has no effect.
                return true;
            default:
                return (keyUpCodes.contains(keyCode)) ? super.onKeyUp(keyCode, event) : super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Bind the back button.
     * 
     * @param override
     */
    public void bindButton(boolean override)
    {
        // Controls the bound flag that onBackPressed and onKeyDown consult.
        bound = override;
    }

    /**
     * Bind a volume button to a key down event.
     * 
     * @param button
     * @param override
     */
    public void bindButton(String button, boolean override)
    {
        // Only "volumeup" and "volumedown" are recognised; any other name is ignored. Repeated
        // calls add the same code again, which does not change the contains() checks.
        if (button.compareTo("volumeup") == 0)
        {
            this.keyDownCodes.add(KeyEvent.KEYCODE_VOLUME_UP);
        }
        else if (button.compareTo("volumedown") == 0)
        {
            this.keyDownCodes.add(KeyEvent.KEYCODE_VOLUME_DOWN);
        }
    }

    /**
     * Bind a key code to a key down or key up event.
     * 
     * @param keyCode
     * @param keyDown
     * @param override
     */
    public void bindButton(int keyCode, boolean keyDown, boolean override)
    {
        // The code goes into the key-down list checked by onKeyDown or the key-up list checked by
        // onKeyUp.
        if (keyDown)
        {
            this.keyDownCodes.add(keyCode);
        }
        else
        {
            this.keyUpCodes.add(keyCode);
        }
    }

    /**
     * Check whether the back button is bound.
     * 
     * @return
     */
    public boolean isBackButtonBound()
    {
        return this.bound;
    }

    /**
     * Called when the activity is to be shut down. Stop listener.
     */
    public void handleDestroy()
    {
        // Load blank page so that JavaScript onunload is called
        this.loadUrl("about:blank");
        // Forward to plugins
        if (this.pluginManager != null)
        {
            // The about:blank load goes through the override above, which clears reqParameter and
            // loads directly without a timeout watcher.
            this.pluginManager.onDestroy();
        }
        // 注销广播
        if (receiver != null)
        {
            // If unregistering throws, the error is logged and the field stays set.
            try
            {
                apps.getActivity().unregisterReceiver(receiver);
                receiver = null;
            }
            catch (Exception e)
            {
                Logger.e(TAG, "Error unregistering configuration receiver: " + e.getMessage(), e);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength)
    {
        // Only the URL is used for the transfer; it is started with no parameters, so the defaults
        // in download apply.
        Logger.i(TAG, "开始下载 mimetype=" + mimetype + ";url=" + url);
        checkBackButtonVisible();
        download(url, null);
    }

    // Request code, result code and intent of an activity result, kept as they were received.
    static final class ActivityResult
    {

        int request;

        int result;

        Intent incoming;

        public ActivityResult(int req, int res, Intent intent)
        {
            request = req;
            result = res;
            incoming = intent;
        }
    }

    public void storeResult(int requestCode, int resultCode, Intent intent)
    {
        mResult = new ActivityResult(requestCode, resultCode, intent);
    }

    public final void sendPluginResult(boolean resultStatus, Object value, String callbackId, int cstatus)
    {
        // true maps to the status "success" and false to "error".
        String status = resultStatus ? "success" : "error";
        this.sendPluginResult(status, value, callbackId, cstatus);
    }

    public final void sendPluginResult(String resultStatus, Object value, String callbackId, int cstatus)
    {
        // With a null callbackId nothing is sent.
        if (callbackId != null)
        {
            // The value is encoded once and the resulting text is encoded again, and that second
            // output is spliced into the onCallback call.
            String s = JSON.encode(JSON.encode(value));
            final String url = "javascript:Xjs.NativeAPI.onCallback(\"" + callbackId + "\",\"" + resultStatus + "\","
                    + s + "," + cstatus + ")";
            // Loading is posted to the UI thread so callers on any thread can deliver results;
            // loadUrlNow skips the parameter clearing and timeout watcher of loadUrl.
            apps.getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    loadUrlNow(url);
                }
            });
        }
    }

    /**
     * Called when the activity is resumed.
     */
    public void handleResume(boolean keepRunning, boolean activityResultKeepRunning)
    {
        if (this.pluginManager != null)
        {
            this.pluginManager.onResume(keepRunning);
        }
        // WebView timers are process-wide, so this also resumes timers paused through other
        // WebViews.
        this.resumeTimers();
        paused = false;
    }

    /**
     * Called when the activity receives a new intent.
     */
    public void onNewIntent(Intent intent)
    {
        if (this.pluginManager != null)
        {
            // Only with a plugin manager present: StartMode 1 together with a URL extra opens that
            // page in this view without clearing history, and a missing extras bundle counts as
            // StartMode 0.
            Bundle bundle = intent.getExtras();
            int startMode = bundle == null ? 0 : bundle.getInt("StartMode");
            String url = bundle == null ? null : bundle.getString("URL");
            Logger.d(TAG, "onNewIntent : url = " + url);
            if (startMode == 1 && url != null)
            {
                showWebPage(url, false, false, null);
            }
            this.pluginManager.onNewIntent(intent);
        }
    }

    /**
     * Called when the activity is paused.
     */
    public void handlePause(boolean keepRunning)
    {
        // Forward to plugins
        if (this.pluginManager != null)
        {
            this.pluginManager.onPause(keepRunning);
        }
        // If app doesn't want to run in background
        if (!keepRunning)
        {
            // Pause JavaScript timers (including setInterval)
            this.pauseTimers();
        }
        paused = true;
    }

    /**
     * Shows or hides the back button.
     * 
     * @param v
     */
    public void setBackButtonVisible(boolean v)
    {
        // This can only hide the button; showing it again depends on a later
        // checkBackButtonVisible call.
        this.backbtnHidden = !v;
        if (this.backbtnHidden && this.backButton != null)
        {
            this.backButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the visibility of the back button: hidden when url starts with startURL0.
     * 
     * @param url
     */
    protected final void checkBackButtonVisible(String url)
    {
        Logger.i(TAG, "checkBackButtonVisible : startURL0 = " + startURL0);
        // The wide viewport setting is switched on at each check.
        this.getSettings().setUseWideViewPort(true);
        if (this.backButton != null && url != null)
        {
            boolean awayFromStart = startURL0 != null && !url.startsWith(startURL0);
            this.backButton.setVisibility(awayFromStart && !this.backbtnHidden ? View.VISIBLE : View.GONE);
            if (this.backButton.getVisibility() == View.VISIBLE)
            {
                // A visible button has its left and top margins reset to zero when its layout
                // params support margins.
                ViewGroup.LayoutParams lp = this.backButton.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams)
                {
                    ((ViewGroup.MarginLayoutParams) lp).leftMargin = 0;
                    ((ViewGroup.MarginLayoutParams) lp).topMargin = 0;
                }
            }
        }
    }

    protected final void checkBackButtonVisible()
    {
        // Uses the original URL of the current page, before any redirects.
        this.checkBackButtonVisible(getOriginalUrl());
    }

    /**
     * Loads the url directly in the WebView.
     * 
     * @param url
     */
    protected final void loadUrlNow(String url)
    {
        // Bypasses the loadUrl override, so nothing is cleared and no timeout watcher starts.
        super.loadUrl(url);
    }

    /**
     * Load the specified URL in the AppWebView.
     * 
     * about: and javascript: URLs are loaded directly, other URLs through loadUrlIntoView.
     * 
     * @param url The URL to load.
     */
    @Override
    public void loadUrl(String url)
    {
        // Script URLs keep reqParameter so callbacks do not wipe the parameters of the current
        // page; about: and script URLs load directly, and all others go through loadUrlIntoView
        // with no options.
        if (!url.startsWith("javascript:")) reqParameter.clear();
        if (url.startsWith("about:") || url.startsWith("javascript:"))
        {
            super.loadUrl(url);
            return;
        }
        this.loadUrlIntoView(url, 0);
    }

    public void loadIndexUrl(String indexURL)
    {
        // indexURL is stored before loading so the equality check in loadUrlIntoView sees the new
        // value; option 1 clears history after loading.
        this.indexURL = indexURL;
        if (indexURL.startsWith("about:") || indexURL.startsWith("javascript:"))
        {
            super.loadUrl(indexURL);
            return;
        }
        this.loadUrlIntoView(indexURL, 1);
    }

    public final String getReqParameter(String name)
    {
        return reqParameter.get(name);
    }

    /**
     * Load the url into the webview.
     * 
     * @param _url
     * @param _options bit 1 = clear history
     */
    private void loadUrlIntoView(final String _url, final int _options)
    {
        final int options = (clearHistoryIfIndexURL && _url != null && _url.equals(indexURL)) ? _options | 1 : _options;
        reqParameter.clear();
        Logger.i(TAG, ">>>loadUrlIntoView(" + _url + ")");
        this.url = _url;
        if (this.pluginManager != null)
        {
            this.pluginManager.init();
        }
        String surl = _url;
        if (surl.startsWith("file:/"))
        {
            int p = surl.indexOf('?');
            if (p > 0)
            {
                String paramS = surl.substring(p + 1);
                surl = surl.substring(0, p);
                CollectionUtils.parseUrlParameter(paramS, reqParameter);
            }
        }
        final String url = surl;
        final int currentLoadUrlTimeout = loadUrlTimeout;
        // The timeout in milliseconds comes from the activity's intent extra
        // "loadUrlTimeoutValue", defaulting to 20000; a non-numeric value throws
        // NumberFormatException.
        final int loadUrlTimeoutValue = Integer.parseInt(getProperty("loadUrlTimeoutValue", "20000"));

        final Runnable loadError = new Runnable()
        {

            @Override
            public void run()
            {
                // On timeout the load is stopped and reported to the view client as ERROR_CONNECT
                // for the URL without its query.
                AppWebView.this.stopLoading();
                Logger.e(TAG, "AppsWebView: TIMEOUT ERROR!");

                if (viewClient != null)
                {
                    viewClient.onReceivedError(AppWebView.this, WebViewClient.ERROR_CONNECT, "The connection to the server was unsuccessful.",
                            url);
                }
            }
        };
        final Runnable timeoutCheck = new Runnable()
        {
            public void run()
            {
                try
                {
                    // The watcher waits on its own monitor for the timeout period; an interruption
                    // is printed and the check still runs.
                    synchronized (this)
                    {
                        wait(loadUrlTimeoutValue);
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // timeout occured, show error message & page
                if (loadUrlTimeout == currentLoadUrlTimeout)
                {
                    apps.getActivity().runOnUiThread(loadError);
                }
            }
        };

        // Create a timeout timer for loadUrl
        this.apps.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Init thread for timeout monitor
                Thread thread = new Thread(timeoutCheck);
                // The watcher starts just before the load, on the UI thread.
                thread.start();
                // The client's doClearHistory flag is set before loading and history is cleared
                // right after issuing the load when bit 1 is set.
                if ((options & 1) != 0)
                    AppWebView.this.viewClient.doClearHistory = true;
                loadUrlNow(url);
                if ((options & 1) != 0)
                    AppWebView.this.clearHistory();
            }
        });
    }

    public boolean checkShowSettingsIfLoadErr(String url)
    {
        Logger.i(TAG, "页面装载失败:" + url);
        // Only a failure of the configured home page while content.index is "*" redirects to the
        // setup page; the return value tells the caller whether it took over.
        if (url != null && url.equals(Config.getConfigValue("content.HomePageURL")) && "*".equals(Config.getConfigValue("content.index")))
        {
            this.loadUrl("file:///android_asset/www/setup.html?openfor=1");
            return true;
        }
        return false;
    }

    /**
     * @param name
     * @param ndef
     * @return the intent extra value, or ndef if not present
     */
    public String getProperty(String name, String ndef)
    {
        // Reads the hosting activity's intent extras; any value type is turned into text with
        // toString, and a missing key or no extras returns the default.
        Bundle extras = this.apps.getActivity().getIntent().getExtras();
        if (extras != null)
        {
            Object p = extras.get(name);
            if (p != null) ndef = p.toString();
        }
        return ndef;
    }

    /**
     * Send a message to all plugins.
     * 
     * @param id
     *            The message id
     * @param data
     *            The message data
     */
    public void postMessage(String id, Object data)
    {
        if (this.pluginManager != null)
        {
            this.pluginManager.postMessage(id, data);
        }
    }

    /**
     * fire onpageFinished
     */
    public void fireOnPageFinished()
    {
        // The activity is notified before the plugins, and only when it is an AppWebViewActivity.
        if (this.apps != null)
        {
            Activity a = this.apps.getActivity();
            if (a instanceof AppWebViewActivity)
            {
                ((AppWebViewActivity) a).onAppViewPageFinished();
            }
        }
        if (this.pluginManager != null)
        {
            this.pluginManager.fireOnPageFinished();
        }
    }

    /**
     * Restores the state and reinitializes the plugins.
     * 
     * @param savedInstanceState
     * @return
     */
    @Override
    public android.webkit.WebBackForwardList restoreState(Bundle savedInstanceState)
    {
        android.webkit.WebBackForwardList myList = super.restoreState(savedInstanceState);
        // Plugins are re-initialised after the WebView restores its history; pluginManager is
        // always set by the time the constructor returns.
        this.pluginManager.init();
        return myList;
    }

    public void showWebPage(String url, boolean openExternal, boolean clearHistory,
            HashMap<String, Object> params)
    {

        // If clearing history
        if (clearHistory)
        {
            // History is cleared before deciding where the URL opens, even when it opens outside
            // this view.
            this.clearHistory();
        }

        // If loading into our webview
        if (!openExternal)
        {

            // Make sure url is in whitelist
            if (url.startsWith("file://") || Config.isUrlWhiteListed(url))
            {
                // Load new URL
                this.loadUrl(url);
            }
            // Load into browser instead
            else
            {
                Logger.w(TAG, "showWebPage: Cannot load URL into webview since it is not in white list.  Loading into browser instead. (URL=" + url + ")");
                try
                {
                    // With no activity able to view the URL, the failure is only logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    this.apps.getActivity().startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    Logger.e(TAG, "Error loading url " + url, e);
                }
            }
        }
        // Load into browser
        else
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                this.apps.getActivity().startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                Logger.e(TAG, "Error loading url " + url, e);
            }
        }
    }

    /**
     * 添加下载完成检测
     *
     */
    final class AppBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            {
                // A missing download id extra is sent as -1.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Completion reaches the page through the callback id "sys.notify", with
                // "onDownloadComplete" in the status position and the download id as the value.
                sendPluginResult("onDownloadComplete", id, "sys.notify", 0);
                try
                {
                    // Showing the toast is wrapped so a failure there cannot escape the receiver.
                    Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }
            }
            else if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED))
            {
                updateUserAgentString();
            }
        }
    }

    @SuppressLint("NewApi")
    public long download(final String url, final Map<String, Object> params)
    {
        // Refreshing the back button is posted to the UI thread because download may be called
        // from other threads.
        ViewUtils.runOnUiThread(apps.getActivity(), new Runnable()
        {
            public void run()
            {
                checkBackButtonVisible(getOriginalUrl());
            }
        }, 0L);

        DownloadManager downloadManager = (DownloadManager) apps.getContext().getSystemService(
                Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Every request sends the fixed User-Agent header "Android" instead of the browser's.
        request.addRequestHeader("User-Agent", "Android");

        // Notifications stay on unless params sets notifyVisible to false; a missing map falls
        // back to true.
        if (CollectionUtils.getBoolean(params, "notifyVisible", true))
        {
            request.setShowRunningNotification(true);
            try
            {
                // setNotificationVisibility is called by reflection, and any failure is ignored,
                // leaving the running notification set just above.
                ReflectUtils.invoke(request, "setNotificationVisibility",
                        new Class[] { int.class }, new Object[] { DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED });
            }
            catch (Throwable ex)
            {
            }
            request.setVisibleInDownloadsUi(true);
        }
        // Each optional parameter is cast to String, so a non-string value throws
        // ClassCastException.
        String title = params == null ? null : (String) params.get("title");
        if (title != null) request.setTitle(title);

        String mimeType = params == null ? null : (String) params.get("mimeType");
        if (mimeType != null) request.setMimeType(mimeType);

        String description = params == null ? null : (String) params.get("description");
        if (description != null) request.setDescription(description);

        String localFileName = params == null ? null : (String) params.get("localFileName");
        if (localFileName == null)
        {
            int p = url.indexOf('?');
            String s = p < 0 ? url : url.substring(0, p);
            p = s.lastIndexOf('/');
            if (p > 0) localFileName = s.substring(p + 1);
        }
        // A destination is set only when a name exists and external storage is mounted; otherwise
        // the DownloadManager picks the location.
        if (localFileName != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // A plain name goes into the app's external Downloads directory; a name with slashes,
            // e.g. "docs/a.pdf", creates the subdirectories first, and if that fails the exception
            // is thrown before anything is enqueued.
            if (localFileName.indexOf('/') < 0)
            {
                request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, localFileName);
            }
            else
            {
                File destinationFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                        localFileName);
                File destinationFilePath = destinationFile.getParentFile();
                destinationFilePath.mkdirs();
                if (!destinationFilePath.isDirectory())
                {
                    throw new RuntimeException("文件目录 " + destinationFilePath + " 建立失败");
                }
                request.setDestinationUri(Uri.fromFile(destinationFile));
            }
        }

        // The returned id is the same one later delivered in ACTION_DOWNLOAD_COMPLETE and sent to
        // the page by the receiver.
        long id = downloadManager.enqueue(request);
        ViewUtils.showToast(apps.getActivity(), "正在开始下载..");
        return id;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static class Level16Apis
    {
        static void disableUniversalAccess(WebSettings settings)
        {
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
    }
}
