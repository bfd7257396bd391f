package com.rb.teke_driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.statemachine.StateManager;
import com.rb.teke_driver.controllers.statemachine.UserState;
import com.rb.teke_driver.location.LocationService;
import com.rb.teke_driver.storage.DataObjects;
import com.rb.teke_driver.ui.Activity_Dashboard;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
        locationService = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                locationService.onBind(new Intent(app, LocationService.class)));
        controller = Robolectric.buildActivity(Activity_Dashboard.class).setup();
        dashboard = controller.get();
        waitFor(Activity_Dashboard::isLocServiceBound);
        return dashboard;
    }

    /** The device's GPS reports a position. */
    protected void fix(double lat, double lng) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        waitFor(() -> locationManager().getAllProviders().contains(LocationManager.GPS_PROVIDER));
        shadowOf(locationManager()).simulateLocation(location);
        waitFor(() -> locationService.getLastLocation() != null && locationService.getLastLocation().getLatitude() == lat);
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
        waitFor(() -> dispatch("driver", "driver", JANE).getAsJsonObject("data").get("online").getAsBoolean()
                && !((Common) app).getDB().equals(null));
        return dashboard;
    }
}
