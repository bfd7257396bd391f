/*
 * Moves a trip through its stages on the dashboard using helpers from DashboardTest (acceptedTrip,
 * ongoingTrip, tap, fix, serverTrip). It checks both the app's state and the trip as the server
 * side reports it. routePoints counts the route stored in the local database, and the last test
 * checks that a destroyed location service ignores new GPS reports.
 */
package com.rb.teke_driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rb.teke_driver.DashboardTest;
import com.rb.teke_driver.R;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.statemachine.UserState;
import com.rb.teke_driver.storage.database.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starting a trip (fixes reach the location service while it lives), pause and resume, the end (or its refusal), receipt and rating. */
public class OnTripTest extends DashboardTest {

    /**
     * Opens the database first, because fetchRoute takes the adapter and reads the route through
     * it.
     */
    private int routePoints() {
        Common common = (Common) app;
        common.getDB().open();
        return common.fetchRoute(common.getDB()).size();
    }

    @Test
    public void startingRecordsTheRoute() throws Exception {
        ongoingTrip();
        fix(-1.2700, 36.8080);
        fix(-1.2740, 36.8040);

        // After two fixes during the trip, at least two route points must be stored.
        assertTrue(routePoints() >= 2);
    }

    @Test
    public void aStartTheServerRefusesReturnsToAccepted() throws Exception {
        String transId = acceptedTrip();
        // The trip is cancelled on the server before Start is tapped, so the start is refused and
        // the app must fall back to stateAccepted.
        dispatch("cancel", "transId", transId);
        tap(R.id.buttonStart);

        waitFor(() -> state() == UserState.stateAccepted);
        assertEquals("cancelled", serverTrip(transId).get("status").getAsString());
    }

    @Test
    public void pauseAndResumeRecordWaitingTime() throws Exception {
        String transId = ongoingTrip();
        tap(R.id.buttonPause);
        waitFor(() -> serverTrip(transId).get("paused").getAsBoolean());
        assertEquals("Resume", ((TextView) dashboard.findViewById(R.id.buttonPause)).getText().toString());
        // Sleeping just over a second lets the recorded waiting time reach at least one whole
        // second.
        Thread.sleep(1100);

        tap(R.id.buttonPause);
        waitFor(() -> !serverTrip(transId).get("paused").getAsBoolean());
        assertTrue(serverTrip(transId).get("waitingSeconds").getAsLong() >= 1);
    }

    @Test
    public void endingShowsTheServersFareAndRatesTheClient() throws Exception {
        String transId = ongoingTrip();
        // These three fixes after the start must add up to a covered distance above 2 in the
        // server's trip details.
        fix(-1.2740, 36.8040);
        fix(-1.2830, 36.7950);
        fix(-1.2927, 36.7876);
        tap(R.id.buttonEndTrip);

        waitFor(() -> shadowOf(dashboard).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult receiptIntent = shadowOf(dashboard).getNextStartedActivityForResult();
        // The receipt is started for a result with request code 73.
        assertEquals(73, receiptIntent.requestCode);
        JsonObject details = serverTrip(transId).getAsJsonObject("details");
        assertTrue(Double.parseDouble(details.get("distanceCovered").getAsString()) > 2);

        Activity_Receipt receipt = Robolectric.buildActivity(Activity_Receipt.class, receiptIntent.intent).setup().get();
        // The receipt shows the server's cost after a KSH prefix, and the driver is already
        // available again while the receipt is open.
        assertEquals("KSH " + details.get("cost").getAsString(), ((TextView) receipt.findViewById(R.id.receipt_amnt)).getText().toString());
        assertEquals(UserState.stateAvailable, state());

        ((RatingBar) receipt.findViewById(R.id.ratingBar)).setRating(4);
        // After a rating of 4 and a press on the dialog's ok button, the ratings string must begin
        // with the transId and :4, and the receipt must be finishing.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_click).performClick();
        waitFor(() -> dispatch("driver", "driver", JANE).getAsJsonObject("data").get("ratings").getAsString().startsWith(transId + ":4"));
        assertTrue(receipt.isFinishing());

        // Feeding RESULT_OK back to the dashboard must make the online button visible again.
        shadowOf(dashboard).receiveResult(receiptIntent.intent, android.app.Activity.RESULT_OK, new Intent());
        assertEquals(android.view.View.VISIBLE, dashboard.findViewById(R.id.buttonOnline).getVisibility());
    }

    @Test
    public void anEndTheServerRefusesSaysWhyAndKeepsTheTripStats() throws Exception {
        String transId = ongoingTrip();
        DatabaseHelper stats = new DatabaseHelper(app);
        // A stats row is added before the refused end; exactly one row must remain afterwards.
        stats.addTripSats(transId, "off", "on", "2026-12-18T10:00:00+0300", "-1.2676,36.8108");
        // Reassigning the trip to another driver makes the server refuse the end, and the app
        // shows the reason No trip is ongoing.
        dispatch("reassign", "transId", transId, "to", "otieno.ouma@teke.test");
        fix(-1.2740, 36.8040);
        tap(R.id.buttonEndTrip);

        waitFor(() -> "No trip is ongoing".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, stats.getItems().length());
    }

    @Test
    public void aDestroyedLocationServiceTakesNoMoreFixes() throws Exception {
        openDashboard();
        fix(-1.2676, 36.8108);
        // After onDestroy, a new GPS report must leave the last location at the first fix; the
        // 1e-9 tolerance requires the exact value.
        locationService.onDestroy();

        gpsReports(-1.3000, 36.8000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(-1.2676, locationService.getLastLocation().getLatitude(), 1e-9);
    }
}
