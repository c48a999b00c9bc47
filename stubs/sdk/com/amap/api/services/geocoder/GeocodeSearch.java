package com.amap.api.services.geocoder;

import android.content.Context;

/**
 * Stand-in for AMap's geocoder (the AMap search SDK is not available here); the app only constructs it.
 */
public class GeocodeSearch {
    public GeocodeSearch(Context context) {
    }
}
