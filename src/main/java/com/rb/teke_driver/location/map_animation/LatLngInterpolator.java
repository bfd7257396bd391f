package com.rb.teke_driver.location.map_animation;

import com.google.android.gms.maps.model.LatLng;

/**
 * An interface that defines the logic used to interpolate between two
 * geographical coordinates.
 */
public interface LatLngInterpolator {

    /**
     * Gets a location between a starting and an ending location using a
     * proportional interpolation.
     *
     * @param fraction The proportional distance between start and finish points. 0 meaning
     *                 at start, 1 meaning at finish and 0.5 meaning halfway between the two.
     * @param a        The interpolation's start point.
     * @param b        The interpolation's end point.
     * @return The interpolated location.
     */
    LatLng interpolate(float fraction, LatLng a, LatLng b);


    /**
     * Performs linear interpolation taking the shortest path, between longitudes of 180 and -180 for example.
     */
    class LinearFixed implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {

            // Latitude never wraps, so plain linear interpolation is enough for it.
            double latitude = (b.latitude - a.latitude) * fraction + a.latitude;

            double longitudeDelta = b.longitude - a.longitude;
            // Go the other way round when the difference spans more than half the globe
            if (Math.abs(longitudeDelta) > 180)
                longitudeDelta = longitudeDelta - Math.signum(longitudeDelta) * 360;
            // The longitude may leave [-180, 180]. From 170 to -170 the delta becomes 20, so
            // fraction 0.75 gives 185, which LatLng wraps to -175.
            return new LatLng(latitude, (longitudeDelta * fraction + a.longitude));
        }
    }
}
