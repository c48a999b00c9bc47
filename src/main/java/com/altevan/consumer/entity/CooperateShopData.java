/*
 * Carries the data object of the shop response: one Coupon and a list of CooperateShop. The
 * activity fills it with Gson from that JSON object and reads both fields.
 */
package com.altevan.consumer.entity;

import java.util.List;

public class CooperateShopData {
    private Coupon coupon;
    private List<CooperateShop> shop;

    public Coupon getCoupon() {
        return coupon;
    }

    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
    }

    public List<CooperateShop> getShop() {
        return shop;
    }

    public void setShop(List<CooperateShop> shop) {
        this.shop = shop;
    }

    @Override
    public String toString() {
        return "CooperateShopData{" +
                "coupon=" + coupon +
                ", shop=" + shop +
                '}';
    }
}
