package com.rb.teke_driver.controllers.libraries;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Encodes a path in the encoded polyline format: each coordinate in 1e-5 degrees, as a delta from
 * the previous point, zig-zag signed and written in 5-bit chunks offset by 63.
 */
public class PolylineEncoding {

    public static String encode(List<LatLng> path) {
        StringBuilder result = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (LatLng point : path) {
            long lat = Math.round(point.latitude * 1e5);
            long lng = Math.round(point.longitude * 1e5);
            encode(lat - lastLat, result);
            encode(lng - lastLng, result);
            lastLat = lat;
            lastLng = lng;
        }
        return result.toString();
    }

    private static void encode(long value, StringBuilder result) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            result.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        result.append((char) (value + 63));
    }
}
