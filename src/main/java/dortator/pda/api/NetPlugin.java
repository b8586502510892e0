/*
 * Lets the web page make HTTP requests and watch connectivity. The post overloads run
 * synchronously and return the decoded response, while asynPost runs the request on a new thread
 * and reports through a CallbackContext. Both go through callPost, which turns file entries into
 * parameters and can collect response headers, and parsePostReturnValue, which shapes the body by
 * opts.returnType. listenNetConnect registers a receiver that pushes connection changes as
 * onNetConnectChanged notifications until listenNetConnect(false) or a lifecycle callback
 * unregisters it, and ping retries a POST in the background.
 */
package dortator.pda.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import dortator.adr.api.CallbackContext;
import dortator.adr.app.AppInterface;
import dortator.adr.app.AppPlugin;
import dortator.adr.logger.Logger;
import dortator.adr.util.ContentURI;
import dortator.adr.util.FileHelper;
import dortator.commons.util.ExceptionUtils;
import dortator.commons.util.HttpUtils;
import dortator.commons.util.JSON;
import dortator.pda.util.Utils;

public class NetPlugin extends AppPlugin{
    
    public NetPlugin(String name, AppInterface apps) {
        super(name, apps);
    }

    @Override
    protected String[] getActions() {
        return new String[]{"post", "getActiveNetworkType", "listenNetConnect"};
    }

    @Override
    protected String[] getAsynActions() {
        return new String[]{"asynPost"};
    }

    public Object post(String url, Map<String, String> headers, Map params){
        return callPost(null, url, headers, params, null, null);
    }

    public Object post(String url, Map<String, String> headers, Map params, Map<String, String> files){
        return callPost(null, url, headers, params, files, null);
    }

    public Object post(String url, Map<String, String> headers, Map params, Map<String, String> files, Map opts){
        return callPost(null, url, headers, params, files, opts);
    }
    
    public Object asynPost(String callbackId, String url, Map<String, String> headers, Map params, Map files){
        return callPost(callbackId, url, headers, params, files, null);
    }

    public Object asynPost(String callbackId, String url, Map<String, String> headers, Map params, Map<String, String> files, Map opts){
        return callPost(callbackId, url, headers, params, files, opts);
    }

    /**
     * A null callbackId selects the synchronous path; any other value starts a thread and returns
     * null at once.
     */
    private Object callPost(String callbackId, final String url, final Map<String, String> headers, Map params, Map<String, String> files, final Map opts){
        if(params==null)
            params = new HashMap();
        if(files!=null){
            for (String name : files.keySet()) {
                String value = files.get(name);
                if(value.startsWith("content://")){
                    params.put(name, new ContentURI(apps.getContext(), value));
                }else{
                    String fileName = FileHelper.getRealPath(value, apps.getActivity());
                    File file = new File(fileName);
                    if(file.isFile()){
                        params.put(name, file);
                    }else{
                        throw new RuntimeException("无效文件:" + fileName);
                    }
                }
            }
        }
        // With returnHeader true, a map is handed to HttpUtils for the response headers and the
        // result becomes a map holding header and data; otherwise null is passed and the decoded
        // body is returned alone.
        boolean returnHeader = Utils.getBoolean(opts, "returnHeader" , false);
        final Map<String, Object> reponseHeader = returnHeader ? new HashMap<String, Object>() : null;
        // params is reassigned above, so this final alias is what the anonymous thread can
        // capture.
        final Map paramsCopy = params;
        if(callbackId != null){
            final String callId = callbackId;
            new Thread(){
                public void run() {
                    CallbackContext callbackContext = new CallbackContext(callId, apps.getWebView());
                    try {
                        // The asynchronous path always posts, regardless of opts.method, and
                        // passes the callback context into HttpUtils.post.
                        byte[] result = HttpUtils.post(url, headers, paramsCopy, callbackContext, reponseHeader);
                        Object value = parsePostReturnValue(apps.getContext(), result, opts);
                        // With "returnHeader" set, the value is wrapped as on the synchronous path.
                        if(reponseHeader!=null){
                            HashMap<String, Object> wrapped = new HashMap<>();
                            wrapped.put("header", reponseHeader);
                            wrapped.put("data", value);
                            value = wrapped;
                        }
                        callbackContext.sendPluginResult(true, value, 0);
                    }catch(Throwable ex) {
                        ex.printStackTrace();
                        callbackContext.sendPluginResult(false, ex.getMessage(), 0);
                    }
                }
            }.start();
            return null;
        }else {
            try {
                byte[] bytes ;
                // A method of GET in any letter case sends a GET; any other value, or no opts at
                // all, posts.
                String method = opts==null ? null : (String)opts.get("method");
                if("GET".equalsIgnoreCase(method)){
                    bytes = HttpUtils.get(url, headers, params, reponseHeader, 0);
                }else{
                    bytes = HttpUtils.post(url, headers, params, null, reponseHeader);
                }
                if(reponseHeader!=null){
                    Object value = parsePostReturnValue(apps.getContext(), bytes, opts);
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("header", reponseHeader);
                    result.put("data", value);
                    return result;
                }else{
                    return parsePostReturnValue(apps.getContext(), bytes, opts);
                }
            } catch (IOException e) {
                // IOException is rethrown unchecked; runtime exceptions propagate unchanged.
                throw ExceptionUtils.toRuntimeException(e);
            }
        }
    }
    
    /**
     * returnType string and json decode the body as UTF-8, file writes it to a temp file and
     * returns its absolute path; a null or empty body, or any other returnType, yields null.
     */
    static Object parsePostReturnValue(Context ctx, byte[] bytes, Map opts) throws UnsupportedEncodingException, IOException{
        Object result = null;
        String returnType = opts==null ? null : (String)opts.get("returnType");
        if(bytes!=null && bytes.length!=0){
            if("string".equals(returnType)){
                result = new String(bytes, "UTF-8");
            }else if("json".equals(returnType)){
                result = JSON.decode(new String(bytes, "UTF-8"));
            }else if("file".equals(returnType)){
                File file = FileHelper.getTempFile(ctx, "");
                FileOutputStream os = new FileOutputStream(file);
                try{
                    os.write(bytes);
                }finally{
                    // A failure while closing is swallowed, so it never replaces the write's own
                    // result or exception.
                    try{os.close();}catch(Throwable ex){}
                }
                result = file.getAbsolutePath();
            }
        }
        return result;
    }


    /**
     * Makes up to times POST attempts on a minimum-priority thread and stops at the first success;
     * with times 3 and two failures, two errors are logged and the third attempt ends the loop. A
     * times of 0 or less makes no attempt, and only IOException counts as a failed try.
     */
    public static void ping(final String url, final int times){
        Thread t = new Thread(){
            public void run() {
                int n = 0;
                while (n< times) {
                    try{
                        Logger.i("NetPlugin","Ping "+url+ ": "+n);
                        byte[]bytes = HttpUtils.request(new URL(url), "POST", null, null, null, null, 0);
                        Logger.i("NetPlugin","Ping "+url+ ": 成功 : "+bytes.length);
                        break;
                    }catch(IOException ex){
                        Logger.i("NetPlugin","Ping Error : "+url+ ":"+ex);
                        n++;
                    }
                }
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        
    }
    
    
    public int getActiveNetworkType(){
        return getActiveNetworkType(apps.getContext());
    }

    /** 0: no connection, 1: wifi, 2: mobile data */
    public static int getActiveNetworkType(Context context){
        int type = 0;
        ConnectivityManager mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if(mNetworkInfo!=null && mNetworkInfo.isAvailable() && mNetworkInfo.isConnected()){
            int t = mNetworkInfo.getType();
            if(t == ConnectivityManager.TYPE_WIFI) {//wifi
                type = 1;
            }else if(t >= 0) {
                type = 2;
            }
        }
        return type;
    }
    
    
    /**
     * All three lifecycle callbacks unregister the receiver, and the null check makes repeat calls
     * do nothing.
     */
    @Override
    public void onActivityDestroy() {
        unregisterNetBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
    	unregisterNetBroadcastReceiver();
    }
    
    @Override
    public void onReset() {
    	unregisterNetBroadcastReceiver();
    }
    
    private void unregisterNetBroadcastReceiver(){
        if(netBroadcastReceiver!=null){
            Logger.i("NetPlugin","去除网络连接监听");
            apps.getActivity().unregisterReceiver(netBroadcastReceiver);
            netBroadcastReceiver = null;
            netConnectIntentFilter = null;
        }
    }

    /**
     * Non-null exactly while a receiver is registered; listenNetConnect checks it to avoid
     * registering twice.
     */
    NetBroadcastReceiver netBroadcastReceiver;
    IntentFilter netConnectIntentFilter ;
    class NetBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i("NetBroadcastReceiver","网络连接监听--action = "+action);
            if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // EXTRA_NO_CONNECTIVITY is inverted, so 1 means connected and 0 means no
                // connection; an intent without the extra reports 1.
                boolean b = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                b = !b;
                sendPluginResult("sys.notify", "onNetConnectChanged", Integer.valueOf(b?1:0), 0);
            }
        }
    }
    
    public void listenNetConnect(){
        listenNetConnect(true, 0);
    }
    
    public void listenNetConnect(boolean listen){
        listenNetConnect(listen, 0);
    }

    /**
     * listen false unregisters; listen true registers a CONNECTIVITY_ACTION receiver on the
     * activity only when none exists yet, so repeated calls keep a single receiver.
     */
    public void listenNetConnect(boolean listen, int type){
        if(!listen){
            unregisterNetBroadcastReceiver();
        }else if(netBroadcastReceiver==null){
            Logger.i("NetPlugin","添加网络连接监听");
            netConnectIntentFilter = new IntentFilter();
            netConnectIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            apps.getActivity().registerReceiver(netBroadcastReceiver = new NetBroadcastReceiver(), netConnectIntentFilter);
        }
    }
}
