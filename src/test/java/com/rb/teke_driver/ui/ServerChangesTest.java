/*
 * Checks how the dashboard reacts when the server changes things behind the driver. A cancelled or
 * reassigned current trip returns the app to the available state with a dialog naming the cause. A
 * driver taken off shift, or below the minimum app version, is told by a dialog. Each case changes
 * the server through dispatch and then lets polling bring the change in.
 */
package com.rb.teke_driver.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.rb.teke_driver.DashboardTest;
import com.rb.teke_driver.controllers.statemachine.UserState;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The server cancels or reassigns the current trip, or refuses the driver. */
public class ServerChangesTest extends DashboardTest {

    /**
     * Text of the latest dialog's standard message view.
     */
    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aTripCancelledOnTheServerShowsTheCancelDialog() throws Exception {
        String transId = acceptedTrip();
        dispatch("cancel", "transId", transId);
        pollUntil(UserState.stateAvailable);

        // The static flag is set while the cancel dialog is up and cleared once its positive
        // button is pressed.
        waitFor(() -> Activity_Dashboard.cancelDialogueShown);
        assertEquals("The client has cancelled this trip.", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !Activity_Dashboard.cancelDialogueShown);
    }

    @Test
    public void aTripGivenToAnotherDriverShowsTheReassignmentDialog() throws Exception {
        String transId = acceptedTrip();
        dispatch("reassign", "transId", transId, "to", "otieno.ouma@teke.test");
        pollUntil(UserState.stateAvailable);

        waitFor(() -> Activity_Dashboard.reAssignedDialogueShown);
        assertEquals("This trip has been given to another driver.", dialogMessage());
    }

    @Test
    public void aDriverOffShiftOrOnAnOldAppIsTold() throws Exception {
        onlineDashboard();
        dispatch("driver", "driver", JANE, "onShift", "false");
        // Seven seconds of virtual time let the app poll the changed driver record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogMessage().startsWith("You are not on shift"));

        // Back on shift but with a higher minimum version, so the next dialog asks for an update.
        dispatch("driver", "driver", JANE, "onShift", "true", "minAppVersion", "9.9");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        waitFor(() -> dialogMessage().equals("Please update the app to version 9.9"));
    }
}
