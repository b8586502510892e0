/*
 * Callback contract for location requests: one method receives a fix, the other a numeric error
 * code and message.
 */
package dortator.adr.geo;

public interface GeoLocationListener {
	public void onReceiveLocation(GeoLocation location);

	public void onLocationError(int errCode, String errMsg);
}
