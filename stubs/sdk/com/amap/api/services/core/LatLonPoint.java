package com.amap.api.services.core;

/**
 * Stand-in for AMap's coordinate pair (the AMap search SDK is not available here).
 */
public class LatLonPoint {
    private final double longitude;
    private final double latitude;

    public LatLonPoint(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
