package com.altevan.consumer.entity;

import java.util.List;

/**
 * The "data" object of the shop detail answer, parsed by Gson: the shop, its activities and its own
 * coupons.
 */
public class ShopDetail {
    private Shop shop;
    private List<ActivityDetail> activity;
    private List<Coupon> selfcoupon;

    public Shop getShop() {
        return shop;
    }

    public List<ActivityDetail> getActivity() {
        return activity;
    }

    public List<Coupon> getSelfcoupon() {
        return selfcoupon;
    }
}
