package com.altevan.consumer.entity;

import java.util.List;

/**
 * One activity of a shop, parsed by Gson, with the coupons it offers.
 */
public class ActivityDetail {
    private String aid;
    private String activityName;
    private String title;
    private String amount;
    private List<Coupon> coupon;

    public String getAid() {
        return aid;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getTitle() {
        return title;
    }

    public String getAmount() {
        return amount;
    }

    public List<Coupon> getCoupon() {
        return coupon;
    }
}
