package com.rb.teke_driver.controllers;

/**
 * Holds the "lat,lng" of the destination of the reserved trip being started.
 */
public class DestinationHolder {

    private static String destination;

    public void setDestiantion(String destination) {
        DestinationHolder.destination = destination;
    }
}
