package com.altevan.consumer.entity;

/**
 * A place suggested by the map search: a location with its address, kept in the local location
 * history as a HistoryLocation.
 */
public class PoiLocation extends HistoryLocation {
    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
