/*
 * Defines the state in which checkUpdates, trip updates and polling are all off while the menu
 * stays enabled. Entering it can call setUnAvailable on Utility_Trips_Management, and its JSON
 * description is what StateManager saves and matches.
 */
package com.rb.teke_driver.controllers.statemachine;

import android.util.Log;

import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.Utility_Trips_Management;

import org.json.JSONObject;

class StateUnAvailable extends UserState {

    /**
     * When nothing is saved, StateManager chooses this state if no active trip status is found and
     * the device has no internet connection.
     */
    private String stateTitle = "StateUnAvailable";
    private boolean checkUpdates = false;
    private boolean getTripUpdates = false;
    private boolean pollAllowed = false;
    private boolean menuDisabled = false;
    private int layout = 1;

    @Override
    void stateEnter(StateManager regulator, boolean manageTripRequired) {
        Log.d(TAG, "StateUnAvailable. FULL STATE PARAMS: " + stateTitle + " - " + checkUpdates + " - " + getTripUpdates + " - " + pollAllowed + " - " + menuDisabled + " - " + layout);

        if (regulator.getTripsManager() != null) {
            if (manageTripRequired)
                regulator.getTripsManager().setUnAvailable();
        } else {
            /* This might need to be taken to handle better <----------------------- */
            Log.w(TAG, "Please initialize trips management before State Manager");

            // Without a registered trips manager, a local Utility_Trips_Management is built from
            // the application context and StateManager's prefs. Failures are only printed, so
            // entry still completes.
            if (manageTripRequired) {

                try {
                    Utility_Trips_Management tC = new Utility_Trips_Management(Common.getApplication().getApplicationContext(), regulator.getPrefs());
                    tC.setUnAvailable();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    void stateExit(StateManager regulator) {
    }

    /**
     * Returns a new JSONObject per call. Its string must stay identical across calls for
     * StateManager's restore comparison to match.
     */
    public JSONObject getStateDescription() {
        JSONObject cS = new JSONObject();

        try {
            cS.put(STATE_CHECKUPDATES, checkUpdates);
            cS.put(STATE_GETTRIPUPDATES, getTripUpdates);
            cS.put(STATE_POLLSALLOWED, pollAllowed);
            cS.put(STATE_MENUDISABLED, menuDisabled);
            cS.put(STATE_LAYOUT, layout);
            cS.put(STATE_TITLE, stateTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cS;
    }
}
