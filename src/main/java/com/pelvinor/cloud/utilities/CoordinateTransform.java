/*
 * Converts latitude/longitude pairs between three coordinate forms with static methods that each
 * return a new GeoPoint. gpsToBaidu chains wgs84ToGcj02 and gcj02ToBd09, while toBaidu and
 * fromBaidu apply only the second step or its reverse. The first step adds a nonlinear shift built
 * from the polynomial and sine helpers. The second works on the raw degrees in polar form.
 */
package com.pelvinor.cloud.utilities;

public class CoordinateTransform {
	
	// pi * 3000 / 180
	private static final double x_pi = 52.35987755982988;
	private static final double pi = Math.PI;
	private static final double a = 6378245.0;
	private static final double ee = 0.006693421622965943;

	private static double sineWaveLng(double x) {
		return (Math.sin(6.0 * x * pi) * 20.0 + Math.sin(2.0 * x * pi) * 20.0) * 2.0 / 3.0;
	}

	private static double sineWaveLat(double y) {
		return (Math.sin(y * pi) * 20.0 + Math.sin(y / 3.0 * pi) * 40.0) * 2.0 / 3.0;
	}

	private static double sineWaveLatLarge(double y) {
		return (Math.sin(y / 12.0 * pi) * 160.0 + Math.sin(y * pi / 30.0) * 320.0) * 2.0 / 3.0;
	}

	private static double sineWaveLngAlt(double x) {
		return (Math.sin(6.0 * x * pi) * 20.0 + Math.sin(2.0 * x * pi) * 20.0) * 2.0 / 3.0;
	}

	private static double sineWaveLatAlt(double x) {
		return (Math.sin(x * pi) * 20.0 + Math.sin(x / 3.0 * pi) * 40.0) * 2.0 / 3.0;
	}

	private static double sineWaveLngLarge(double x) {
		return (Math.sin(x / 12.0 * pi) * 150.0 + Math.sin(x / 30.0 * pi) * 300.0) * 2.0 / 3.0;
	}

	private static double transformLatBase(double x, double y) {
		return -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
	}

	private static double transformLngBase(double x, double y) {
		return 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
	}

	private static double transformLat(double x, double y) {
		return transformLatBase(x, y) + sineWaveLng(x) + sineWaveLat(y) + sineWaveLatLarge(y);
	}

	private static double transformLng(double x, double y) {
		return transformLngBase(x, y) + sineWaveLngAlt(x) + sineWaveLatAlt(x) + sineWaveLngLarge(x);
	}

	private static boolean isOutOfChina(double latitude, double longitude) {
		return (longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271);
	}
	
/**
 * Result holder whose constructor is package-private, so code outside this package gets instances
 * only from the conversion methods.
 */
public static class GeoPoint
{
	public double lat;
	public double lng;
	GeoPoint()
	{
		lat = 0.0;
		lng = 0.0;
	}
}
	private static GeoPoint wgs84ToGcj02(double wgs84lat, double wgs84lng) {
		GeoPoint retPt = new GeoPoint();
        // Points outside the box in isOutOfChina pass through unchanged: latitude 40, longitude 0
        // fails the longitude check and returns (40, 0).
        if (isOutOfChina(wgs84lat, wgs84lng)) {
        	retPt.lat = wgs84lat;
			retPt.lng = wgs84lng;
			return retPt; 
        }

        // The helpers see the point relative to longitude 105 and latitude 35 and return shifts
        // that the lines below divide by a radius to turn into degrees.
        double dLat = transformLat(wgs84lng - 105.0, wgs84lat - 35.0);
        double dLon = transformLng(wgs84lng - 105.0, wgs84lat - 35.0);
        double radLat = wgs84lat / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // 6335552.717000426 is a * (1 - ee)
        dLat = (dLat * 180.0) / (6335552.717000426 / (magic * sqrtMagic) * pi);
        // Longitude uses the radius a/sqrt(magic) times cos(lat); cos(lat) stays well away from
        // zero here because the box caps latitude at 55.8271.
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
        double mgLat = wgs84lat + dLat;
        double mgLon = wgs84lng + dLon;
        retPt.lat = mgLat;
		retPt.lng = mgLon;
		return retPt;
    }

	private static GeoPoint gcj02ToBd09(double gcjlat, double gcjlng) {
		GeoPoint ret = new GeoPoint();
		// Input (0, 0) gives z = 0 and theta = 0.000003, so the result is lng 0.0065, lat 0.006.
		double z = Math.sqrt(gcjlng * gcjlng + gcjlat * gcjlat) + 0.00002 * Math.sin(gcjlat * x_pi);
        double theta = Math.atan2(gcjlat, gcjlng) + 0.000003 * Math.cos(gcjlng * x_pi);
        ret.lng = z * Math.cos(theta) + 0.0065;
        ret.lat = z * Math.sin(theta) + 0.006;
        return ret;
    }
	
	/**
	 * Takes a point already in the form wgs84ToGcj02 produces and does not apply that shift
	 * itself.
	 */
	public static GeoPoint toBaidu(double latitude, double longitude) {
		return CoordinateTransform.gcj02ToBd09(latitude, longitude);
	}

	private static GeoPoint bd09ToGcj02(double bdlat, double bdlng) {
		GeoPoint ret = new GeoPoint();
		// Removes the fixed offsets first, so lat 0.006, lng 0.0065 gives x = y = z = 0 and
		// returns (0, 0); elsewhere the perturbations are taken at a different point than in
		// gcj02ToBd09, so a round trip is close but not exact.
		double x = bdlng - 0.0065;
        double y = bdlat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
        ret.lng = z * Math.cos(theta);
        ret.lat = z * Math.sin(theta);
        return ret;
	}

	public static GeoPoint fromBaidu(double bdlat, double bdlng) {
		return CoordinateTransform.bd09ToGcj02(bdlat, bdlng);
	}
	
	public static GeoPoint gpsToBaidu(double wgs84lat, double wgs84lng) {
		GeoPoint gcj = wgs84ToGcj02(wgs84lat, wgs84lng);
		return gcj02ToBd09(gcj.lat, gcj.lng);
	}
}
