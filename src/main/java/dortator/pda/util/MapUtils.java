package dortator.pda.util;

public class MapUtils {
    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * gps坐标换算成直线距离
     * 
     * @param lat_a 纬度1
     * @param lng_a 经度1
     * @param lat_b 纬度2
     * @param lng_b 经度2
     * @return 直线距离,单位米
     */
    public static double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
        // Haversine distance on a sphere of radius 6378137 m. For example, one degree of latitude
        // at the same longitude gives about 111319 m.
        double radLat1 = (lat_a * Math.PI / 180.0);
        double radLat2 = (lat_b * Math.PI / 180.0);
        double a = radLat1 - radLat2;
        double b = (lng_a - lng_b) * Math.PI / 180.0;
        return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)))
                * EARTH_RADIUS;
    }

    /**
     * 经纬度，求角度
     * 
     * @param lat_a 纬度1
     * @param lng_a 经度1
     * @param lat_b 纬度2
     * @param lng_b 经度2
     * @return 返回相对于正北的偏角
     */

    public static double gps2d(double lat_a, double lng_a, double lat_b, double lng_b) {
        double y;
        double x;
        double lon1 = lng_a * Math.PI / 180.0;
        double lon2 = lng_b * Math.PI / 180.0;
        double lat1 = lat_a * Math.PI / 180.0;
        double lat2 = lat_b * Math.PI / 180.0;
        // y is the cosine of the central angle and x its sine. For identical points x is 0, so the
        // result is NaN.
        y = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1);
        x = Math.sqrt(1 - y * y);
        // atan2 of the bearing's sine and cosine gives -180..180 degrees, so bearings to the north
        // and to the south differ.
        return Math.atan2(Math.cos(lat2) * Math.sin(lon2 - lon1) / x,
                (Math.sin(lat2) - Math.sin(lat1) * y) / (Math.cos(lat1) * x)) * 180 / Math.PI;
    }

}
