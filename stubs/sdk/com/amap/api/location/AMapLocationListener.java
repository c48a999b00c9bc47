package com.amap.api.location;

/**
 * Stand-in for AMap's location listener (the AMap location SDK is not available here).
 */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
