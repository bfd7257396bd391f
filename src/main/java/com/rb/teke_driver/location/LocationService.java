/*
 * A bound Android service that pulls fused location fixes from Google Play services and tells the
 * dashboard about them. onCreate builds a high-accuracy request and a client; onConnected then
 * calls startLocationUpdates, and each fix arrives in onLocationChanged. When a trip is ongoing, a
 * fix must pass isBetterLocation before it is written to the route table and becomes the trip
 * reference. That test is a time check, an outlier check on implied speed and accuracy, and a 30 m
 * minimum move. Every update that reaches the end is kept as the last location and announced with
 * a local broadcast. Static fields hold the last good fixes across instances; separate helpers
 * give a country code and a speed test.
 */
package com.rb.teke_driver.location;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.rb.teke_driver.communication.libraries.ConnectionDetector;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.Service_BackgroundPolls;
import com.rb.teke_driver.storage.database.DatabaseAdapter;
import com.rb.teke_driver.storage.database.WayPoints;
import com.rb.teke_driver.ui.Activity_Dashboard;
import com.rb.teke_driver.ui.components.Current_Place;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    static String TAG = "LOCATION_SERVICE";
    /**
     * Updates are asked for about every 5000 ms, and never delivered faster than every 1000 ms.
     */
    static final long INTERVAL = 1000 * 5;
    static final long FASTEST_INTERVAL = 1000 * 1;
    /**
     * In meters; isBetterLocation accepts a trip fix only when it lies at least this far from the
     * previous trip reference.
     */
    static final float SMALLEST_ACCEPTABLE_DISPLACEMENT_CUSTOM = 30; //In Meters
    static LocationListener myLocationListener;
    static LocationRequest mLocationRequest;
    public LocationManager locationManager;
    public Service_BackgroundPolls service_backgroundPolls;
    /**
     * Overwritten with the two arguments on each isAnOutlier call, before its null checks run.
     */
    public static Location mnewLocation;
    public static Location moldLocation;
    public Location newmLoc;
    public Location oldmLoc;
    public Current_Place current_place;
    public Location mCurrentLocation;
    public GoogleApiClient mGoogleApiClient;
    ConnectionDetector netDetector;
    int checkFineLocation, checkCoarseLocation;
    private Context appContext;
    private Location mLastLocation;
    private Location mycurrentLocation;
    /**
     * Static, so it is shared by every instance and outlives a recreated service while the process
     * lives; onLocationChanged replaces it on each broadcast update.
     */
    private static Location lastCorrectLocation;
    /**
     * Replaced only during a trip when isBetterLocation accepts a fix, so consecutive saved route
     * points are at least 30 m apart.
     */
    private static Location lastCorrectTripOngoingLocation;
    private Common myCommonClass;
    private double speed = 0.0;
    double kmphSpeed;
    double currentSpeed;
    /**
     * Not reset to false anywhere in this class.
     */
    boolean locationHasChanged = false;
    private IBinder mBinder = new TekeLocationBinder();
    private static boolean locationUpdatesStarted = false;
    private static final int MINUTES_TO_STALE=5000;


    private static WayPoints wayPoints;


    public static final String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";
    public String mLastUpdateTime = "";
    public static final String LOCATION_KEY = "location-key";


    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "in onCreate");

        createLocationRequest();

        // The client reports back to this service, so a successful connect lands in onConnected,
        // which starts the updates.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }

        appContext = this.getApplicationContext();
        netDetector = new ConnectionDetector(appContext);
        current_place = new Current_Place();
        // Requires the app's Application class to be Common; any other class makes this cast
        // throw.
        myCommonClass = (Common) getApplication();
        myLocationListener = this;
        service_backgroundPolls = new Service_BackgroundPolls();


        wayPoints = new WayPoints(appContext);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "in onBind");
        return mBinder;
    }


    @Override
    public void onRebind(Intent intent) {
        Log.v(TAG, "in onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "in onUnbind");
        // Returning true makes Android call onRebind, not onBind, when a client binds again after
        // all clients have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // A destroyed service takes no more fixes and keeps no connection open.
        stopLocationUpdates();
        mGoogleApiClient.disconnect();
        super.onDestroy();
        Log.v("STOP_SERVICE", "DONE");
    }

    /**
     * A local binder: clients in the same process call getService to reach this instance and use
     * its public methods directly.
     */
    public class TekeLocationBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    /**
     * create the location request
     */

    public void createLocationRequest() {
        // The request is stored in a static field, so every instance shares the last one built.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);                 //update interval a maximum of every 5 seconds
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);  //maximum rate at which the app can handle location updates
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Gets the current location
     * Get's the current location using mFusedLocationProviderApi.getLastLocation.
     */
    public void getCurrentLocation(GoogleApiClient client, Common.ResponseListener responseListener) {


        Log.v(TAG, "Start of getCurrentLocation method");

        // Without fine-location permission no fix is read and the listener is not called; a
        // broadcast asks the dashboard to request permission only while it is visible.
        if (ActivityCompat.checkSelfPermission(appContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (myCommonClass.isDashboardVisible()) {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
                Intent intent = new Intent("broadcastDashboardActions");
                intent.putExtra("filter", "requestLocationPermissions");
                localBroadcastManager.sendBroadcast(intent);
            } else {
                Log.e(TAG, "Dashboard is not visible! This service does not have any business talking to the dashboard");
            }

        } else {
            // With a null client, mCurrentLocation keeps its earlier value. The fused API can also
            // return null when it has no fix yet.
            if (client != null)
                mLastLocation = mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(client);

            Log.i(TAG, "Got and saved mCurrentLocation as: " + mCurrentLocation);

            // Runs even when the fix is null, so the current place can be cleared.
            current_place.setCurrentPlace(mCurrentLocation);   //set current place

            //check if results is null, if not we will handle the data please
            if (mCurrentLocation != null && responseListener != null) {
                responseListener.getResult(mCurrentLocation);
            }
        }
    }


    /**
     * this sets the last well accuracy  location
     */
    public static void setLastCorrectLocation(Location loc) {
        lastCorrectLocation = loc;
    }

    public static Location getLastCorrectLocation() {
        return lastCorrectLocation;
    }


    public static void setLastCorrectTripOngoingLocation(Location loc) {
        lastCorrectTripOngoingLocation = loc;
    }

    public Location  getLastCorrectTripOngoingLocation() {
        return lastCorrectTripOngoingLocation;
    }



    public void setMlastLocation(Location loc) {
        mLastLocation = loc;
    }


    public void setcurrentLocation(Location currLoc) {
        mycurrentLocation = currLoc;
    }

    @Override
    public void onLocationChanged(Location location) {

        Log.e(TAG, "Location is: " + location);
        setcurrentLocation(location);


        // The logged distance is 0 when no trip reference exists yet, because
        // getDistanceBetweenLocations returns 0 for a null argument.
        Log.e(TAG, "---TRIP--- New location update of accuracy : " + location.getAccuracy() + " Distance: " +
                getDistanceBetweenLocations(getLastCorrectTripOngoingLocation(), location));

        // Set before any check, so every update reaches the broadcast block below; the trip branch
        // only decides whether the point is saved and becomes the new trip reference.
        locationHasChanged = true;

        if (!Activity_Dashboard.tripIsOngoing()) {

            if (isLocationTimeAndAccuracyDeltaOk(location, getLastCorrectLocation())) {
                if (!isAnOutlier(location, getLastCorrectLocation())) {
                    locationHasChanged = true;
                }
            }
        } else {
            Log.w(TAG, "---TRIP--- " + location);
            Log.w(TAG, "---TRIP--- " + getLastCorrectTripOngoingLocation());


            try {
                // The first trip fix is accepted because the reference is null. After that, a fix
                // 25 m from the reference is rejected and the reference stays put, so slow drift
                // is saved once it totals 30 m.
                if (isBetterLocation(location, getLastCorrectTripOngoingLocation())) {
                    Log.w(TAG, "---TRIP--- Is better coordinate");
                    saveLocation(location);
                    locationHasChanged = true;
                    setLastCorrectTripOngoingLocation(location);
                }

            } catch (Exception e) {
                // A failure in the checks or the database write is only printed, and the update
                // still goes on to the broadcast.
                e.printStackTrace();
            }

        }

        if (locationHasChanged) {
            // The fix becomes both mLastLocation and the static last-correct location, which the
            // next off-trip checks compare against.
            mLastLocation = location;

            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

            setLastCorrectLocation(location);

            // The intent carries only the "locationChangeActions" filter and no coordinates, so
            // receivers read the fix through this service's getters.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
            Intent intent = new Intent("broadcastDashboardActions");
            intent.putExtra("filter", "locationChangeActions");
            localBroadcastManager.sendBroadcast(intent);

        }

    }


    public void altarnativeRoute(Location loc) {

        DatabaseAdapter db = myCommonClass.getDB();
        // Stored as "lat,lng" text in Double.toString form, for example "51.5074,-0.1278".
        String geoloc = loc.getLatitude() + "," + loc.getLongitude();

        myCommonClass.getDB().getUsers(0L);
        // The database is opened just for the one write and closed right after it.
        db.open();
        // Filed under the trip id that Common reports as current.
        db.saveAlternativeRoute(geoloc, myCommonClass.getCurrentTripId());
        db.close();
        Log.e(TAG, "A new location stored in the database:");
    }

    public void saveLocation(Location loc) {

        DatabaseAdapter db = myCommonClass.getDB();
        String geoloc = loc.getLatitude() + "," + loc.getLongitude();

        myCommonClass.getDB().getUsers(0L);
        db.open();
        // Unlike altarnativeRoute, this write passes no trip id.
        db.saveRoute(geoloc);
        db.close();
        Log.e(TAG, "A new location stored in the database:");
    }


    public static void setLocationUpdatesStarted(boolean started) {
        locationUpdatesStarted = started;
    }

    public static boolean getLocationUpdatesStarted() {
        return locationUpdatesStarted;
    }


    //get country code from location
    public String getCountryCode() {
        // TextUtils.isEmpty below treats this starting "" the same as a null from the geocoder, so
        // both fall through to the SIM lookup.
        String countryCode = "";

            LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (mLocationManager != null) {
                if (ActivityCompat.checkSelfPermission(appContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (myCommonClass.isDashboardVisible()) {
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
                        Intent intent = new Intent("broadcastDashboardActions");
                        intent.putExtra("filter", "requestLocationPermissions");
                        localBroadcastManager.sendBroadcast(intent);
                    } else {
                        Log.e(TAG, "Dashboard is not visible! This service does not have any business talking to the dashboard");
                    }
                } else {
                    Location location = null;
                    // Prefers the GPS provider's last known fix and uses the network provider's
                    // only when GPS has none.
                    location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location == null) {
                        location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                    if (location != null) {
                        //we get a location or last knownLocation
                        Geocoder geocoder = new Geocoder(LocationService.this, Locale.getDefault());
                        // Get address from obtained coordinates
                        List<Address> addressList = null;


                        try {
                            // Asks for at most one address, and only the first is used. A geocoder
                            // failure, such as no network backend, is caught and falls through to
                            // the SIM lookup.
                            addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                            if (addressList != null && !addressList.isEmpty()) {
                                countryCode = addressList.get(0).getCountryCode();
                            }
                        } catch (Exception ex0) {
                            ex0.printStackTrace();
                        }
                    }
                }
            }

        // Reached when permission is missing, no fix is known or no address matched. The value
        // returned can be null when the SIM and network lookups also fail.
        if (TextUtils.isEmpty(countryCode)) {
            Log.w(TAG, "Next, try to get country code from Sim Card");
            countryCode = getCountryBasedOnSimCardOrNetwork();
        }

        Log.w(TAG, "Return country code as: " + countryCode);

        return countryCode;
    }


    /**
     * Determines the device's country based on it's SIM-card or Network.
     * Returns null if it can't be found.
     */
    private String getCountryBasedOnSimCardOrNetwork() {
        try {
            final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            // Accepts only a two-letter ISO code; for example "GB" becomes "gb".
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.getDefault());
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA device
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.getDefault());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * getSpeed is in m/s and is converted with 3.6 to km/h, with the fields updated as a side
     * effect. At 6 m/s, 21.6 km/h returns true; at 5 m/s, 18 km/h returns false.
     */
    public boolean speed(Location location) {
        speed = location.getSpeed();
        currentSpeed = round(speed, 3, BigDecimal.ROUND_HALF_UP);
        kmphSpeed = round(currentSpeed * 3.6, 3, BigDecimal.ROUND_HALF_UP);
        Log.e(TAG, "Location speed is: " + kmphSpeed);
        return (kmphSpeed > 20.0);

    }


    /*
    * Code below is how we find a proper location
    * */
    public boolean isBetterLocation(Location candidate, Location referenceLocation) {
        // With no reference, the candidate is accepted unchecked.
        if (referenceLocation == null) {
            return true; // Start from a clean slate the first time
        }

        //If it's not okay to call this location then let's not call it
        if (!isLocationTimeAndAccuracyDeltaOk(candidate, referenceLocation)) {
            return false;
        }

        if (isAnOutlier(candidate, referenceLocation)) {
            return false;
        }

        //we make use of 30 meter as our smallest displacement
        float referenceCandiDateDistanceDifference = getDistanceBetweenLocations(referenceLocation, candidate);


        Log.e(TAG, "DDDDD Distance difference: " + referenceCandiDateDistanceDifference);

        // The threshold is inclusive: exactly 30.0 m passes, 29.9 m is rejected.
        if (referenceCandiDateDistanceDifference >= SMALLEST_ACCEPTABLE_DISPLACEMENT_CUSTOM) {
            return true;
        }


        // The locations are too close to each other
        return false;
    }


    /**
     * This method checks the time difference between two locations.
     * Only a location more than two minutes older than the compared one is rejected.
     */
    protected static boolean isLocationTimeAndAccuracyDeltaOk(Location currentBestLocation, Location compareLocation) {

        // The difference is in seconds, positive when the candidate is newer than the compared
        // fix.
        double timeDelta;
        if (compareLocation == null) {
            // A new location is always better than no location
            return true;
        }

        if (currentBestLocation == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= 17) {
            // Elapsed realtime since boot ignores wall-clock changes; older APIs fall back to UTC
            // milliseconds from getTime.
            timeDelta = (currentBestLocation.getElapsedRealtimeNanos() - compareLocation.getElapsedRealtimeNanos()) / 1e+9;
        } else {
            timeDelta = ( currentBestLocation.getTime() - compareLocation.getTime() ) / 1000.0;
        }

        boolean isSignificantlyNewer = timeDelta > 120.0;
        boolean isSignificantlyOlder = timeDelta < -120.0;
        boolean isFarFarAway = (timeDelta > 5000.0);
        boolean isFarFarBehind = (timeDelta < -5000.0);


        boolean result = false;
        Log.e(TAG, " DDDDDD Time delta (" + isSignificantlyNewer + ")  Time Delta " + timeDelta);


        //If not significantly older then it is okay
        if (!isSignificantlyOlder){
            return true;
        }


        // If the new location is far enough ahead of the its assumed
        // time our accuracy can be returned to its updated version
        if(isFarFarAway) {
            return true;
        }

        // If the new location is far older, it must be worse
        if (isFarFarBehind) {
            return false;
        }

        return result;
    }


    /**
     * Checks whether two providers are the same
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }


    /**
     * Flags the candidate when reaching it would need an unrealistic speed, or when its accuracy
     * is far worse than the compared fix's over a large jump made in a short time.
     */
    protected static boolean isAnOutlier(Location currentBestLocation, Location compareLocation) {

        mnewLocation = currentBestLocation;
        moldLocation = compareLocation;

        double timeDiff = 0;

        // Without both locations there is nothing to compare
        if (currentBestLocation == null) {
            return false;
        }

        if (compareLocation == null) {
            return false;
        }



        // Calculating time difference
        if (Build.VERSION.SDK_INT >= 17) {
            // Absolute seconds, so the order of the two fixes does not matter here.
            timeDiff = Math.abs((double) currentBestLocation.getElapsedRealtimeNanos() - (double) compareLocation.getElapsedRealtimeNanos()) / 1000000000;
        } else {
            timeDiff = Math.abs((double) currentBestLocation.getTime() - (double) compareLocation.getTime()) / 1000;
        }

        // Checking the distance difference
        double distDiff = getDistanceBetweenLocations(compareLocation, currentBestLocation);



        // Checking whether the speed,
        // between the 2 used ones, is realistic, if not it is outlier

        // Caclulating the speed (m/s) between the 2 used locations
        double speed;
        // Two fixes with the same timestamp skip the speed test, which avoids dividing by zero.
        if (timeDiff > 0) {
            speed = distDiff / timeDiff;
            Log.d(TAG, ">DISTDIFF< " + String.valueOf(distDiff));
            Log.d(TAG, ">TIMEDIFF< " + String.valueOf(timeDiff));
            Log.d(TAG, ">SPEED< " + String.valueOf(speed));
            // 45 m/s is 162 km/h; for example, 500 m in 10 s gives 50 m/s and is an outlier.
            if (speed > 45.0){
                return true;
            }
        }


        // If the used new location's accuracy is worse(higher) than the
        // old one and the time between them is short, the location
        // may be an outlier
        float accuracyDiff = 0;
        float oldLocAcc = 0;
        float newLocAcc = 0;

        // If either fix lacks accuracy, both stay 0, the difference is 0 and the accuracy test
        // below is skipped.
        if (compareLocation.hasAccuracy() && currentBestLocation.hasAccuracy()) {
            oldLocAcc = compareLocation.getAccuracy();
            newLocAcc = currentBestLocation.getAccuracy();
        }

        // Calculating the difference between them
        accuracyDiff = newLocAcc - oldLocAcc;




        // For example: old accuracy 4 m, new 250 m (above 4 × 50 = 200), 700 m apart after 20 s.
        // That is 35 m/s, so the speed test passes, but the fix is flagged here.
        if (accuracyDiff > 0 && timeDiff <= 30.0 ) {
            //if the distance between locations is larger than the outlier distance threshold and the new
            //accuracy is far worse than the old one
            //we consider the new location as an outlier and we return true to indicate this
            if (newLocAcc > (oldLocAcc * 50.0F) && distDiff > 600.0) {
                //outlier condition
                return true;
            }
        }

        return false;
    }


    /**
     * Returns 0 when either fix is null. Location.distanceBetween puts the distance in meters in
     * element 0 and the bearings in elements 1 and 2 of the array.
     */
    public static float getDistanceBetweenLocations(Location location, Location firstLocation) {
        float dist = 0;
        if (location != null && firstLocation != null) {
            float[] distance = new float[3];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), firstLocation.getLatitude(), firstLocation.getLongitude(), distance);
            dist = Math.abs(distance[0]);

        }
         return dist;
    }


    public void startLocationUpdates() {

        // When not connected, this only connects. onConnected then calls this method again, and
        // the connected branch makes the request.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else {
            // Without fine-location permission no request is made and nothing is logged.
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // This service is the listener, so fixes arrive in onLocationChanged;
                // stopLocationUpdates removes the same listener.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,  mLocationRequest, this);
                Log.d(TAG, "Location update started ..............: ");
            }
        }

    }

    public void stopLocationUpdates() {
        // A client that is not connected has no updates to remove; connecting it would start them.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        Log.d(TAG, "Location update stopped...");
    }


    public LocationRequest getLocRequest() {
        return mLocationRequest;
    }

    /**
     * get the last location
     */
    public Location getLastLocation() {
        return mLastLocation;
    }

    public Location getMycurrentLocation() {
        return mycurrentLocation;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * new BigDecimal(double) takes the exact binary value before setScale rounds it. For example,
     * 5.4567 m/s rounds to 5.457; × 3.6 gives 19.6452, which rounds to 19.645.
     */
    public static double round(double value, int scale,
                               int roundingMode) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(scale, roundingMode);
        return bd.doubleValue();
    }


}//LocationService ENDS HERE
