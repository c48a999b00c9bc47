/*
 * Gson data holder for one coupon. With no setters and no constructor, every field is filled only
 * by Gson matching JSON keys to field names, so renaming a field breaks parsing of that key, and a
 * key missing from the JSON leaves its field null. Because price and number are kept as text, any
 * arithmetic on them needs a conversion first.
 */
package com.altevan.consumer.entity;

/**
 * One coupon, parsed by Gson. All values are kept as text; begintime and endtime are unix seconds.
 */
public class Coupon {
    private String cid;
    private String mid;
    private String shopid;
    private String shopname;
    private String sendshopname;
    private String couponName;
    private String title;
    private String describe;
    private String price;
    private String number;
    /**
     * As unix seconds, these need multiplying by 1000 for java.util.Date, e.g. "60" becomes 60000
     * ms.
     */
    private String begintime;
    private String endtime;
    private String newtime;

    public String getCid() {
        return cid;
    }

    public String getMid() {
        return mid;
    }

    public String getShopid() {
        return shopid;
    }

    public String getShopname() {
        return shopname;
    }

    public String getSendshopname() {
        return sendshopname;
    }

    public String getCouponName() {
        return couponName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescribe() {
        return describe;
    }

    public String getPrice() {
        return price;
    }

    public String getNumber() {
        return number;
    }

    public String getBegintime() {
        return begintime;
    }

    public String getEndtime() {
        return endtime;
    }

    public String getNewtime() {
        return newtime;
    }

    @Override
    public String toString() {
        // Values are quoted, but a null field appears as 'null', which looks the same as the text
        // "null".
        return "Coupon{" +
                "cid='" + cid + '\'' +
                ", mid='" + mid + '\'' +
                ", shopid='" + shopid + '\'' +
                ", shopname='" + shopname + '\'' +
                ", sendshopname='" + sendshopname + '\'' +
                ", couponName='" + couponName + '\'' +
                ", title='" + title + '\'' +
                ", describe='" + describe + '\'' +
                ", price='" + price + '\'' +
                ", number='" + number + '\'' +
                ", begintime='" + begintime + '\'' +
                ", endtime='" + endtime + '\'' +
                ", newtime='" + newtime + '\'' +
                '}';
    }
}
