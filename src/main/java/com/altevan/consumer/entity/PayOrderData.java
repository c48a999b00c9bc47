package com.altevan.consumer.entity;

import java.util.List;

/**
 * The "data" object of the order activity answer, parsed by Gson: the shop and its activities.
 */
public class PayOrderData {
    private String shopname;
    private String scope;
    private List<ActivityDetail> activity;

    public String getShopname() {
        return shopname;
    }

    public String getScope() {
        return scope;
    }

    public List<ActivityDetail> getActivity() {
        return activity;
    }
}
