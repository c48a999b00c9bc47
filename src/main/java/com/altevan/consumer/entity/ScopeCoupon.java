package com.altevan.consumer.entity;

import java.util.List;

/**
 * One shop of a search or of the user's collection, parsed by Gson, with its activities and coupons;
 * distance is in metres and may be null.
 */
public class ScopeCoupon {
    private String id;
    private String sid;
    private String coid;
    private String url;
    private String shopname;
    private String address;
    private String scopename;
    private String distance;
    private List<ActivityDetail> activity;
    private List<Coupon> coupon;

    public String getId() {
        return id;
    }

    public String getSid() {
        return sid;
    }

    public String getCoid() {
        return coid;
    }

    public String getUrl() {
        return url;
    }

    public String getShopname() {
        return shopname;
    }

    public String getAddress() {
        return address;
    }

    public String getScopename() {
        return scopename;
    }

    public String getDistance() {
        return distance;
    }

    public List<ActivityDetail> getActivity() {
        return activity;
    }

    public List<Coupon> getCoupon() {
        return coupon;
    }
}
