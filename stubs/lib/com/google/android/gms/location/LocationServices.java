/* Stand-in for Google Play services (not served; needs Google's device app): called members only. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Fused location handed on to the platform's LocationManager (GPS, then network). */
public class LocationServices {

    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        @SuppressWarnings("MissingPermission")
        public Location getLastLocation(GoogleApiClient client) {
            // Takes the platform's last GPS fix, else the last network fix, where the real fused
            // provider returns its own combined last location.
            LocationManager manager = manager(client);
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        @SuppressWarnings("MissingPermission")
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            listeners.put(listener, platformListener);
            LocationManager manager = manager(client);
            // Unlike the real fused provider, which schedules by the request's interval and
            // priority, this stub registers each GPS or network provider the manager lists at the
            // request's fastest interval with no minimum distance, on the main looper, and ignores
            // interval and priority.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
                if (manager.getAllProviders().contains(provider))
                    manager.requestLocationUpdates(provider, request.fastestInterval, 0, platformListener, Looper.getMainLooper());
        }

        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platformListener = listeners.remove(listener);
            if (platformListener != null)
                manager(client).removeUpdates(platformListener);
        }
    }

    public static class SettingsApi {
        /** Satisfied when a location provider is enabled; else the user is to turn one on. */
        public PendingResult<LocationSettingsResult> checkLocationSettings(final GoogleApiClient client, LocationSettingsRequest request) {
            return new PendingResult<>(new Callable<LocationSettingsResult>() {
                @Override
                public LocationSettingsResult call() {
                    LocationManager manager = manager(client);
                    // The request is ignored; only whether a GPS or network provider is on
                    // decides, so SETTINGS_CHANGE_UNAVAILABLE is never returned.
                    boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    return new LocationSettingsResult(new Status(enabled ? LocationSettingsStatusCodes.SUCCESS
                            : LocationSettingsStatusCodes.RESOLUTION_REQUIRED));
                }
            });
        }
    }
}
