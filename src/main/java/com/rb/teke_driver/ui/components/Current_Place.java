package com.rb.teke_driver.ui.components;

import android.location.Location;

/**
 * Holds the device's last location for every part of the app.
 */
public class Current_Place {

    private static Location currentPlace;

    public void setCurrentPlace(Location currentPlace) {
        Current_Place.currentPlace = currentPlace;
    }

    public Location getCurrentPlace() {
        return currentPlace;
    }
}
