/*
 * Tells whether a string begins with a lowercase-letter scheme followed by a colon, so "http:x" is
 * true while ":x" and "Http:" are false.
 */
package dortator.commons.util;

public class ResUtils {
	public final static boolean isStartUrlProtocol(String location) {
		int n = location == null ? 0 : location.length();
		for( int i = 0; i < n; i++ ) {
			char c = location.charAt(i);
			if( c == ':' )
				return i > 0;
			if( c < 'a' || c > 'z' )
				break;
		}
		return false;
	}

}
