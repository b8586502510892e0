/*
 * Wraps an HttpURLConnection that is opened lazily and used in a fixed order. Headers, timeouts,
 * redirect policy and accepted encodings are only stored until getOutputStream opens and
 * configures the connection; getInputStream then closes the output, reads the response and unwraps
 * gzip or deflate bodies. The state field tracks the stage: 0 before opening or after close, 1
 * once the output stage is done, 2 once a response stream was taken. Cookies are read from and
 * stored back through HttpUtils by URL, and subclasses can override fireNetConnection to hear
 * about opens and closes.
 */
package dortator.commons.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import dortator.commons.util.HttpUtils;

public class HttpConnection {
    final URL url;
    final String host;
    final int port;
    HttpURLConnection con;
    final String method;
    final Map<String, String> requestProperties = new HashMap<>();
    InputStream inputStream;
    OutputStream outputStream;
    int state = 0;
    /**
     * doOutput is cleared for GET in the constructor, which makes getOutputStream return null.
     */
    boolean doInput = true, doOutput = true;;
    Proxy proxy;
    private int connectTimeout;
	private int readTimeout;
	String acceptEncoding;
	/**
	 * Null leaves the HttpURLConnection's own redirect setting untouched.
	 */
	Boolean followRedirects;

	static final String EncodingMethod =  "deflate";
    protected String getCookie() {
	    return HttpUtils.getHttpCookies(url);
    }

    public HttpConnection(String url, String method) throws IOException {
        this(new URL(url), method);
    }
    public HttpConnection(URL url, String method) throws IOException {
        super();

        this.url = url;
        if(  url.getProtocol().equals("https") ) {
        	HttpUtils.initSSL();
        }
        this.host = url.getHost();
        this.port = url.getPort();
        this.method = method;
        
        if( "GET".equalsIgnoreCase(method) ) {
        	doOutput = false;
        }
        
        // Every request carries this Content-Type unless it is replaced, or removed by passing
        // null.
        setContentType("application/x-java-stream");
        // Default Accept-Encoding is "gzip, deflate"; both are unwrapped when read.
        acceptEncoding = EncodingMethod != null ? "gzip, " + EncodingMethod : "gzip";
    }

	public void setAcceptEncoding(String acceptEncoding) {
		this.acceptEncoding = acceptEncoding;
	}
    
    public void setAcceptGZipEncoding(boolean accept) {
    	// Turning gzip off leaves only "deflate"; turning it on gives "gzip, deflate".
    	acceptEncoding = accept ? (EncodingMethod != null ? "gzip, " + EncodingMethod : "gzip") : EncodingMethod;
    }
    public void setFollowRedirects(boolean followRedirects) {
    	this.followRedirects = followRedirects;
    }
    public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
    
    public void setConnectTimeout( int timeout ){
    	connectTimeout = timeout;
    }
    public void setReadTimeout( int timeout ){
    	readTimeout = timeout;
    }
    
    public void setContentType(String contentType){
        setRequestProperty("Content-Type", contentType);
    }
    public void setRequestProperty(String key, String value) {
    	if ( value == null) {
    		requestProperties.remove(key);
    	} else {
    		requestProperties.put(key, value);
    	}
    }
    public void setDoInput(boolean doInput) {
		this.doInput = doInput;
	}
    public void setDoOutput(boolean doOutput) {
		this.doOutput = doOutput;
	}
    private void openConnection() throws IOException {
        // A new HttpURLConnection is made whenever none exists or the last one moved past state 0;
        // close first clears the streams and fires the closed event.
        if( con == null || state != 0 ){
        	close();
			con = (HttpURLConnection)(url.openConnection() );
			state = 0;
			fireNetConnection( 1 );
			if(method != null) {
            	con.setRequestMethod(method);
            }
        	if( connectTimeout > 0 ) {
        		con.setConnectTimeout( connectTimeout );
        	}
        	if( readTimeout > 0 ) {
        		con.setReadTimeout( readTimeout );
        	}

            con.setDoInput( doInput );
            con.setDoOutput(doOutput);
            con.setUseCaches(false);
			if(followRedirects != null) {
				con.setInstanceFollowRedirects(followRedirects);
			}
    		// The cookie store is read on each open, so cookies saved from earlier responses for
    		// this URL are sent.
    		String cookie = getCookie();
			if ( cookie != null ) {
				con.setRequestProperty("Cookie", cookie);
			}
			if( acceptEncoding != null ) {
				con.setRequestProperty("Accept-Encoding", acceptEncoding);
			}
			con.setRequestProperty("X-UI-Agent", "java");
            // Caller headers are applied last, so they override Cookie, Accept-Encoding and the
            // fixed X-UI-Agent value.
            for( String k : requestProperties.keySet() ) {
            	con.setRequestProperty( k, requestProperties.get(k) );
            }
        }
    }




    private void closeOutput(){
        if( outputStream != null ){
            try{
                outputStream.close();
            }catch( Throwable ex ){
                 ex.printStackTrace();
            }
        }
        outputStream = null;
    }
    private void closeInput(){
        if( inputStream != null ){
            try{
                inputStream.close();
            }catch( Throwable e ){

            }
        }
        inputStream = null;
    }
    /**
     * Event 2 fires only when a connection reference was held, so a repeated close fires it once.
     */
    public void close() {
        closeOutput();
        closeInput();
        state = 0;
        if( con != null ){
        	con = null;
            fireNetConnection(2);
        }
    }
    
    /**
     * Receives 1 when openConnection makes a connection and 2 when close releases one.
     */
    protected void fireNetConnection( int status){
    	// overwrite self
    }

    public URLConnection getURLConnection(){
        return con;
    }

    protected void finalize() throws Throwable {
        try{
            close();
        }catch( Throwable e ){}
    }
    
    protected void setCookie( String fieldSetCookie ) {
    	HttpUtils.addHttpCookies( url, "Set-Cookie:" + fieldSetCookie );
    }

    /**
     * The finally block records Set-Cookie even when opening the stream throws, as on an error
     * status; getHeaderField returns a single value, so only one Set-Cookie header is stored.
     */
    private InputStream _getInputStream() throws IOException {
        InputStream is = null;
        try{
                is = con.getInputStream();
                if(  "gzip".equalsIgnoreCase( con.getHeaderField( "Content-Encoding")) ) {
                    is = new GZIPInputStream(is);
                } else if(  "deflate".equalsIgnoreCase( con.getHeaderField( "Content-Encoding")) ) {
                    is = new InflaterInputStream(is);
                }
        }finally{
            String fieldSetCookie = con.getHeaderField( "Set-Cookie" );
            if( fieldSetCookie != null ) {
    			setCookie(fieldSetCookie);
    		}
        }
        return is;
    }

    
    public int getResponseCode() throws IOException {
    	return con.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
    	return con.getResponseMessage();
    }
    
    public String getContentType(){
		return con.getContentType();
    }

    /**
     * Sends the request through getOutputStream if nothing was sent yet, then closes the output so
     * the body is complete before reading. A repeat call returns the cached stream, and a call
     * after the error stream was taken (state 2) throws.
     */
    public InputStream getInputStream() throws IOException {
    	
        if( inputStream != null )
            return inputStream;
        if( state == 0 ) {
        	getOutputStream();
        }

        closeOutput();
        if( state != 1 )
            throw new RuntimeException();
        inputStream = _getInputStream();
        state = 2;
        return inputStream;
    }
    /**
     * A cached non-null stream is returned again; otherwise, past state 0, openConnection drops
     * the old connection and opens a new one, so every setter must run before the first call.
     */
    public OutputStream getOutputStream() throws IOException {
        if( outputStream != null )
            return outputStream;
        openConnection();
        if( state != 0 )
            throw new RuntimeException();
        outputStream = doOutput ? con.getOutputStream() : null;
        state = 1;
        return outputStream;
    }
    
    private InputStream _errInputStream;
    
    /**
     * Unwraps gzip or deflate like _getInputStream and caches the result; setting state to 2 makes
     * a later getInputStream throw.
     */
    public InputStream getErrorStream() throws IOException {
    	InputStream is;
        if( _errInputStream != null ) {
        	is = _errInputStream;
        }else{
        	is = con.getErrorStream();
            if(  "gzip".equalsIgnoreCase( con.getHeaderField( "Content-Encoding")) ) {
            	is = new GZIPInputStream(is);
            } else if(  "deflate".equalsIgnoreCase( con.getHeaderField( "Content-Encoding")) ) {
            	is = new InflaterInputStream(is);
            }
            state = 2;
            _errInputStream = is;
            
        }
        return is;
    }
    public String getHost() {
		return host;
	}
    public int getPort() {
		return port;
	}
    public String getConnectionName(){
    	return getHost()+":"+getPort();
    }

    /**
     * Starts at index 1 because HttpURLConnection reports the status line at index 0 with a null
     * key, and stops at the first null key. A repeated header name keeps its last value, and a
     * null map is replaced by a new HashMap.
     */
    public Map<String, String> getHeaderFields(Map to) {
    	if (to == null ) {
    		to = new HashMap();
    	}
    	if (con != null) {
	    	for (int i = 1; ; i++) {
	    	    String k = con.getHeaderFieldKey(i);
	    	    if (k == null) {
	    	    	break;
	    	    }
	    	    to.put(k, con.getHeaderField(i));
	    	}
    	}
    	return to;
    }

    /**
     * Returns 0 when the header is missing or cannot be parsed as a date.
     */
    public long getHeaderFieldDate( String name) {
        return con.getHeaderFieldDate(name, 0);
    }

    public String getHeaderField( String name ){
        return con.getHeaderField(name);
    }

    public int getResponseStatus()
        throws IOException {
        return con.getResponseCode();
    }

	public boolean checkError() {
		return false;
	}
}
