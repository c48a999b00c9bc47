package com.amap.api.location;

/**
 * Stand-in for AMap's location fix (the AMap location SDK is not available here): a successful fix
 * (error code 0) with a POI name and coordinates.
 */
public class AMapLocation {
    private final String poiName;
    private final double longitude;
    private final double latitude;

    AMapLocation(String poiName, double longitude, double latitude) {
        this.poiName = poiName;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public int getErrorCode() {
        return 0;
    }

    public String getPoiName() {
        return poiName;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getLocationDetail() {
        return "定位成功：" + poiName + " (" + longitude + ", " + latitude + ")";
    }
}
