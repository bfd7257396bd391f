/*
 * Defines the state with checkUpdates and polling on, trip updates off and the menu enabled.
 * Entering it can call setAvailable on Utility_Trips_Management, and its JSON description lets
 * StateManager save and restore it.
 */
package com.rb.teke_driver.controllers.statemachine;

import android.util.Log;

import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.Utility_Trips_Management;

import org.json.JSONObject;

class StateAvailable extends UserState {

    /**
     * StateManager identifies a saved state by the whole description string, so these values and
     * the title together must stay distinct from every other state's.
     */
    private String stateTitle = "StateAvailable";
    private boolean checkUpdates = true;
    private boolean getTripUpdates = false;
    private boolean pollAllowed = true;
    private boolean menuDisabled = false;
    private int layout = 1;

    @Override
    void stateEnter(StateManager regulator, boolean manageTripRequired) {
        Log.d(TAG, "StateAvailable. FULL STATE PARAMS: " + stateTitle + " - " + checkUpdates + " - " + getTripUpdates + " - " + pollAllowed + " - " + menuDisabled + " - " + layout);

        // With manageTripRequired false, nothing beyond logging happens in either branch.
        if (regulator.getTripsManager() != null) {
            if (manageTripRequired)
                regulator.getTripsManager().setAvailable();
        } else {
               /* This might need to be taken to handle better <----------------------- */
            Log.w(TAG, "Please initialize trips management before State Manager");

            if (manageTripRequired) {
                try {
                    // On the fallback path, setAvailable is attempted only while Common reports
                    // the dashboard visible. Otherwise an error is logged, and the state still
                    // switches without notifying trip management.
                    if (Common.getApplication().isDashboardVisible()) {
                        Utility_Trips_Management tC = new Utility_Trips_Management(Common.getApplication().getApplicationContext(), regulator.getPrefs());
                        tC.setAvailable();
                    } else {
                        Log.e(TAG, "I really tried but I cannot change state to available online when dashboard class is invisible");
                    }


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
     * Builds a new JSONObject on every call from the fields. A failed put is only printed, which
     * leaves a partial object.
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
