/*
 * Drives a walk-in trip end to end under Robolectric. The dashboard's walk-in menu item starts the
 * places screen for a result. The helpers type into its autocomplete fields and pick the first
 * suggestion. The screen's result is then handed back to the dashboard, which shows an estimate
 * form to fill in and submit. The places and placesIntent fields are set by openPlaces and read by
 * every later helper, so each test must call openPlaces, directly or through estimateForm, before
 * the others; thePlacesScreenBindsTheLocationServiceWhileOpen opens its screen itself and uses
 * neither. Suggestions, place details, dialogs and state changes are all checked through waitFor
 * rather than read at once.
 */
package com.rb.teke_driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rb.teke_driver.DashboardTest;
import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.statemachine.UserState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A walk-in trip from the dashboard's menu through the places screen and the estimate. */
public class WalkInTest extends DashboardTest {

    private Activity_Places places;
    /**
     * Kept so the places result can be delivered to the dashboard under the same request intent,
     * and so a second places screen can be built from it.
     */
    private ShadowActivity.IntentForResult placesIntent;

    private void openPlaces() throws Exception {
        onlineDashboard();
        shadowOf(dashboard).clickMenuItem(R.id.action_walk_in);
        placesIntent = shadowOf(dashboard).getNextStartedActivityForResult();
        // The dashboard must start the places screen for a result with request code 2.
        assertEquals(2, placesIntent.requestCode);
        // setup() takes the screen through create, start, post-create, resume and visible, so its
        // fields and listeners exist before any typing.
        places = Robolectric.buildActivity(Activity_Places.class, placesIntent.intent).setup().get();
    }

    /** Types as a person would, letter after letter, so the field's watcher asks for suggestions. */
    private void type(int fieldId, String text) throws Exception {
        AutoCompleteTextView field = (AutoCompleteTextView) places.findViewById(fieldId);
        // For "Sarit" this sets S, Sa, Sar, Sari and Sarit in turn.
        for (int i = 1; i <= text.length(); i++)
            field.setText(text.substring(0, i));
        // Returns only once HTTPUtility no longer has a request keyed "placesAutocomplete" plus
        // this field's id in line.
        waitFor(() -> !HTTPUtility.getInstance().checkRequestInLine("placesAutocomplete" + fieldId));
    }

    private void pickFirst() throws Exception {
        ListView list = (ListView) places.findViewById(R.id.itemsDropDown);
        // The list is read only once it is visible with at least one row, because suggestions fill
        // it after the typing returns.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
        // performItemClick needs a row view for position 0, so one is built straight from the
        // adapter.
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
    }

    /** A picked pickup's details arrive after the pick and close the list, so they are waited for. */
    private void pickSaritAsPickup() throws Exception {
        type(R.id.text_pickup_manual, "Sarit");
        pickFirst();
        waitFor(() -> places.platLong != null);
    }

    /** Picks Sarit Centre to Yaya Centre and returns the estimate form the dashboard shows, filled in. */
    private AlertDialog estimateForm() throws Exception {
        openPlaces();
        pickSaritAsPickup();
        type(R.id.text_destination_manual, "Yaya");
        pickFirst();
        // With a resolved pickup, picking the destination finishes the places screen, and it must
        // report result code 2.
        waitFor(() -> places.isFinishing());
        assertEquals(2, shadowOf(places).getResultCode());

        // Delivers the screen's result intent to the dashboard as if the places screen had
        // returned, which is what opens the estimate form.
        shadowOf(dashboard).receiveResult(placesIntent.intent, 2, shadowOf(places).getResultIntent());
        // Waits for a showing AlertDialog that holds the walkInEstimate view, so that no other
        // dialog is taken for the form.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.walkInEstimate) != null);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both places appear by their looked-up names; the fare after "KSH " is not checked.
        assertTrue(((TextView) form.findViewById(R.id.walkInEstimate)).getText().toString().contains("Sarit Centre to Yaya Centre\nEstimated fare: KSH "));
        ((EditText) form.findViewById(R.id.walkInName)).setText("Wanjiku Mwangi");
        ((EditText) form.findViewById(R.id.walkInPhone)).setText("+254733000111");
        return form;
    }

    @Test
    public void walkInTripFromPickedPlacesToAnAcceptedTrip() throws Exception {
        estimateForm().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The trip exists once the user state reaches accepted; its id is then read from the app's
        // Common controller.
        waitFor(() -> state() == UserState.stateAccepted);
        String transId = ((Common) app).getCurrentTripId();
        JsonObject trip = serverTrip(transId);
        assertEquals("Wanjiku Mwangi", trip.get("employee").getAsString());
        assertEquals("Sarit Centre", trip.get("pickup").getAsString());
        // Compared as text, so the trip's stored pickup latitude must read exactly -1.261.
        assertEquals("-1.261", trip.get("pickupLat").getAsString());
        assertEquals("accepted", trip.get("status").getAsString());
    }

    @Test
    public void aPlaceWithNoMatchShowsNoList() throws Exception {
        openPlaces();
        type(R.id.text_pickup_manual, "Zzyzx");

        // "Zzyzx" gets no suggestions, so once its requests finish the list must be GONE rather
        // than shown empty.
        assertEquals(View.GONE, places.findViewById(R.id.itemsDropDown).getVisibility());
    }

    @Test
    public void startingOfflineLeavesNoProgressShowing() throws Exception {
        AlertDialog form = estimateForm();
        // Dropping the active network after the form is filled makes the submit run while offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending tasks so that any dismissal or state change has happened
        // before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // A progress dialog was created for the submit but must not be left showing, and the user
        // must stay available.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(UserState.stateAvailable, state());
    }

    @Test
    public void aSecondPlacesScreenNeedsItsOwnPickup() throws Exception {
        openPlaces();
        pickSaritAsPickup();
        type(R.id.text_destination_manual, "Yaya");
        pickFirst();
        waitFor(() -> places.isFinishing());

        // A fresh screen from the same intent; its pickup is only typed and never picked from the
        // list, so picking a destination must not finish it.
        places = Robolectric.buildActivity(Activity_Places.class, placesIntent.intent).setup().get();
        type(R.id.text_pickup_manual, "Westlands");
        type(R.id.text_destination_manual, "Wilson");
        pickFirst();
        // Idling runs any posted finish, so isFinishing stays false only if none was posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(places.isFinishing());
    }

    @Test
    public void swappingMovesTheResolvedPickupToTheDestination() throws Exception {
        openPlaces();
        pickSaritAsPickup();
        type(R.id.text_destination_manual, "Wilson");
        // Swaps the two fields. The resolved Sarit pickup becomes the destination and the typed,
        // unpicked "Wilson" becomes the pickup. Replacing the destination with Yaya must then
        // leave the screen open.
        places.switchValues(null);
        type(R.id.text_destination_manual, "Yaya");
        pickFirst();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(places.isFinishing());
    }

    @Test
    public void thePlacesScreenBindsTheLocationServiceWhileOpen() throws Exception {
        onlineDashboard();
        // The count before opening is the baseline, since the dashboard may already hold bindings.
        int binds = shadowOf(app).getBoundServiceConnections().size();
        shadowOf(dashboard).clickMenuItem(R.id.action_walk_in);
        ActivityController<Activity_Places> screen = Robolectric.buildActivity(Activity_Places.class,
                shadowOf(dashboard).getNextStartedActivityForResult().intent).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Setting up the places screen and idling the looper must add exactly one binding.
        assertEquals(binds + 1, shadowOf(app).getBoundServiceConnections().size());

        // Tearing the screen down must release that binding and bring the count back to the
        // baseline.
        screen.pause().stop().destroy();
        assertEquals(binds, shadowOf(app).getBoundServiceConnections().size());
    }
}
