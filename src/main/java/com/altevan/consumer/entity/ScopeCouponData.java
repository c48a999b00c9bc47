/*
 * Holds one page of ScopeCoupon entries in info, together with the limitstart and total values. It
 * has getters and setters only, and toString prints all three fields.
 */
package com.altevan.consumer.entity;

import java.util.List;

public class ScopeCouponData {
    /**
     * limitstart and total are kept as strings, so a caller must parse them before doing any
     * arithmetic with them.
     */
    private String limitstart;
    private List<ScopeCoupon> info;
    private String total;

    public String getLimitstart() {
        return limitstart;
    }

    public void setLimitstart(String limitstart) {
        this.limitstart = limitstart;
    }

    public List<ScopeCoupon> getInfo() {
        return info;
    }

    public void setInfo(List<ScopeCoupon> info) {
        this.info = info;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    @Override
    public String toString() {
        return "ScopeCouponData{" +
                "limitstart='" + limitstart + '\'' +
                ", info=" + info +
                ", total='" + total + '\'' +
                '}';
    }
}
