package com.altevan.consumer.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Small helpers for the WeChat share.
 */
public class Util {

    // the bitmap as PNG bytes (the share thumbnail); recycles it when needRecycle is true
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
