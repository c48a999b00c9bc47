/*
 * Declares a streamed Retrofit GET that downloads an APK as a raw response body.
 */
package com.altevan.consumer.net;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Streaming;

import rx.Observable;

public interface DownloadApk {
    @Streaming
    @GET("download/nalemecustomer.apk")
    Observable<ResponseBody> download();
}
