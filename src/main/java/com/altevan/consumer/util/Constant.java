/*
 * Holds shared constants: an app id and secret string, and paired integer request and response
 * codes for the coupon, order and location exchanges.
 */
package com.altevan.consumer.util;

public class Constant {

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";

    public static final int MAIN_COUPON_REQUEST = 111;
    public static final int MAIN_COUPON_RESPONSE = 222;

    public static final int MAIN_ORDER_REQUEST = 333;
    public static final int MAIN_ORDER_RESPONSE = 444;

    public static final int MAIN_LOCATION_REQUEST = 555;
    public static final int MAIN_LOCATION_RESPONSE = 666;

}
