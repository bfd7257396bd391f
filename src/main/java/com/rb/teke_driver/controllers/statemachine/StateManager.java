/*
 * Keeps one process-wide driver state machine: the first getInstance(Context) builds it, loads
 * shared preferences and restores a state, and later code switches states through setState.
 * setState runs the outgoing state's stateExit, then the new state's stateEnter, then stores the
 * new state's JSON description under finalUserState. On startup, setDefaultState matches that
 * stored string against each state's description; when nothing is stored, it derives a state from
 * the current trip's status and internet connectivity. States use a trips manager registered
 * through updateTripsManager when there is one, and otherwise build their own
 * Utility_Trips_Management.
 */
package com.rb.teke_driver.controllers.statemachine;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.rb.teke_driver.communication.libraries.ConnectionDetector;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.Utility_Trips_Management;
import com.rb.teke_driver.controllers.status_constants.TRIP_STATUS;
import com.rb.teke_driver.storage.DataObjects;
import com.rb.teke_driver.storage.assets_prefs.MySharedPreferences;

import org.json.JSONObject;

public class StateManager {

    private static final String TAG = "State Manager";
    /**
     * Set by the first successful getInstance(Context) and never cleared in this class.
     */
    private static StateManager instance = null;

    private Context appContext;
    private Common myCommonClass;

    /* storage */
    public static SharedPreferences sPreferences;
    /**
     * Static and public, but assigned on each constructor run from MySharedPreferences. setState
     * writes through mainEditor, and setDefaultState reads through sPreferences.
     */
    public static SharedPreferences.Editor mainEditor;
    private MySharedPreferences mySPreferencesManager;

    /* state descriptions */
    private UserState currentState = null;
    /**
     * Receives the outgoing state on each setState call that has a current state. It stays null
     * until then.
     */
    private UserState previousState = null;

    /* trip management regulator */
    private Utility_Trips_Management tripsManager;


    /**
     * Runs only through getInstance(Context). No trips manager can be registered yet, so any state
     * entered while restoring uses its own fallback Utility_Trips_Management.
     */
    private StateManager(Context context) {

        /* intialize constructor variables */
        Log.v(TAG, "Initialization of state manager");
        this.appContext = context;

        mySPreferencesManager = new MySharedPreferences(appContext);

        sPreferences = mySPreferencesManager.getSharedPreferences();
        mainEditor = mySPreferencesManager.getMainEditor();

        myCommonClass = Common.getApplication();

        // Always true here, because currentState was just initialized to null, so every
        // construction runs the restore.
        if ( currentState == null ) {
            setDefaultState();
        }

    }

    /**
     * If the constructor throws, the exception is printed and null is returned, and the next call
     * tries construction again. The context is used only by the call that succeeds.
     */
    public static synchronized StateManager getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new StateManager(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * For callers that run after initialization. It throws IllegalStateException instead of
     * returning null.
     */
    public static synchronized StateManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(StateManager.class.getSimpleName() +
                    " is not initialized, call getInstance(...) first");
        }

        return instance;
    }

    /**
     * newState must not be null, since its stateEnter runs unconditionally. The description is
     * saved after entry with apply(), which updates memory at once and disk in the background.
     * Example: with Available current, setState(caller, stateEngaged, true) sets previousState to
     * Available, calls Available.stateExit, then Engaged.stateEnter (which calls setEngaged), then
     * saves Engaged's description.
     */
    public void setState(String callerClass, UserState newState, boolean manageTripRequired) {

        Log.v(TAG, "Class: " + callerClass + " has ordered changing state from: " + currentState + " to: " + newState);

        // When currentState is null, as after a restore that set nothing, no exit runs and
        // previousState keeps its old value.
        if (currentState != null) {

            previousState = currentState;

            /* perform exit actions before shifting state */
            currentState.stateExit(this);
        }

        /* update current state and perform new action enter states */
        currentState = newState;
        currentState.stateEnter(this, manageTripRequired);

        Log.w(TAG, "Save new state to preferences: " + newState.getStateDescription().toString());
        mainEditor.putString("finalUserState", newState.getStateDescription().toString()).apply();
    }

    public UserState getState() {
        return currentState;
    }

    MySharedPreferences getPrefs() {
        return mySPreferencesManager;
    }

    /**
     * States read this on entry, so once it is registered, later setState calls go through this
     * instance instead of a freshly built one.
     */
    public void updateTripsManager(Utility_Trips_Management tripsManager) {
        this.tripsManager = tripsManager;
    }

    Utility_Trips_Management getTripsManager() {
        return this.tripsManager;
    }


    /**
     * Restores the state saved under finalUserState by comparing the whole stored string with each
     * state's current description; when nothing is saved, it derives a state from the current
     * trip. Each branch assigns currentState before calling setState, so setState records that
     * same state as previousState and runs its stateExit before its stateEnter.
     */
    private void setDefaultState() {

        try {
            UserState.initializeStates();
            String states = sPreferences.getString("finalUserState", "");

            Log.v(TAG, "Try to get last saved state from prefs and set it to run-time. Result: " + states);
            // A saved string that matches no description only logs an error and leaves
            // currentState null.
            if (!states.equals("")) {

                Log.v(TAG, "A saved state exists, check it and update to run-time");

                if (states.equals(UserState.stateAvailable.getStateDescription().toString())) {
                    if (getState() != UserState.stateAvailable) {
                        currentState = UserState.stateAvailable;
                        // Available and UnAvailable are restored with manageTripRequired true, so
                        // trip management is told again; the other four states pass false.
                        setState(TAG, UserState.stateAvailable, true);
                    }
                } else if (states.equals(UserState.stateUnAvailable.getStateDescription().toString())) {
                    if (getState() != UserState.stateUnAvailable) {
                        currentState = UserState.stateUnAvailable;
                        setState(TAG, UserState.stateUnAvailable, true);
                    }
                } else if (states.equals(UserState.stateCarUnassigned.getStateDescription().toString())) {
                    if (getState() != UserState.stateCarUnassigned) {
                        currentState = UserState.stateCarUnassigned;
                        setState(TAG, UserState.stateCarUnassigned, false);
                    }
                } else if (states.equals(UserState.stateEnroute.getStateDescription().toString())) {
                    if (getState() != UserState.stateEnroute) {
                        currentState = UserState.stateEnroute;
                        setState(TAG, UserState.stateEnroute, false);
                    }
                } else if (states.equals(UserState.stateAccepted.getStateDescription().toString())) {
                    if (getState() != UserState.stateAccepted) {
                        currentState = UserState.stateAccepted;
                        setState(TAG, UserState.stateAccepted, false);
                    }
                } else if (states.equals(UserState.stateEngaged.getStateDescription().toString())) {
                    if (getState() != UserState.stateEngaged) {
                        currentState = UserState.stateEngaged;
                        setState(TAG, UserState.stateEngaged, false);
                    }
                } else {
                    Log.e(TAG, "Tried to check but there is no match. Not even: " + UserState.stateEnroute.getStateDescription().toString());
                }

            } else {
                Log.v(TAG, "No saved state, check internet and trip data then set");
                // With no saved state, the current trip's status decides. COMMENCED, PAUSED or
                // ONGOING gives Engaged, and ACCEPTED, ASSIGNED or ENROUTE gives Enroute. Any
                // other status, an empty or null status, or no trip gives Available when online
                // and UnAvailable otherwise. Every branch on this path passes true, and a trip
                // with status ASSIGNED, for example, passes the outer test, fails the inner one
                // and lands on Enroute.
                DataObjects.DataObject_Trip myTrip = myCommonClass.fetchTrip(TAG, myCommonClass.getCurrentTripId());

                if (myTrip != null) {
                    String tripStatus = myTrip.getValue("status");
                    if (tripStatus != null && !tripStatus.equals("")) {
                        if (!tripStatus.equals(TRIP_STATUS.COMMENCED.getStatus()) && !tripStatus.equals(TRIP_STATUS.PAUSED.getStatus()) && !tripStatus.equals(TRIP_STATUS.ONGOING.getStatus())) {
                            if (!tripStatus.equals(TRIP_STATUS.ACCEPTED.getStatus()) && !tripStatus.equals(TRIP_STATUS.ASSIGNED.getStatus()) && !tripStatus.equals(TRIP_STATUS.ENROUTE.getStatus())) {
                                if (new ConnectionDetector(appContext).isConnectedToInternet()) {

                                    if (getState() != UserState.stateAvailable) {
                                        currentState = UserState.stateAvailable;
                                        setState(TAG, UserState.stateAvailable, true);
                                    }
                                } else {
                                    if (getState() != UserState.stateUnAvailable) {
                                        currentState = UserState.stateUnAvailable;
                                        setState(TAG, UserState.stateUnAvailable, true);
                                    }
                                }
                            } else {
                                if (getState() != UserState.stateEnroute) {
                                    currentState = UserState.stateEnroute;
                                    setState(TAG, UserState.stateEnroute, true);
                                }
                            }
                        } else {
                            if (getState() != UserState.stateEngaged) {
                                currentState = UserState.stateEngaged;
                                setState(TAG, UserState.stateEngaged, true);
                            }
                        }
                    } else {
                        if (new ConnectionDetector(appContext).isConnectedToInternet()) {

                            if (getState() != UserState.stateAvailable) {
                                currentState = UserState.stateAvailable;
                                setState(TAG, UserState.stateAvailable, true);
                            }

                        } else {
                            if (getState() != UserState.stateUnAvailable) {
                                currentState = UserState.stateUnAvailable;
                                setState(TAG, UserState.stateUnAvailable, true);
                            }
                        }
                    }
                } else {
                    /* No trip: available when connected to the internet, otherwise unavailable */
                    if (new ConnectionDetector(appContext).isConnectedToInternet()) {

                        if (getState() != UserState.stateAvailable) {
                            currentState = UserState.stateAvailable;
                            setState(TAG, UserState.stateAvailable, true);
                        }
                    } else {
                        if (getState() != UserState.stateUnAvailable) {
                            currentState = UserState.stateUnAvailable;
                            setState(TAG, UserState.stateUnAvailable, true);
                        }
                    }
                }
            }

        } catch (Exception e) {

            // An exception from the block above lands here and retries the trip-based derivation.
            // Unlike the path above, Engaged and Enroute are entered with manageTripRequired
            // false, and when no trip is found, no state is set at all.
            e.printStackTrace();

            Log.v(TAG, "Error checking last state, check internet and set");
            // This fetchTrip call is outside any try, so if it throws, the exception leaves the
            // constructor and getInstance(Context) returns null.
            DataObjects.DataObject_Trip myTrip = myCommonClass.fetchTrip(TAG, myCommonClass.getCurrentTripId());

            if (myTrip != null) {
                String tripStatus = myTrip.getValue("status");
                if (tripStatus != null && !tripStatus.equals("")) {
                    if (!tripStatus.equals(TRIP_STATUS.COMMENCED.getStatus()) && !tripStatus.equals(TRIP_STATUS.PAUSED.getStatus()) && !tripStatus.equals(TRIP_STATUS.ONGOING.getStatus())) {
                        if (!tripStatus.equals(TRIP_STATUS.ACCEPTED.getStatus()) && !tripStatus.equals(TRIP_STATUS.ASSIGNED.getStatus()) && !tripStatus.equals(TRIP_STATUS.ENROUTE.getStatus())) {
                            if (new ConnectionDetector(appContext).isConnectedToInternet()) {

                                if (getState() != UserState.stateAvailable) {
                                    currentState = UserState.stateAvailable;
                                    setState(TAG, UserState.stateAvailable, true);
                                }
                            } else {
                                if (getState() != UserState.stateUnAvailable) {
                                    currentState = UserState.stateUnAvailable;
                                    setState(TAG, UserState.stateUnAvailable, true);
                                }
                            }
                        } else {
                            if (getState() != UserState.stateEnroute) {
                                currentState = UserState.stateEnroute;
                                setState(TAG, UserState.stateEnroute, false);
                            }
                        }
                    } else {
                        if (getState() != UserState.stateEngaged) {
                            currentState = UserState.stateEngaged;
                            setState(TAG, UserState.stateEngaged, false);
                        }
                    }
                } else {
                    if (new ConnectionDetector(appContext).isConnectedToInternet()) {

                        if (getState() != UserState.stateAvailable) {
                            currentState = UserState.stateAvailable;
                            setState(TAG, UserState.stateAvailable, true);
                        }

                    } else {
                        if (getState() != UserState.stateUnAvailable) {
                            currentState = UserState.stateUnAvailable;
                            setState(TAG, UserState.stateUnAvailable, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Right after a restore, this returns the same state as getState, because setDefaultState
     * assigns currentState before calling setState.
     */
    public UserState getPreviousState() {
        Log.v(TAG, "Get previous state for reference");
        return previousState;
    }

    /**
     * Throws NullPointerException for a null state, and builds a new JSONObject on each call.
     */
    public JSONObject getStateDescription(UserState state) {
        Log.v(TAG, "Get description of state: " + state);
        return state.getStateDescription();
    }

}
