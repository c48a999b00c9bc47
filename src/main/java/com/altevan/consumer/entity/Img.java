package com.altevan.consumer.entity;

/**
 * One image of a shop, parsed by Gson.
 */
public class Img {
    private String url;

    public String getUrl() {
        return url;
    }
}
