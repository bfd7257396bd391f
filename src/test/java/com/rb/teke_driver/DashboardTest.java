package com.rb.teke_driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.statemachine.StateManager;
import com.rb.teke_driver.controllers.statemachine.UserState;
import com.rb.teke_driver.location.LocationService;
import com.rb.teke_driver.storage.DataObjects;
import com.rb.teke_driver.ui.Activity_Dashboard;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Base of the tests that start from the dashboard: Jane is logged in, location is allowed, the
 * location service is bound as the system would bind it, and fixes come from the device's GPS.
 */
public abstract class DashboardTest extends AppTest {

    protected ActivityController<Activity_Dashboard> controller;
    protected Activity_Dashboard dashboard;
    protected LocationService locationService;

    protected void logInJane() {
        Common common = (Common) app;
        common.getDB().open();
        common.getDB().saveUser(new DataObjects.DataObject_User("101", "Jane", "Njeri", "Wanjiru", "+254711000101", JANE, JANE,
                JANE_PASSWORD, "", "Teke Cabs", "KDA 101A", "1", "", "", ""));
    }

    protected Activity_Dashboard openDashboard() throws Exception {
        logInJane();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        letLocationServiceBind();
        controller = Robolectric.buildActivity(Activity_Dashboard.class).setup();
        dashboard = controller.get();
        waitFor(Activity_Dashboard::isLocServiceBound);
        return dashboard;
    }

    /** The location service runs, and binding to it hands it over as the system would. */
    protected void letLocationServiceBind() {
        locationService = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                locationService.onBind(new Intent(app, LocationService.class)));
    }

    private long fixClock = SystemClock.elapsedRealtimeNanos();

    /** The device's GPS reports a position, a minute after the one before, and the location service takes it. */
    protected void fix(double lat, double lng) throws Exception {
        gpsReports(lat, lng);
        waitFor(() -> locationService.getLastLocation() != null && locationService.getLastLocation().getLatitude() == lat);
    }

    /** The device's GPS reports a position, a minute after the one before. */
    protected void gpsReports(double lat, double lng) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        fixClock += 60_000_000_000L;
        location.setElapsedRealtimeNanos(fixClock);
        waitFor(() -> locationManager().getAllProviders().contains(LocationManager.GPS_PROVIDER));
        shadowOf(locationManager()).simulateLocation(location);
    }

    protected LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    protected static UserState state() {
        return StateManager.getInstance().getState();
    }

    protected void tap(int id) {
        dashboard.findViewById(id).performClick();
    }

    /** A dashboard that is online at Westlands. */
    protected Activity_Dashboard onlineDashboard() throws Exception {
        openDashboard();
        fix(-1.2676, 36.8108);
        tap(R.id.buttonOnline);
        waitFor(() -> dispatch("driver", "driver", JANE).getAsJsonObject("data").get("online").getAsBoolean() && idle());
        return dashboard;
    }

    /** Lets the dashboard's 7 s poll run once and waits for the state it leads to. */
    protected void pollUntil(UserState expected) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        waitFor(() -> state() == expected);
    }

    /** The dispatcher puts a trip from Westlands to Yaya Centre to Jane and the poll brings it in. */
    protected String incomingTrip() throws Exception {
        onlineDashboard();
        String transId = dispatch("trip", "driver", JANE, "pickup", "Westlands", "destination", "Yaya Centre",
                "clientName", "Amina Hassan", "clientPhone", "+254700111222").getAsJsonObject("data").get("transId").getAsString();
        pollUntil(UserState.stateEnroute);
        return transId;
    }

    protected String acceptedTrip() throws Exception {
        String transId = incomingTrip();
        tap(R.id.buttonAccept);
        waitFor(() -> "accepted".equals(serverTrip(transId).get("status").getAsString()) && idle());
        return transId;
    }

    protected String ongoingTrip() throws Exception {
        String transId = acceptedTrip();
        tap(R.id.buttonStart);
        waitFor(() -> "commenced".equals(serverTrip(transId).get("status").getAsString()) && idle());
        return transId;
    }

    /** A trip driven from Westlands past Yaya Centre, ended, its receipt closed. */
    protected String completedTrip() throws Exception {
        String transId = ongoingTrip();
        fix(-1.2740, 36.8040);
        fix(-1.2830, 36.7950);
        tap(R.id.buttonEndTrip);
        waitFor(() -> shadowOf(dashboard).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult receipt = shadowOf(dashboard).getNextStartedActivityForResult();
        Robolectric.buildActivity(com.rb.teke_driver.ui.Activity_Receipt.class, receipt.intent).setup().get()
                .findViewById(R.id.okGotIt).performClick();
        shadowOf(dashboard).receiveResult(receipt.intent, android.app.Activity.RESULT_OK, new Intent());
        return transId;
    }

    /** No request of the app's is waiting for its reply. */
    protected static boolean idle() {
        for (String source : new String[]{"updateDStatus", "acceptTripRequest", "startTrip", "declineTripRequest", "conductMergedPoll", "endTrip"})
            if (HTTPUtility.getInstance().checkRequestInLine(source))
                return false;
        return true;
    }

    /** The trip as the server holds it. */
    protected static JsonObject serverTrip(String transId) {
        for (JsonElement trip : dispatch("trips").getAsJsonArray("data"))
            if (transId.equals(trip.getAsJsonObject().has("transId") ? trip.getAsJsonObject().get("transId").getAsString()
                    : trip.getAsJsonObject().get("reservationId").getAsString()))
                return trip.getAsJsonObject();
        throw new AssertionError("No trip " + transId);
    }
}
