package com.altevan.consumer.entity;

import java.util.List;

/**
 * One shop of the home lists (near or recommend), parsed by Gson; distance is in metres and may be
 * null.
 */
public class HomeData {
    private String id;
    private String shopid;
    private String shopname;
    private String url;
    private String distance;
    private List<Coupon> coupon;

    public String getId() {
        return id;
    }

    public String getShopid() {
        return shopid;
    }

    public String getShopname() {
        return shopname;
    }

    public String getUrl() {
        return url;
    }

    public String getDistance() {
        return distance;
    }

    public List<Coupon> getCoupon() {
        return coupon;
    }
}
