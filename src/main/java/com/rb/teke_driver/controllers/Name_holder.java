package com.rb.teke_driver.controllers;

/**
 * Holds the driver's full name, shown as the profile's title.
 */
public class Name_holder {

    private static String clientname;

    public static void setClientname(String clientname) {
        Name_holder.clientname = clientname;
    }
}
