/*
 * Checks the incoming trip request on the dashboard and the driver's three answers to it.
 * incomingTrip and acceptedTrip from DashboardTest bring a request in through polling. The tests
 * then tap the dashboard's buttons and compare the user state, the local trip record and the
 * server's trip status.
 */
package com.rb.teke_driver.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rb.teke_driver.DashboardTest;
import com.rb.teke_driver.R;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.statemachine.UserState;

import org.junit.Test;

/** A trip request arrives; accept, decline and cancel. */
public class TripTest extends DashboardTest {

    /**
     * Text of a TextView on the dashboard.
     */
    private String text(int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    @Test
    public void tripRequestArrivesByThePoll() throws Exception {
        String transId = incomingTrip();

        // The polled request becomes the current trip and fills in the request card.
        assertEquals(transId, ((Common) app).getCurrentTripId());
        assertEquals("Amina Hassan", text(R.id.textClientName));
        assertEquals("From: Westlands", text(R.id.textPickup));
        assertEquals("To: Yaya Centre", text(R.id.textDestination));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.buttonAccept).getVisibility());
        // Walks the started services until it finds the one whose class name ends in
        // NotificationService, which must carry the "assign" type.
        Intent notice = shadowOf(app).getNextStartedService();
        while (notice != null && !notice.getComponent().getClassName().endsWith("NotificationService"))
            notice = shadowOf(app).getNextStartedService();
        assertEquals("assign", notice.getStringExtra("type"));
    }

    @Test
    public void acceptTheRequest() throws Exception {
        String transId = acceptedTrip();

        waitFor(() -> "accepted".equals(((Common) app).fetchTrip("test", transId).getValue("status")));
        assertEquals(UserState.stateAccepted, state());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.buttonStart).getVisibility());
    }

    @Test
    public void declineTheRequest() throws Exception {
        String transId = incomingTrip();
        tap(R.id.buttonDecline);

        waitFor(() -> state() == UserState.stateAvailable);
        assertEquals("declined", serverTrip(transId).get("status").getAsString());
        // Locally the declined trip is kept with status "old" rather than removed.
        assertEquals("old", ((Common) app).fetchTrip("test", transId).getValue("status"));
    }

    @Test
    public void declineWithoutTheTripSavedOnlyClearsItLocally() throws Exception {
        // Removes the local trip row first, so the decline has no saved trip to act on.
        String transId = incomingTrip();
        ((Common) app).getDB().open();
        ((Common) app).getDB().deleteItem("trips", transId);
        tap(R.id.buttonDecline);

        waitFor(() -> state() == UserState.stateAvailable);
        // Only the current trip id is cleared; the server still has the trip assigned.
        assertEquals("", ((Common) app).getCurrentTripId());
        assertEquals("assigned", serverTrip(transId).get("status").getAsString());
    }

    @Test
    public void cancelAnAcceptedTrip() throws Exception {
        String transId = acceptedTrip();
        tap(R.id.buttonCancelTrip);

        waitFor(() -> state() == UserState.stateAvailable);
        // Cancelling after accepting marks the trip cancelled on the server.
        assertEquals("cancelled", serverTrip(transId).get("status").getAsString());
    }
}
