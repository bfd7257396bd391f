/*
 * Defines the state with layout 4, where trip updates are fetched and the menu is disabled.
 * Entering it can call setEngaged on Utility_Trips_Management, and its JSON description lets
 * StateManager persist and match it.
 */
package com.rb.teke_driver.controllers.statemachine;

import android.util.Log;

import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.Utility_Trips_Management;

import org.json.JSONObject;

class StateEngaged extends UserState {

    /**
     * When nothing is saved, StateManager also selects this state if the current trip's status is
     * COMMENCED, PAUSED or ONGOING.
     */
    private String stateTitle = "StateEngaged";
    private boolean checkUpdates = false;
    private boolean getTripUpdates = true;
    private boolean pollAllowed = true;
    private boolean menuDisabled = true;
    private int layout = 4;

    @Override
    void stateEnter(StateManager regulator, boolean manageTripRequired) {
        Log.d(TAG, "StateEngaged. FULL STATE PARAMS: " + stateTitle + " - " + checkUpdates + " - " + getTripUpdates + " - " + pollAllowed + " - " + menuDisabled + " - " + layout);

        // The registered trips manager is used when present. Otherwise a local one is built, and
        // its failures are only printed.
        if (regulator.getTripsManager() != null) {
            if (manageTripRequired)
                regulator.getTripsManager().setEngaged();
        } else {
               /* This might need to be taken to handle better <----------------------- */
            Log.w(TAG, "Please initialize trips management before State Manager");

            if (manageTripRequired) {
                try {

                    Utility_Trips_Management tC = new Utility_Trips_Management(Common.getApplication().getApplicationContext(), regulator.getPrefs());
                    tC.setEngaged();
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
     * Key names come from UserState constants and become part of the saved text, so renaming one
     * makes stored states unmatched.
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
