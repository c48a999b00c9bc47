package com.altevan.consumer.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Holds the one Retrofit client of the app. Every CustomApi method answers the raw body as a String.
 * The base URL is the system property consumer.api, by default https://app.consumer.example/.
 */
public class HttpHelper {

    private static HttpHelper instance;

    // order number of the last confirmed order, read when the payment result comes back
    public static String ordersn;

    public CustomApi service;
    public DownloadApk downloadApk;

    private HttpHelper() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("consumer.api", "https://app.consumer.example/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        service = retrofit.create(CustomApi.class);
        downloadApk = retrofit.create(DownloadApk.class);
    }

    public static synchronized HttpHelper getInstance() {
        if (instance == null) {
            instance = new HttpHelper();
        }
        return instance;
    }

    // true when a network is connected
    public static boolean checkNet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
