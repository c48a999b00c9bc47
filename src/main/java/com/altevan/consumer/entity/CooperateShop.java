/*
 * Gson data holder for a cooperating shop and its activities. The fields have no setters, so they
 * are filled only by Gson matching JSON keys to field names; renaming a field stops that key from
 * being read.
 */
package com.altevan.consumer.entity;

import java.util.List;

/**
 * One shop that accepts a coupon, parsed by Gson; distance is in km.
 */
public class CooperateShop {
    private String shopid;
    private String img;
    private String shopname;
    private String address;
    private String scopename;
    private String distance;
    private List<ActivityDetail> activity;

    public String getShopid() {
        return shopid;
    }

    public String getImg() {
        return img;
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

    @Override
    public String toString() {
        // The activity list is printed through each ActivityDetail's toString; that class does not
        // override it, so entries show as a class name and hash.
        return "CooperateShop{" +
                "shopid='" + shopid + '\'' +
                ", img='" + img + '\'' +
                ", shopname='" + shopname + '\'' +
                ", address='" + address + '\'' +
                ", scopename='" + scopename + '\'' +
                ", distance='" + distance + '\'' +
                ", activity=" + activity +
                '}';
    }
}
