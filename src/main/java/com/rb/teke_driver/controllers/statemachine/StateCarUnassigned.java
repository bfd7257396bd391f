/*
 * Defines a state with update checks and polling on, trip updates off and the menu disabled.
 * Entering it can call setCarUnassigned on Utility_Trips_Management, and its JSON description is
 * what StateManager stores and matches.
 */
package com.rb.teke_driver.controllers.statemachine;

import android.util.Log;

import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.Utility_Trips_Management;

import org.json.JSONObject;

class StateCarUnassigned extends UserState {

    /**
     * Shares layout 1 and checkUpdates with the available state. The title and menuDisabled are
     * what keep its saved description distinct from that state's.
     */
    private String stateTitle = "StateCarUnassigned";
    private boolean checkUpdates = true;
    private boolean getTripUpdates = false;
    private boolean pollAllowed = true;
    private boolean menuDisabled = true;
    private int layout = 1;

    @Override
    void stateEnter(StateManager regulator, boolean manageTripRequired) {
        Log.d(TAG, "StateCarUnassigned. FULL STATE PARAMS: " + stateTitle + " - " + checkUpdates + " - " + getTripUpdates + " - " + pollAllowed + " - " + menuDisabled + " - " + layout);

        // Prefers the trips manager registered on StateManager. Without one, and only when
        // manageTripRequired is set, it uses a local Utility_Trips_Management built from the
        // application context and StateManager's prefs, and failures are only printed.
        if (regulator.getTripsManager() != null) {
            if (manageTripRequired)
                regulator.getTripsManager().setCarUnassigned();
        } else {
               /* This might need to be taken to handle better <----------------------- */
            Log.w(TAG, "Please initialize trips management before State Manager");

            if (manageTripRequired) {
                try {

                    Utility_Trips_Management tC = new Utility_Trips_Management(Common.getApplication().getApplicationContext(), regulator.getPrefs());
                    tC.setCarUnassigned();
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
     * StateManager restores this state from a saved string with manageTripRequired false, so a
     * restart does not repeat setCarUnassigned.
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
