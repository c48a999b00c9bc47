/*
 * Holds two lists of HomeData, near and recommend, with plain getters and setters. Both stay null
 * until set, and toString prints both lists inside a Place{...} wrapper.
 */
package com.altevan.consumer.entity;

import java.util.List;

public class Place {
    private List<HomeData> near;
    private List<HomeData> recommend;

    public List<HomeData> getNear() {
        return near;
    }

    public void setNear(List<HomeData> near) {
        this.near = near;
    }

    public List<HomeData> getRecommend() {
        return recommend;
    }

    public void setRecommend(List<HomeData> recommend) {
        this.recommend = recommend;
    }

    @Override
    public String toString() {
        return "Place{" +
                "near=" + near +
                ", recommend=" + recommend +
                '}';
    }
}
