package com.altevan.consumer.entity;

import java.util.List;

/**
 * The shop part of the shop detail answer, parsed by Gson; is_collect is "1" when the user collected
 * it, coid is the collection id.
 */
public class Shop {
    private String shopname;
    private String address;
    private String mobile;
    private String is_collect;
    private String coid;
    private List<Img> imgs;

    public String getShopname() {
        return shopname;
    }

    public String getAddress() {
        return address;
    }

    public String getMobile() {
        return mobile;
    }

    public String getIs_collect() {
        return is_collect;
    }

    public String getCoid() {
        return coid;
    }

    public List<Img> getImgs() {
        return imgs;
    }
}
