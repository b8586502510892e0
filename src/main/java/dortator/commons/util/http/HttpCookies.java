/*
 * Holds the cookies of one domain in an array keyed by cookie name. Parsed Set-Cookie headers add
 * new names or replace same-named entries, getCookie looks one up, and toString(path) joins with
 * ';' the cookies whose path prefixes the request path, or every cookie when either path is null.
 */
package dortator.commons.util.http;

import android.annotation.SuppressLint;

import java.net.HttpCookie;
import java.util.List;

@SuppressLint("NewApi")
public class HttpCookies {

	HttpCookie cookies[];
	
	public final String domain;
	
	
	public HttpCookies( String domain ) {
		this.domain = domain;
	}
	
	/**
	 * A cookie with an existing name replaces that entry in place; otherwise the array is copied
	 * one element larger.
	 */
	synchronized void addCookie(HttpCookie c) {
		if( cookies != null ) {
			for(int i = 0; i < cookies.length; i++ ) {
				if( c.getName().equals(cookies[i].getName()) ) {
					cookies[i]=c;
					return;
				}
			}
	    	final HttpCookie[] old = cookies;
	    	cookies = new HttpCookie[old.length + 1];
	    	System.arraycopy(old, 0, cookies, 0, old.length);
	        cookies[old.length] = c;
		} else {
			cookies = new HttpCookie[]{ c };
		}
	}

	
	public HttpCookie getCookie( String name ) {
		if( cookies != null && name != null ) {
			for(int i = 0; i < cookies.length; i++ ) {
				if( name.equals(cookies[i].getName()) ) {
					return cookies[i];
				}
			}
		}
		return null;
	}
	
	public synchronized void addCookies( String header ) {
		List<HttpCookie> list = HttpCookie.parse(header);
		for( HttpCookie c : list ) {
			addCookie(c);
		}
	}
	
	public String toString( String path ) {
		StringBuffer sb = new StringBuffer();
		if( cookies != null ) {
			String cpath;
			for(int i = 0; i < cookies.length; i++ ) {
				if( path == null || (cpath = cookies[i].getPath()) == null || path.startsWith( cpath ) ) {
					if( sb.length() > 0 ) {
						sb.append( ';' );
					}
					sb.append(cookies[i]);
				}
			}
		}
		// With no matching cookies the result is null, not an empty string.
		return sb.length() == 0 ? null : sb.toString();
	}
}
