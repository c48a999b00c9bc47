package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for AMap's location client (the AMap location SDK is not available here): a device stand-in
 * that reports one fix per startLocation(), taken from the system properties amap.poi, amap.longitude
 * and amap.latitude (by default 南京路 in Tianjin).
 */
public class AMapLocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        final AMapLocation location = new AMapLocation(System.getProperty("amap.poi", "南京路"),
                Double.parseDouble(System.getProperty("amap.longitude", "117.200000")),
                Double.parseDouble(System.getProperty("amap.latitude", "39.120000")));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLocationChanged(location);
            }
        });
    }

    /** Stops the client: a fix not yet delivered is dropped. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
