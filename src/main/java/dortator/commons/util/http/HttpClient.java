/*
 * Runs one HTTP request described by public fields. It builds an HttpConnection from the method,
 * headers, proxy and timeouts, writes the optional body, reads the response, and returns status,
 * content type and bytes as WebContent. Bits in options choose gzip acceptance, automatic
 * redirects, one manual redirect, and whether error statuses return content or throw
 * HttpRequestException. proxySupplier and the timeouts are assigned after construction and apply
 * to the next request().
 */
package dortator.commons.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import dortator.commons.io.ContentOutput;
import dortator.commons.io.IOStreamUtils;
import dortator.commons.net.ProxySupplier;
import dortator.commons.util.HttpUtils;

public class HttpClient {
	public ContentOutput request;
	public URL url;
	public String method;
	public Map<String, String> requestProperties;
	public Map<String, ?> reponseHeader;
	/**
	 * Bit flags read by newHttpConnection and request(); the bits 0x01, 0x08, 0x10 and 0x20 are
	 * used.
	 */
	public int options;
	public ProxySupplier proxySupplier;
	/**
	 * Zero or negative leaves the connection's default in place; the same holds for readTimeout.
	 */
	public int connectTimeout;
	public int readTimeout;

	public HttpClient(URL url, String method, Map<String, String> requestProperties, ContentOutput request,
			Map<String, ?> reponseHeader, int options) throws IOException {
		
		this.url = url;
		this.method = method;
		this.requestProperties = requestProperties;
		this.request = request;
		this.reponseHeader = reponseHeader;
		this.options = options;
	}

	public HttpClient(URL url, String method, Map<String, String> requestProperties, ContentOutput request, int options)
			throws IOException {
		this.url = url;
		this.method = method;
		this.requestProperties = requestProperties;
		this.request = request;
		this.options = options;
	}

	public HttpClient(URL url, Map<String, String> requestProperties, int options)
			throws IOException {
		this.url = url;
		this.method = "GET";
		this.requestProperties = requestProperties;
		this.options = options;
	}

	public HttpClient(URL url, Map<String, String> requestProperties, Map<String, ?> reponseHeader, int options)
			throws IOException {
		this.url = url;
		this.method = "GET";
		this.requestProperties = requestProperties;
		this.reponseHeader = reponseHeader;
		this.options = options;
	}

	public HttpClient(URL url) throws IOException {
		this.url = url;
		method = "GET";
	}

	/**
	 * Called for each hop, so a manual redirect gets a fresh connection with the same settings;
	 * the body's content type replaces the connection's default.
	 */
	private HttpConnection newHttpConnection(URL url) throws IOException {
		HttpConnection con = new HttpConnection(url, method);
		if (request != null) {
			con.setContentType(request.getContentType());
		}
		// 0x10: do not accept gzip content encoding
		if ((options & 0x10) != 0) {
			con.setAcceptGZipEncoding(false);
		}
		// 0x20: disable automatic redirects
		if ((options & 0x20) != 0) {
			con.setFollowRedirects(false);
		}

		if( requestProperties != null ) {
			for (String key : requestProperties.keySet()) {
				con.setRequestProperty(key, requestProperties.get(key));
			}
		}

		if( proxySupplier != null ) {
			con.setProxy(proxySupplier.getProxy(url));
		}

		
		if( connectTimeout > 0 ) {
			con.setConnectTimeout( connectTimeout );
		}
		if( readTimeout > 0 ) {
			con.setReadTimeout( readTimeout );
		}
		
		return con;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public WebContent request() throws IOException {
		URL url = this.url;
		// Local copy, so following a redirect changes only this call's target and not the url
		// field.
		HttpConnection con = newHttpConnection(url);
		OutputStream os;
		WebContent content = null;
		try {
			InputStream is;
			// This opens the connection; for GET the connection has output disabled and returns a
			// null stream, so no body is written.
			os = con.getOutputStream();
			if (request != null) {
				request.output(os);
			}
			if (os != null) {
				os.close();
			}
			int responsStatus = con.getResponseCode();
			// 0x08: follow a single 301-303 redirect manually
			if (responsStatus >= HttpURLConnection.HTTP_MOVED_PERM && responsStatus <= HttpURLConnection.HTTP_SEE_OTHER && (options & 8) != 0) {
				String location = con.getHeaderField("Location");
				if (location != null) {
					con.close();
					// A relative Location is resolved against the current URL, and the same body
					// is sent again to the new address.
					url = new URL(HttpUtils.toAbsoluteURL(url.toString(), location));
					con = newHttpConnection(url);
					os = con.getOutputStream();
					if (request != null) {
						request.output(os);
					}
					if (os != null) {
						os.close();
					}
					responsStatus = con.getResponseCode();
				}
			}

			// Response headers are copied into the caller's map along with a ResponseCode entry
			// holding the final status.
			if (reponseHeader != null) {
				con.getHeaderFields(reponseHeader);
				((Map) reponseHeader).put("ResponseCode", responsStatus);
			}
			// Statuses 1 to 399 count as success, including a 3xx that was not followed.
			if (responsStatus > 0 && responsStatus < 400) {
				is = con.getInputStream();
				try {
					byte[] data = IOStreamUtils.toByteArray(is);
					content = new WebContent(responsStatus, con.getContentType(), data);
				} finally {
					if (is != null) {
						is.close();
					}
				}
			} else {
				is = con.getErrorStream();
				// The error body may be absent, in which case data stays null in the returned
				// content or the exception.
				byte[] data = null;
				try {
					if (is != null) {
						data = IOStreamUtils.toByteArray(is);
					}
				} finally {
					if (is != null) {
						is.close();
					}
				}
				// 0x01: return the error content instead of throwing
				if ((options & 1) != 0) {
					content = new WebContent(responsStatus, con.getContentType(), data);
				} else {
					throw new HttpRequestException(responsStatus, con.getResponseMessage(), con.getContentType(), data);
				}
			}
		} finally {
			// Runs whether reading succeeded or threw, so the connection is released in both
			// cases.
			if (con != null) {
				con.close();
			}
		}
		return content;
	}
}
