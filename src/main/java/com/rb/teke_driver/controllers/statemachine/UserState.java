/*
 * Base for the six driver states: it holds the JSON keys that every description uses, one shared
 * instance of each state, and the enter, exit and describe contract that StateManager drives.
 */
package com.rb.teke_driver.controllers.statemachine;

import org.json.JSONObject;

public abstract class UserState {

    public static final String TAG = "UserState";
    public static final String STATE_CHECKUPDATES = "checkUpdates";
    public static final String STATE_GETTRIPUPDATES = "getTripUpdates";
    static final String STATE_POLLSALLOWED = "pollAllowed";
    static final String STATE_MENUDISABLED = "menuDisabled";
    public static final String STATE_LAYOUT = "layout";
    static final String STATE_TITLE = "sTitle";

    /**
     * StateManager compares states by reference against these fields, so each must be created only
     * once. They stay null until initializeStates runs.
     */
    public static UserState stateUnAvailable, stateAvailable, stateCarUnassigned, stateAccepted, stateEnroute, stateEngaged;
    private static UserState stateInstance = null;


    UserState(){
        if (stateInstance == null)
            stateInstance = this;
        /* There is no necessity to create classes with new instances thus single instance absolutely */
    }

    /**
     * Fills only empty slots, so repeated calls keep the existing objects and their identity.
     */
    static void initializeStates(){

        if (stateUnAvailable == null)
            stateUnAvailable = new StateUnAvailable();

        if (stateAvailable == null)
            stateAvailable = new StateAvailable();

        if (stateCarUnassigned == null)
            stateCarUnassigned = new StateCarUnassigned();

        if (stateEnroute == null)
            stateEnroute = new StateEnroute();

        if (stateAccepted == null)
            stateAccepted = new StateAccepted();

        if (stateEngaged == null)
            stateEngaged = new StateEngaged();
    }

    /**
     * setTripState decides whether entry also updates trip management. stateExit runs on the
     * outgoing state before the next state's stateEnter.
     */
    abstract void stateEnter(StateManager stateManagement, boolean setTripState);

    abstract void stateExit(StateManager stateManagement);

    public abstract JSONObject getStateDescription();
}
