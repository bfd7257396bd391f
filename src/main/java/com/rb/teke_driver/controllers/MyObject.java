package com.rb.teke_driver.controllers;

/**
 * One waypoint row: its "lat,lng" coordinates.
 */
public class MyObject {

    private String locationcoordinates;

    public void setLocationcoordinates(String locationcoordinates) {
        this.locationcoordinates = locationcoordinates;
    }

    @Override
    public String toString() {
        return locationcoordinates;
    }
}
