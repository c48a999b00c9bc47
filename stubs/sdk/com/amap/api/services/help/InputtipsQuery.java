package com.amap.api.services.help;

/**
 * Stand-in for AMap's input tips query (the AMap search SDK is not available here): a keyword and the
 * city to look it up in.
 */
public class InputtipsQuery {
    final String keyword;
    final String city;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
        this.city = city;
    }
}
