package com.altevan.consumer.entity;

/**
 * One message of the message list, parsed by Gson; status "0" means unread.
 */
public class Msg {
    private String id;
    private String status;
    private String content;
    private String shopid;
    private String cid;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }

    public String getShopid() {
        return shopid;
    }

    public String getCid() {
        return cid;
    }
}
