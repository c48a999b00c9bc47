package com.amap.api.location;

/**
 * Stand-in for AMap's location options (the AMap location SDK is not available here); the stand-in
 * client always reports a single fresh fix, so the options are accepted and not used.
 */
public class AMapLocationClientOption {

    public enum AMapLocationMode {
        Battery_Saving
    }

    public void setLocationMode(AMapLocationMode mode) {
    }

    public void setOnceLocation(boolean once) {
    }

    public void setNeedAddress(boolean needAddress) {
    }

    public void setLocationCacheEnable(boolean enable) {
    }
}
