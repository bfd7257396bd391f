/*
 * Defines the state with layout 2, where trip updates are fetched and the menu is disabled. Entry
 * calls setClientRequest on Utility_Trips_Management, and the JSON description lets StateManager
 * save and match the state.
 */
package com.rb.teke_driver.controllers.statemachine;

import android.util.Log;

import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.Utility_Trips_Management;

import org.json.JSONObject;

class StateEnroute extends UserState {

    /**
     * When nothing is saved, StateManager picks this state if the trip status is ACCEPTED,
     * ASSIGNED or ENROUTE.
     */
    private String stateTitle = "StateEnroute";
    private boolean checkUpdates = false;
    private boolean getTripUpdates = true;
    private boolean pollAllowed = true;
    private boolean menuDisabled = true;
    private int layout = 2;


    @Override
    void stateEnter(StateManager regulator, boolean manageTripRequired) {
        Log.d(TAG, "StateEnroute. FULL STATE PARAMS: " + stateTitle + " - " + checkUpdates + " - " + getTripUpdates + " - " + pollAllowed + " - " + menuDisabled + " - " + layout);

        if (regulator.getTripsManager() != null) {
            // setClientRequest runs only when manageTripRequired is true. Restoring from a saved
            // string passes false, so a restart does not repeat it.
            if (manageTripRequired)
                regulator.getTripsManager().setClientRequest();
        } else {
            /* This might need to be taken to handle better <----------------------- */
            Log.w(TAG, "Please initialize trips management before State Manager");

            if (manageTripRequired) {
                try {

                    // Fallback used when no trips manager is registered on StateManager.
                    // Exceptions here are only printed, and entry still completes.
                    Utility_Trips_Management tC = new Utility_Trips_Management(Common.getApplication().getApplicationContext(), regulator.getPrefs());
                    tC.setClientRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    void stateExit(StateManager regulator) {
    }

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
