/*
 * Defines the state whose entry calls setAccepted on Utility_Trips_Management. Its fixed flags and
 * layout number 3 are serialized to JSON, so StateManager can save the state and recognize it
 * again when restoring.
 */
package com.rb.teke_driver.controllers.statemachine;

import android.util.Log;

import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.Utility_Trips_Management;

import org.json.JSONObject;

class StateAccepted extends UserState {

    /**
     * These values are fixed per state, and all of them go into getStateDescription. StateManager
     * saves that string and compares it on restore, so changing any one value makes a previously
     * saved string match no state.
     */
    private String stateTitle = "StateAccepted";
    private boolean checkUpdates = false;
    private boolean getTripUpdates = true;
    private boolean pollAllowed = true;
    private boolean menuDisabled = true;
    private int layout = 3;


    @Override
    void stateEnter(StateManager regulator, boolean manageTripRequired) {
        Log.d(TAG, "StateAccepted. FULL STATE PARAMS: " + stateTitle + " - " + checkUpdates + " - " + getTripUpdates + " - " + pollAllowed + " - " + menuDisabled + " - " + layout);

        if (regulator.getTripsManager() != null) {
            if (manageTripRequired)
                regulator.getTripsManager().setAccepted();
        } else {
               /* This might need to be taken to handle better <----------------------- */
            Log.w(TAG, "Please initialize trips management before State Manager");

            if (manageTripRequired) {
                // When no trips manager is registered on StateManager, a local instance is built
                // from the application context and StateManager's prefs. Any failure is only
                // printed, so the state change still completes.
                try {

                    Utility_Trips_Management tC = new Utility_Trips_Management(Common.getApplication().getApplicationContext(), regulator.getPrefs());
                    tC.setAccepted();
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
