/*
 * Sends HTTP requests and returns each response body as bytes, with helpers for JSON replies,
 * per-domain cookies, URL resolution and TLS setup. GET calls append URL-encoded query parameters
 * and go through request, which writes an optional raw body, can follow one 302, and turns any
 * status outside 1..399 into an IOException. The map-based post sends multipart form data when a
 * parameter is a File or ContentURI and URL-encoded form data otherwise, adding the android.webkit
 * CookieManager cookie for the URL; the ContentOutput post lets the caller write the body.
 * stInvoke and rinvoke build on post and parse the reply with jsonDecode. A static per-domain
 * HttpCookies array guarded by synLock and a cached SSLContext are shared across calls.
 */
package dortator.commons.util;

import android.annotation.SuppressLint;
import android.webkit.CookieManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import dortator.adr.api.CallbackContext;
import dortator.adr.logger.Logger;
import dortator.adr.util.ContentURI;
import dortator.commons.io.AbsContentOutput;
import dortator.commons.io.ContentOutput;
import dortator.commons.io.IOStreamUtils;
import dortator.commons.util.http.HttpConnection;
import dortator.commons.util.http.HttpCookies;

/**
 * http method get/post.
 */
public final class HttpUtils {
	
	static final String TAG = "HttpUtils";
	
	/**
	 * Grows by one entry for each new domain in getHttpCookies, which reads and writes it under
	 * synLock; the shown code never removes entries.
	 */
	static HttpCookies[] httpCookies = null;
	
	/**
	 * Builds the connection without sending it. Output is enabled only for a non-empty body, so a
	 * null or zero-length request leaves doOutput false. The redirect retry in request calls this
	 * with the same arguments, so the second request carries the same headers and body.
	 */
	static HttpConnection newHttpConnection(URL url,String method,String contentType,Map<String, String> requestProperties,byte[] request) throws IOException{
		HttpConnection con = new HttpConnection(url, method);
		if(contentType != null)
			con.setContentType(contentType);
		if(requestProperties != null){
			for(String key : requestProperties.keySet()){
				con.setRequestProperty(key, requestProperties.get(key));
			}
		}
		con.setDoOutput(request != null && request.length > 0);
		return con;
	}

	/**
	 * Writes the body, reads the status and returns the whole response body. The finally block
	 * closes the connection on every path, including the thrown status error. When reponseHeader
	 * is given, it receives the header fields plus a "ResponseCode" entry holding the final
	 * status. Only bit 0x08 of options is tested here.
	 */
	public static byte[] request(URL url,String method,String contentType,Map<String, String> requestProperties,byte[] request,Map<String, Object> reponseHeader,int options) throws IOException{
		Logger.i(TAG, method +" " +url);
		HttpConnection con = newHttpConnection(url,method,contentType,requestProperties,request);
		OutputStream os;
		try{
			// The output stream is fetched even when request is null, as in a GET. It is closed
			// before the status is read.
			os = con.getOutputStream();
			if(request !=null){
				os.write(request);
			}
			if(os != null)os.close();
			int responsStatus = con.getResponseCode();
			// option 0x08: follow a 302 redirect once
			if(responsStatus == HttpURLConnection.HTTP_MOVED_TEMP && (options & 0x08)!= 0){
				String location = con.getHeaderField("Location");
				if(location != null){
					// The first connection is closed before the second is opened. con is
					// reassigned, so the finally block closes only the redirected connection.
					con.close();
					con = newHttpConnection(new URL(url, location),method,contentType,requestProperties,request);
					os = con.getOutputStream();
					if(request !=null){
						os.write(request);
					}
					if(os != null)os.close();
					responsStatus = con.getResponseCode();
				}
			}
			// A non-positive status or any status of 400 or more becomes an IOException whose
			// message is status:message, e.g. "404:Not Found".
			if(responsStatus <= 0 || responsStatus >= 400 ){
				throw new IOException(responsStatus +":" + con.getResponseMessage());
			}
			if(reponseHeader != null){
				con.getHeaderFields(reponseHeader);
				reponseHeader.put("ResponseCode", responsStatus);
			}
			// The body is read only after the status check has passed, so error bodies are never
			// returned.
			return IOStreamUtils.toByteArray(con.getInputStream());
		} finally {
			if(con != null)con.close();
		}
	}
	
	/**
	 * http get
	 * 
	 * @param params http request parameter.
	 */
	public static byte[] get(String url,Map<String, Object> params) throws IOException{
		// Passes options 0, so a 302 is not followed.
		return get(url,null,params,null,0);
	}
	
	/**
	 * http get.
	 */
	public static byte[] get(String url,int options) throws IOException{
		return get(url,null,null,null,options);
	}

	public static byte[] get(String url,Map<String, String> headers,Map<String, Object> params,Map<String, Object> reponseHeader,int options) throws IOException{
		if(params != null){
			char join = '?';
			if(url.indexOf('?')>0)join = '&';
			for(String name : params.keySet()){
				Object value = params.get(name);
				url += join + name + "=" + URLEncoder.encode((value == null) ? "":value.toString(),"UTF-8");
				join = '&';
			}
		}
		return request(new URL(url),"GET",null,headers,null,reponseHeader,options);
	}
	/**
	 * http post
	 * 
	 * @param params 参数名=参数值 可以是字符串或文件
	 */
	public static byte[] post(String url,Map<String, String> headers,Map<String, Object> params)throws IOException{
		return post(url,headers,params,null,null);
	}
	/**
	 * http post
	 * 
	 * @param params 参数名=参数值 可以是字符串或文件
	 */
	public static byte[] post(String url,Map<String, String> headers,Map<String, Object> params,CallbackContext progress,Map<String, Object> reponseHeader)throws IOException{
		// Unlike request, this path never follows a redirect. It also attaches the cookie string
		// that CookieManager holds for url. closeFile runs in finally, so ContentURI parameters
		// are closed even when the send fails, and any error from closing is swallowed.
		Logger.i(TAG, "POST " +url);
		long totalSize = totalFileSize(params);
		String boundary = null;
		// totalFileSize returns -1 unless some value is a File or ContentURI, so a boundary and a
		// multipart body are used only when such values are present. The boundary is a run of
		// dashes, the current milliseconds and a random int, which may be negative.
		if(totalSize >= 0){
			boundary = "---------------------------" + System.currentTimeMillis() +(new Random()).nextInt();
		}
		HttpConnection con = new HttpConnection(url,"POST");
		try{
			con.setContentType(boundary != null ? ("multipart/form-data; boundary=" +boundary):"application/x-www-form-urlencoded; charset=utf-8");
			if(headers != null){
				for(String key : headers.keySet()){
					con.setRequestProperty(key, headers.get(key));
				}
			}
			String cookie = CookieManager.getInstance().getCookie(url);
			if(cookie != null)con.setRequestProperty("Cookie", cookie);
			OutputStream os = con.getOutputStream();
			if(boundary != null)
				writeMultipartRequestBody(os,boundary,params,progress,totalSize);
			else if(params != null){
				int n = 0;
				for(String name:params.keySet()){
					if(n > 0)os.write('&');
					Object o = params.get(name);
					if(!(o instanceof String)){
						name = "__Json_." + name;
						o = JSON.encode(o);
					}
					os.write(URLEncoder.encode(name, "UTF-8").getBytes("UTF-8"));
					os.write('=');
					if(o == null)o = "";
					os.write(URLEncoder.encode(o.toString(), "UTF-8").getBytes("UTF-8"));
					n++;
				}
			}
			// The status is read only after getInputStream. reponseHeader is filled before the
			// status check, so callers get the headers and the code even when an IOException
			// follows.
			con.getInputStream();
			int responsStatus = con.getResponseCode();
			if(reponseHeader != null){
				con.getHeaderFields(reponseHeader);
				reponseHeader.put("ResponseCode", responsStatus);
			}
			if(responsStatus <= 0 || responsStatus >= 400 ){
				throw new IOException(responsStatus +":" + con.getResponseMessage());
			}
			return IOStreamUtils.toByteArray(con.getInputStream());
		} finally {
			con.close();
			try{
				closeFile(params);
			}catch(Throwable e){}
		}
	}

	/**
	 * Sends a body that the caller produces. content supplies the content type, which is left
	 * unset when it is null, and writes its own bytes to the connection stream. Header, cookie and
	 * status handling match the map-based post.
	 */
	public static byte[] post(String url,Map<String, String> headers,ContentOutput content,CallbackContext progress,Map<String, Object> reponseHeader)throws IOException{
		Logger.i(TAG, "POST " +url);
		HttpConnection con = new HttpConnection(url,"POST");
		try{
			String contentType =  content.getContentType();
			if(contentType != null)con.setContentType(contentType);
			if(headers != null){
				for(String key : headers.keySet()){
					con.setRequestProperty(key, headers.get(key));
				}
			}
			String cookie = CookieManager.getInstance().getCookie(url);
			if(cookie != null)con.setRequestProperty("Cookie", cookie);
			OutputStream os = con.getOutputStream();
			content.output(os);
			con.getInputStream();
			int responsStatus = con.getResponseCode();
			if(reponseHeader != null){
				con.getHeaderFields(reponseHeader);
				reponseHeader.put("ResponseCode", responsStatus);
			}
			if(responsStatus <= 0 || responsStatus >= 400 ){
				throw new IOException(responsStatus +":" + con.getResponseMessage());
			}
			return IOStreamUtils.toByteArray(con.getInputStream());
		} finally {
			con.close();
		}
	}

	/**
	 * Sums File lengths and ContentURI sizes, counting a negative ContentURI size as 0. Returns -1
	 * for null params or when no value is a File or ContentURI, so 0 still means files are present
	 * but empty. For example, a 100-byte File plus a ContentURI of size -1 gives 100.
	 */
	public static long totalFileSize(Map<String, Object> params)throws IOException{
		long size = -1;
		if(params != null){
			size = 0;
			boolean hasFile = false;
			for(Object value : params.values()){
				if(value instanceof File){
					hasFile = true;
                    File file = (File)value;
					size+=file.length();
				}else if(value instanceof ContentURI){
					ContentURI u = (ContentURI)value;
					hasFile = true;
					long uriSize = u.getSize();
					if(uriSize < 0)uriSize = 0;
					size+=uriSize;
				}
			}
			if(hasFile == false)size = -1;
		}
		return size;
	}
	/**
	 * Closes only ContentURI values and swallows each failure, so one bad close does not stop the
	 * rest. File values are opened and closed inside writeMultipartRequestBody instead.
	 */
	static void closeFile(Map<String, Object> params) throws IOException{
		if(params != null){
			for(Object value : params.values()){
				if(value instanceof ContentURI){
					try{
						((ContentURI)value).close();
					}catch(Throwable e){}
				}
			}
		}
	}
	/**
	 * upload to http request body.
	 * @param os			outputStream.
	 * @param boundary		http body bounday.
	 * @param parameter			{@link File}: file content upload,String: parameter to http body.
	 * @throws IOException	io exception.
	 */
	public static void writeMultipartRequestBody(OutputStream os,String boundary,Map<String, Object> parameter,CallbackContext progress,long totalSize)throws IOException{
	// Writes each part as --boundary and CRLF, then a Content-Disposition line naming the
	// parameter, then a blank line, the raw value and CRLF. File and ContentURI parts also get a
	// filename and an octet-stream Content-Type line. The body ends with --boundary-- and CRLF.
	// The stream is closed at the end, and also at once when parameter is null, which sends an
	// empty body.
	int bLen;
		DataOutputStream out = new DataOutputStream(os);
		if(parameter == null){
			out.close();
			return;
		}
		byte[] boundaryBytes = boundary.getBytes();
		byte[] newLine = {0x0d,0x0a};
		byte[] disposition1 = "Content-Disposition: form-data; name=\"".getBytes("ISO-8859-1");
		byte[] disposition2 = "; filename=\"".getBytes("ISO-8859-1");
		byte[] fileContentType = "Content-Type: application/octet-stream".getBytes("ISO-8859-1");
		long uploadedSize = 0;
		if(parameter != null){
			for(String pName : parameter.keySet()){
				out.write('-');
				out.write('-');
				out.write(boundaryBytes);
				out.write(newLine);
				out.write(disposition1);
				Object value = parameter.get(pName);
				String sname = pName;
				// File, ContentURI and String values are written as they are. Any other value,
				// null included, is replaced by its JSON text and the part name gets the
				// "__Json_." prefix, the same rule as the URL-encoded branch of post.
				if(value instanceof File || value instanceof ContentURI || value instanceof String){
				}else{
					sname = "__Json_." + sname;
					value = JSON.encode(value);
				}
				// The name is written inside double quotes, so it is first passed through
				// StrUtils.insertEscapeChar with the quote character.
				sname = StrUtils.insertEscapeChar(sname, "\"");
				out.write(sname.getBytes("UTF-8"));
				out.write('"');
				if(value instanceof File){
					File file = (File)value;
					out.write(disposition2);
					String fname = file.getName();
					fname = StrUtils.insertEscapeChar(fname, "\"");
					out.write(fname.getBytes("UTF-8"));
					out.write('"');
					out.write(newLine);
					out.write(fileContentType);
				}else if(value instanceof ContentURI){
					ContentURI uri = (ContentURI)value;
					out.write(disposition2);
					// The filename is the last segment of the URI path, so /docs/a.pdf gives
					// a.pdf, and a path without a slash is used whole.
					String fname = uri.uri.getPath();
					int slash = fname.lastIndexOf('/');
					if(slash >= 0)fname = fname.substring(slash+1);
					fname = StrUtils.insertEscapeChar(fname, "\"");
					out.write(fname.getBytes("UTF-8"));
					out.write('"');
					out.write(newLine);
					out.write(fileContentType);
				}
				out.write(newLine);
				out.write(newLine);
				if(value instanceof File || value instanceof ContentURI){
					InputStream is;
					if(value instanceof File) 
						is = new FileInputStream((File)value);
					else
						is = ((ContentURI)value).openInputStrean();
					try{
						byte[] buffer = new byte[1024*16];
						// Copies in 16 KB chunks. When progress is set, a "progress" result
						// carrying totalSize and the running uploadedSize is sent after every
						// chunk, and the stream is flushed. uploadedSize adds up across all file
						// parts, matching the whole-request total from totalFileSize.
						while((bLen = is.read(buffer)) >= 0){
							out.write(buffer,0,bLen);
							uploadedSize += bLen;
							if(progress != null){
								Map v = new HashMap();
								v.put("totalSize",totalSize);
								v.put("progSize", uploadedSize);
								progress.sendPluginResult("progress", v,0);
								out.flush();
							}
						}
					}finally{
						// Closes the source stream even when writing to the connection fails.
						is.close();
					}
				}else{
					String svalue = value.toString();
					out.write(svalue.getBytes("UTF-8"));
				}
				out.write(newLine);
			}
		}
		out.write('-');
		out.write('-');
		out.write(boundaryBytes);
		out.write('-');
		out.write('-');
		out.write(newLine);
		out.close();
	}
	/**
	 * invoke ST Bean.   
	 * 
	 * @param serverURL 		http://localhost:777 
	 * @param method			diskManager.getListFormatJson
	 */
	public static Object stInvoke(String serverURL,String method,Object[] args)throws IOException{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-UI-Agent", "java");
		return jsonDecode(post(serverURL +"/uiinvoke/st-" +method,headers,new InvokeArgOutput(args),null,null));
	}

	/**
	 * Puts a "command" entry holding method into the map returned by CollectionUtils.copyMap. It
	 * sends that map through the form post to serverURL + "/do.ui" and decodes the JSON reply.
	 */
	@Deprecated
	public static Object rinvoke(String serverURL,String method,Map<String, Object> params)throws IOException{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Accept-Charset", "json");
		Map map = CollectionUtils.copyMap(null, params);
		map.put("command", method);
		return jsonDecode(post(serverURL +"/do.ui",headers,map,null,null));
	}
	
	/**
	 * Decodes the bytes as UTF-8 after skipping a leading UTF-8 byte order mark, and null bytes
	 * give null. One pair of enclosing parentheses is stripped when the text is longer than two
	 * characters, so ({"a":1}) becomes {"a":1}. A reply of new Error("msg") throws a
	 * RuntimeException carrying msg; anything else goes to JSON.decode.
	 */
	public static Object jsonDecode(byte[] bytes) throws IOException{
		if(bytes == null)return null;
		String s;
		if(bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf){
			s = new String(bytes, 3, bytes.length-3, "utf-8");
		} else {
			s = new String(bytes, "utf-8");
		}
		if(s != null){
			int n = s.length();
			if(n > 2 && s.charAt(0) == '(' && s.charAt(n-1) == ')'){
				s = s.substring(1,s.length()-1);
			}
		}
		if(s.startsWith("new Error(")){
			throw new RuntimeException((String)JSON.decode(s.substring(10, s.length()-1)));
		}
		return JSON.decode(s);
	}
	
	/**
	 * Request body for stInvoke. A null argument array becomes an empty one, contentType is set to
	 * application/x-java-stream-data, and output writes the array with
	 * IOStreamUtils.writeDataObject.
	 */
	static class InvokeArgOutput extends AbsContentOutput{
		final Object[] args;
		InvokeArgOutput(Object[] args){
			this.args = args == null ? new Object[0] : args;
			contentType = "application/x-java-stream-data";
		}
		@Override
		public void output(OutputStream os) throws IOException {
			IOStreamUtils.writeDataObject(new DataOutputStream(os),args);
		}
	}
	
	/**
	 * Does nothing for a null url or header. Otherwise it adds header to the HttpCookies kept for
	 * the URL's protocol and authority, creating that entry on first use.
	 */
	public static void addHttpCookies(URL url,String header){
		if(url==null || header==null)return;
		HttpCookies c = getHttpCookies(getDomain(url),true);
		c.addCookies(header);
	}

	/**
	 * 查找服务器存储的httpCookie.
	 * @param url 
	 * @return cookies
	 */
	public static String getHttpCookies(URL url){
		// Looks up without creating, so a domain never seen before gives null. Otherwise it
		// returns the stored cookies rendered for the URL path.
		String s = null;
		if(url !=null){
			HttpCookies c = getHttpCookies(getDomain(url),false);
			if(c != null)
				s = c.toString(url.getPath());
		}
		return s;
	}

	private static final Object synLock = new Object();
	/**
	 * Searches linearly for an exact domain string. When addable is true and nothing is found, a
	 * new HttpCookies is appended. The search and the append happen under one lock, so two callers
	 * here asking for the same new domain get the same entry.
	 */
	static HttpCookies getHttpCookies(String domain,boolean addable){
		synchronized(synLock){
			if(httpCookies != null){
				for(int i=0;i<httpCookies.length;i++){
					if(domain.equals(httpCookies[i].domain)){
						return httpCookies[i];
					}
				}
			}
			if(!addable)return null;
			HttpCookies c = new HttpCookies(domain);
			httpCookies = ArrayUtils.addElement(httpCookies, c);
			return c;
		}
	}

	static public String getDomain(URL u) {
		StringBuffer result = new StringBuffer();
		result.append(u.getProtocol());
		result.append(":");
		if(u.getAuthority()!=null && u.getAuthority().length()>0) {
			result.append("//");
			result.append(u.getAuthority());
		}
		return result.toString();
	}

	public static String toAbsoluteURL(String baseURL, String relativePath) {
		if (!ResUtils.isStartUrlProtocol(relativePath)) {
			if (relativePath.length() == 0) {
				relativePath = baseURL;
			} else {
				int schemeEnd = baseURL.indexOf("://");
				if (schemeEnd < 0)
					throw new IllegalArgumentException(baseURL);
				int pathStart = baseURL.indexOf('/', schemeEnd + 3);

				if (relativePath.charAt(0) == '/') {
					relativePath = pathStart > 0 ? (baseURL.substring(0,
							pathStart) + relativePath) : baseURL + relativePath;
				} else {
					if (pathStart < 0) {
						relativePath = baseURL + "/" + relativePath;
					} else {
						int lastSlash = baseURL.lastIndexOf('/');
						relativePath = baseURL.substring(0, lastSlash + 1)
								+ relativePath;
					}
				}
			}
		}
		return relativePath;
	}
	/**
	 * Set by the first initSSL call that completes and returned by later calls.
	 */
	private static SSLContext _sslContext;
	/**
	 * Builds a TLS context with MyX509TrustManager once, installs its socket factory as the
	 * HttpsURLConnection default, and returns the cached context on later calls. A
	 * GeneralSecurityException, including one from the trust manager constructor, is rethrown as a
	 * RuntimeException.
	 */
	@SuppressLint("TrulyRandom")
	public static SSLContext initSSL() {
		SSLContext sslContext;
		if(_sslContext != null)
			sslContext = _sslContext;
		else {
			try {
				sslContext = SSLContext.getInstance("TLS");
				X509TrustManager[] xtmArray = new X509TrustManager[] { new MyX509TrustManager() };
				sslContext.init(null, xtmArray, new SecureRandom());
			} catch (GeneralSecurityException ex) {
				throw ExceptionUtils.toRuntimeException(ex);
			}
			if (sslContext != null) {
				HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
						.getSocketFactory());
			}
			_sslContext = sslContext;
		}
		return sslContext;
	}
	/**
	 * Delegates every check to the first X509TrustManager produced by the default
	 * TrustManagerFactory initialised with the default key store, and construction fails when
	 * there is none. checkServerTrusted also prints the first certificate and the auth type to
	 * standard output before delegating.
	 */
	static final class MyX509TrustManager implements X509TrustManager {
		
		private final X509TrustManager defaultTrustManager;
		
		MyX509TrustManager() throws GeneralSecurityException {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			X509TrustManager found = null;
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					found = (X509TrustManager) tm;
					break;
				}
			}
			if (found == null)
				throw new GeneralSecurityException("No X509TrustManager available");
			defaultTrustManager = found;
		}
		
		@Override
		public void checkClientTrusted(X509Certificate[] chain,String authType) throws CertificateException {
			defaultTrustManager.checkClientTrusted(chain, authType);
		}
		
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return defaultTrustManager.getAcceptedIssuers();
		}
		
		@Override
		public void checkServerTrusted(X509Certificate[] chain,
				String authType) throws CertificateException {
			if (chain != null && chain.length > 0)
				System.out.println("cert: " + chain[0].toString()
						+ ", authType: " + authType);
			defaultTrustManager.checkServerTrusted(chain, authType);
		}
	}

}
