/*
 * Follows a reservation made on the server into the driver app. It covers the local copy, the
 * reservations list, the single reservation with its call and instruction actions, and starting it
 * as a trip. openReservation puts the driver online, creates the reservation through dispatch, and
 * advances time until the app has saved it locally. It then opens the list from the dashboard menu
 * and taps its one row. The tests act on the fragment in reserv_content_frame and check both the
 * app's state and the server's trip records.
 */
package com.rb.teke_driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.rb.teke_driver.DashboardTest;
import com.rb.teke_driver.R;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.statemachine.UserState;
import com.rb.teke_driver.storage.DataObjects;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A reservation from the dispatcher to the list, the single view and an accepted trip. */
public class ReservationTest extends DashboardTest {

    /**
     * Used both when creating the reservation and when checking the dial intent.
     */
    private static final String PHONE = "+254700333444";
    private Activity_Reservation reservations;
    /**
     * Server id of the reservation made in openReservation, used to read its server-side status.
     */
    private String reservationId;

    /** The poll brings Peter's reservation in; the menu opens the list; a tap opens it. */
    private Fragment openReservation() throws Exception {
        onlineDashboard();
        reservationId = dispatch("reservation", "driver", JANE, "pickup", "Village Market", "destination", "Wilson Airport",
                "clientName", "Peter Otieno", "clientPhone", PHONE, "description", "Two large bags")
                .getAsJsonObject("data").get("reservationId").getAsString();
        // Advances the main looper through seven seconds of virtual time, so time-scheduled work
        // can run and fetch the new reservation.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7));
        waitFor(() -> {
            List<DataObjects.DataObject_Trip> saved = ((Common) app).fetchTrips("reservedTrip", null);
            // The local list is null until anything is saved; exactly one reserved trip is
            // expected.
            return saved != null && saved.size() == 1;
        });

        shadowOf(dashboard).clickMenuItem(R.id.action_reservations);
        reservations = Robolectric.buildActivity(Activity_Reservation.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        ListView list = (ListView) reservations.findViewById(R.id.reservationsList);
        assertEquals(1, list.getAdapter().getCount());
        // The row view comes from the adapter, so the click has a real item view; the idle then
        // runs the fragment transaction that follows.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return reservations.getSupportFragmentManager().findFragmentById(R.id.reserv_content_frame);
    }

    private String text(int id) {
        return ((TextView) reservations.findViewById(id)).getText().toString();
    }

    @Test
    public void startAReservationFromTheList() throws Exception {
        Fragment single = openReservation();
        assertEquals(Fragment_Reservations_Single.class, single.getClass());
        assertEquals("Peter Otieno", text(R.id.txtName));
        assertEquals(PHONE, text(R.id.text_telephone));
        assertEquals("Village Market", text(R.id.text_pickup));

        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "Dialer";
        // Registers a handler for this exact tel: intent before the call button is tapped, so the
        // package manager can resolve the dial request.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + PHONE)), dialer);
        reservations.findViewById(R.id.makeCall).performClick();
        assertEquals("tel:" + PHONE, shadowOf(reservations).getNextStartedActivity().getData().toString());
        reservations.findViewById(R.id.instru).performClick();
        assertEquals("Two large bags", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textInstructions)).getText().toString());
        // Dismisses the instructions dialog, so the next latest dialog is the start confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.okGotIt).performClick();

        reservations.findViewById(R.id.btnRequestStart).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesView).performClick();
        // Confirming the start moves the app into the accepted state and back to the dashboard.
        waitFor(() -> state() == UserState.stateAccepted);
        Intent back = shadowOf(reservations).getNextStartedActivity();
        assertEquals(Activity_Dashboard.class.getName(), back.getComponent().getClassName());
        // On the server the reservation is marked started and the driver's position is updated. A
        // new accepted trip for the reservation's client becomes the current trip.
        assertEquals("started", serverTrip(reservationId).get("status").getAsString());
        assertEquals(-1.2676, dispatch("driver", "driver", JANE).getAsJsonObject("data").get("lat").getAsDouble(), 1e-6);
        assertEquals("accepted", serverTrip(((Common) app).getCurrentTripId()).get("status").getAsString());
        assertEquals("Peter Otieno", serverTrip(((Common) app).getCurrentTripId()).get("employee").getAsString());
    }

    @Test
    public void aReservationNoLongerAssignedCannotBeStartedAndBackReturnsToTheList() throws Exception {
        openReservation();
        ((Common) app).getDB().open();
        ((Common) app).getDB().updateTrip("status", reservationId, "cancelled");
        // A fresh single fragment is committed at once, so it reads the changed local row.
        reservations.getSupportFragmentManager().beginTransaction()
                .replace(R.id.reserv_content_frame, new Fragment_Reservations_Single()).commitNow();

        reservations.findViewById(R.id.btnRequestStart).performClick();
        // The start is refused with a toast, the server status is untouched, and no screen is
        // started.
        assertEquals("This reservation has been cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("assigned", serverTrip(reservationId).get("status").getAsString());
        assertNull(shadowOf(reservations).getNextStartedActivity());

        // Back from the single view, once the looper runs the pop, shows the list fragment again.
        reservations.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Fragment_Reservations_All.class,
                reservations.getSupportFragmentManager().findFragmentById(R.id.reserv_content_frame).getClass());
    }
}
