/*
 * Drives the driver's online, offline and trip lifecycle against the server. Each public action
 * builds a JSON payload from the bound location service, the current trip fetched through Common,
 * or the cached user, then posts it with HTTPUtility. A "00" reply is handed to
 * processServerResponse, whose switch on a caller tag updates local trip records, shared
 * preferences and the StateManager state; most failure paths put StateManager back to its previous
 * state. Dashboard changes mostly go out as local broadcasts, while toasts, the setEngaged
 * progress dialog and the receipt activity are started directly. conductMergedPoll bundles route
 * points, assigned trips, reservations and current-trip detail into one request, and
 * processCombinedPayload splits the reply back into processServerResponse calls.
 */
package com.rb.teke_driver.controllers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.CommunicationConfig;
import com.rb.teke_driver.communication.FcmListenerService;
import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.communication.NotificationService;
import com.rb.teke_driver.communication.Utility_DataLoader;
import com.rb.teke_driver.communication.libraries.ConnectionDetector;
import com.rb.teke_driver.controllers.libraries.PolylineEncoding;
import com.rb.teke_driver.controllers.statemachine.StateManager;
import com.rb.teke_driver.controllers.statemachine.UserState;
import com.rb.teke_driver.controllers.status_constants.TRIP_STATUS;
import com.rb.teke_driver.location.LocationService;
import com.rb.teke_driver.storage.DataObjects;
import com.rb.teke_driver.storage.assets_prefs.MySharedPreferences;
import com.rb.teke_driver.storage.database.DatabaseAdapter;
import com.rb.teke_driver.storage.database.DatabaseHelper;
import com.rb.teke_driver.storage.database.WayPoints;
import com.rb.teke_driver.ui.Activity_Dashboard;
import com.rb.teke_driver.ui.Activity_Places;
import com.rb.teke_driver.ui.Activity_Receipt;
import com.rb.teke_driver.ui.components.Current_Place;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Manages everything in the variable states:  "stateUnAvailable", "stateAvailable", "stateAccepted", "stateEngaged"
 */

public class Utility_Trips_Management {


    //-------------Local fields
    private final static String TAG = "TripsMgt";
    /**
     * A plain LocationService object built in the constructor, separate from the bound service
     * reached through myLocBinder. endTrip and saveRoutePoints copy the bound service's last fix
     * into it with setMlastLocation. populateMergedRequest reads it back when it has to seed the
     * static last correct location.
     */
    private LocationService mLocationService;
    /**
     * The Common application singleton shared with the rest of the app. It supplies the current
     * trip id, trip and user lookups, the database adapter, the IMEI, the app version and the
     * run-time server time that checkReservationValidity compares against.
     */
    private Common myCommonClass;
    /**
     * A private DatabaseHelper holding trip statistics. endTrip sends its getItems() array with
     * the end-trip request and empties it with deleteItem only after the server answers with
     * status "00", so a failed end keeps the statistics for the next attempt.
     */
    private DatabaseHelper databaseHelper;
    Current_Place current_place;
    /**
     * The context given to the two-argument constructor, used for toasts, local broadcasts,
     * service binding and starting services. The receipt paths cast it to AppCompatActivity and
     * setEngaged builds a ProgressDialog on it, so those paths need it to be an activity.
     */
    private Context appContext;
    private Activity_Dashboard activity_dashboard;
    /**
     * Set only through updateLocationBinder. getLocationBinder() reaches the bound LocationService
     * for the latest fix, and sConnection is reused whenever the service has to be bound again.
     * setOnline, endTrip and populateMergedRequest dereference it without a null check, so the
     * binder must be supplied before they run.
     */
    private Activity_Dashboard.LocationBinder myLocBinder;
    /**
     * Checked before a request is queued. When it reports no connection the request is skipped
     * and, in most methods, the no-internet snack bar broadcast is sent instead.
     */
    private ConnectionDetector connDetector;
    /**
     * Static, so one value serves every instance. updateUserObject sets it from the user's "_id",
     * and the poll and trip-saving paths refill it whenever it is empty or "0". It is stored as
     * the driver on each saved trip and sent as the cab driver in the merged poll.
     */
    private static String currentUserId = "";
    /**
     * Static holders filled by checkManualTripStart. The "checkIfManualCanRun" case builds the
     * saved trip with these two values rather than with anything from the reply, so they must be
     * set before that reply is processed.
     */
    private static String manualBooking_ClientName = "";
    private static String manualBooking_ClientPhone = "";
    /**
     * The cached user record. When it is null, the fare estimate, merged poll and assigned-trip
     * paths fetch it again through Common.fetchCurrentUser, and resetUserObject clears it to force
     * that refetch.
     */
    private DataObjects.DataObject_User currentUserObj;
    /**
     * Both come from the MySharedPreferences wrapper passed to the constructor. mainEditor writes
     * the keys this class owns, such as "status", "tripid", "lastLocationUpTime" and
     * "stateInShiftCylce", each followed by apply(), which changes the in-memory values at once
     * and writes them to disk in the background.
     */
    public SharedPreferences sPreferences;
    public SharedPreferences.Editor mainEditor;
    FcmListenerService fcmListenerService;
    /**
     * A static guard shared by the endTrip and fetchTripDetail cases. Once it is set to true after
     * Activity_Receipt is started, neither case opens the receipt again. Nothing in this class
     * sets it back to false, so another receipt can open only after code elsewhere resets it.
     */
    public static boolean receiptLoaded;
    public static boolean sentPause;

    //###############Default Constructor
    public Utility_Trips_Management(Activity_Dashboard activity_dashboard) {
        // Only the dashboard is kept; appContext, connDetector, the editor and the other
        // collaborators stay null. The request and broadcast methods therefore need an instance
        // built by the two-argument constructor.
        this.activity_dashboard = activity_dashboard;

    }

    //###############Constructor
    public Utility_Trips_Management(Context conError, MySharedPreferences MySharedPreferences) {
        Log.v(TAG, "Initialization of Trips Management Utility");
        appContext = conError;
        // Each instance gets its own DatabaseHelper on appContext, used only for trip statistics.
        // Routes, trips and log rows go through the shared adapter from Common.getDB() instead.
        databaseHelper = new DatabaseHelper(appContext);
        mLocationService = new LocationService();
        myCommonClass = Common.getApplication();
        current_place = new Current_Place();
        connDetector = new ConnectionDetector(appContext);
        fcmListenerService = new FcmListenerService();
        sPreferences = MySharedPreferences.getSharedPreferences();
        mainEditor = MySharedPreferences.getMainEditor();
    }


    /**
     * Besides caching the object, this overwrites the static currentUserId with its "_id". Every
     * instance then uses that id for the merged poll and as the driver on saved trips. A null
     * argument throws a NullPointerException here.
     */
    public void updateUserObject(DataObjects.DataObject_User currentUserObj) {
        this.currentUserObj = currentUserObj;
        currentUserId = this.currentUserObj.getValue("_id");
        Log.w(TAG, "Initialization. Current user object saved as: " + this.currentUserObj+ "and user id: "+currentUserId);
    }


    /**
     * Must be called before any method that reads the location. Later rebinding reuses this
     * binder's sConnection, so the dashboard's ServiceConnection receives the new binding.
     */
    public void updateLocationBinder(Activity_Dashboard.LocationBinder myLocBinder) {
        Log.w(TAG, "KEY: Updating locationBinder to trips Management");
        this.myLocBinder = myLocBinder;
    }

    /**
     * Manages everything in the "AVAILABLE" variable state. That is going online
     */
    public void setAvailable() {
        // Sends the common "online" payload with the current fix and Firebase token, tagged
        // "updateDStatus". A "00" reply goes to processServerResponse, which marks the driver
        // online and moves stateUnAvailable to stateAvailable. Rejections restore
        // getPreviousState(), so the caller's own state change before this call is what gets
        // undone.
        Log.v(TAG, "Set Available...");


        //BUILD DATA TO SEND
        if (myLocBinder != null && myLocBinder.getLocationBinder() != null && myLocBinder.getLocationBinder().getService().getLastLocation() != null) {
            Location currLoc = myLocBinder.getLocationBinder().getService().getLastLocation();

            // The fix is read a second time. This inner check fails only if getLastLocation
            // returns null on the second call after a non-null first one.
            if (currLoc != null) {
                //1. Build Json Object
                JSONObject jsondatasent = null;
                try {
                    // populateCommonData("online") returns the shared request envelope. Latitude
                    // and longitude are added as decimal strings, so -1.2921 becomes "-1.2921",
                    // along with the current Firebase token. Any exception while building is
                    // printed and not rethrown.
                    jsondatasent = Utility_DataLoader.getInstance().populateCommonData("online");
                    jsondatasent.put("lat", String.valueOf(currLoc.getLatitude()));
                    jsondatasent.put("lng", String.valueOf(currLoc.getLongitude()));
                    jsondatasent.put("firebaseToken", FirebaseInstanceId.getInstance().getToken());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                //2.Make http connection and wait for response. Make corresponding actions according to result
                if (connDetector.isConnectedToInternet()) {

                    // Asks the dashboard to show its progress dialogue with the please_wait text.
                    // Each branch of the callback below sends the matching hide broadcast,
                    // including the success route through the updateDStatus case.
                    sendDialogueBroadCast(true, appContext.getString(R.string.please_wait));

                    //JUST SEND. PROCESS RESPONSE WHEN IT COMES BACK

                    Map<String, String> map = new HashMap<String, String>();
                    map.put(CommunicationConfig.COMM_REQUESTDATA, jsondatasent.toString());
                    // The request tag "updateDStatus" is also the switch key processServerResponse
                    // uses on success. The listener is called later with the raw reply string.
                    HTTPUtility.getInstance().openConnection("updateDStatus", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, map, new Common.ResponseListener<String>() {
                        @Override
                        public void getResult(String response) {

                            // TextUtils.isEmpty is true for both null and "", so a missing reply
                            // also takes the retry path that hides the dialogue.
                            if (!TextUtils.isEmpty(response)) {
                                String status ="";
                                try {
                                    // nextValue returns a JSONObject for text starting with "{"
                                    // and a String or other type for plain text. This separates a
                                    // server error text from a JSON reply without a JSONException,
                                    // and only objects are parsed further.
                                    Object json = new JSONTokener(response).nextValue();

                                    //continue processing data only if data is not of  type string. Meaning that is not a error of sort
                                    if (json instanceof JSONObject) {
                                        //it's an object
                                        JSONObject jResult = new JSONObject(response);
                                        status = jResult.getString("status");

                                        // Only "00" counts as success. Any other status first
                                        // hides the dialogue and restores the previous state. It
                                        // then shows message.body from the reply, or the dashboard
                                        // snack bar when the status is "71".
                                        if (status != null && status.equals("00")) {
                                            //approve available;
                                            processServerResponse("updateDStatus", response);
                                        } else {
                                            sendDialogueBroadCast(false);

                                            //toast error occurred
                                            Log.e(TAG, "Generic error with status: " + status + " and message: " + response);

                                            //ask activity to update user state variable; return to previous state
                                            StateManager.getInstance().setState(TAG + " at " + "Error on setAvailable", StateManager.getInstance().getPreviousState(), false);

                                            // message.body is read inside its own try. A reply
                                            // without a "message" object or a "body" string still
                                            // tells the user, through a generic toast that
                                            // includes the status code.
                                            try {
                                                JSONObject JMessage = jResult.getJSONObject("message");
                                                String refinedMessage = JMessage.getString("body");

                                                if (status.equals("71")) {
                                                    showSnackBar();
                                                } else {
                                                    Toast.makeText(appContext, refinedMessage, Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (Exception ex) {
                                                //Yet unable to process server response; tell user a generic error occurred
                                                Toast.makeText(appContext, "Error occurred with status" + status, Toast.LENGTH_SHORT).show();
                                            }


                                        }
                                    } else {
                                        // A reply that parses to something other than an object is
                                        // shown to the user as it is while the device is still
                                        // online. If the connection has dropped since the request,
                                        // the no-internet snack bar is shown instead.
                                        Log.e(TAG, "Response is not an object: " + response);
                                        sendDialogueBroadCast(false);

                                        if (connDetector.isConnectedToInternet()) {
                                            Toast.makeText(appContext, response, Toast.LENGTH_SHORT).show();
                                        } else {
                                            showInternetSnackBar();
                                        }

                                    }
                                } catch (Exception ex) {
                                    // Any exception from parsing or from processServerResponse
                                    // lands here. It hides the dialogue and asks the user to
                                    // retry; the state is not restored on this path.
                                    ex.printStackTrace();
                                    sendDialogueBroadCast(false);
                                    Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                                    Log.e(TAG, "Error occurred with status: " + status + " and message: " + response);
                                }
                            } else {

                                sendDialogueBroadCast(false);
                                Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    // Offline: nothing is sent and the dialogue was never requested on this path,
                    // so only the snack bar broadcast goes out. The state stays as the caller set
                    // it.
                    showInternetSnackBar();
                }

            } else {
                // Reached only when the second read of the fix is null. The handling matches the
                // final else branch, but without the rebind and the aux-views broadcast.
                Log.e(TAG, "current location is null");
                sendDialogueBroadCast(false);
                // The toast appears only while Common reports the dashboard as visible.
                if(myCommonClass.isDashboardVisible()) {
                    Toast.makeText(appContext, "Location not found!", Toast.LENGTH_SHORT).show();
                }

                //return to the previous state
                if(StateManager.getInstance().getState().equals(UserState.stateAvailable)) {
                    StateManager.getInstance().setState(TAG + " at " + "Error on setUnAvailable", StateManager.getInstance().getPreviousState(), false);
                }


            }

        } else {
            // No binder, no inner binder or no fix: the dialogue is hidden, the state is restored
            // as above, and the service is rebound if the dashboard reports it unbound.
            Log.e(TAG, "mLocationService at dashboard is null");
            sendDialogueBroadCast(false);
            if(myCommonClass.isDashboardVisible())Toast.makeText(appContext, "Location not found!", Toast.LENGTH_SHORT).show();

            //return to the previous state
            if(StateManager.getInstance().getState().equals(UserState.stateAvailable)){
                StateManager.getInstance().setState(TAG + " at " + "Error on setUnAvailable", StateManager.getInstance().getPreviousState(), false);
            }

            // A manager without the dashboard's binder has no connection to rebind with.
            if (!Activity_Dashboard.isLocServiceBound() && myLocBinder != null) {
                //rebind service
                Intent bind = new Intent(appContext, LocationService.class);
                // BIND_AUTO_CREATE starts LocationService if it is not running. Passing the
                // dashboard's sConnection means the dashboard's connection callbacks receive the
                // binder, so a later call can find a fix.
                appContext.bindService(bind, myLocBinder.sConnection, Context.BIND_AUTO_CREATE);
            }

            //update views
            sendAuxViewsBroadCast();

        }
    }

    /**
     * Sends the current location to the server to set the driver online
     */
    public void setOnline() {
        // Sends an "online" transaction built by processDataForSocketIteration from a two-element
        // array, tagged "updateDStatus" like setAvailable. A "00" reply goes to
        // postOnlineResponse, which sets the online flag and toolbar without touching
        // StateManager. None of the error paths here change the state either.
        Log.v(TAG, "Start of setOnline method");

        //BUILD DATA TO SEND
        JSONArray dataJar = new JSONArray();

        // myLocBinder itself is dereferenced here without a check, so updateLocationBinder must
        // already have run. The inner binder and the fix are checked as in setAvailable.
        if (myLocBinder.getLocationBinder() != null && myLocBinder.getLocationBinder().getService().getLastLocation() != null) {
            Location currLoc = myLocBinder.getLocationBinder().getService().getLastLocation();

            if (currLoc != null) {
                // The array holds latitude and then longitude as strings. A fix at -1.2921,
                // 36.8219 gives ["-1.2921","36.8219"], which processDataForSocketIteration turns
                // into the request array under the "online" type.
                dataJar.put(String.valueOf(currLoc.getLatitude())).put(String.valueOf(currLoc.getLongitude()));
                JSONArray jDataToSend = Utility_DataLoader.getInstance().processDataForSocketIteration(dataJar, "online");

                //Make http connection and wait for response. Make corresponding actions according to result
                if (connDetector.isConnectedToInternet()) {

                    sendDialogueBroadCast(true, appContext.getString(R.string.please_wait));

                    Map<String, String> map = new HashMap<String, String>();
                    map.put(CommunicationConfig.COMM_REQUESTDATA, jDataToSend.toString());
                    HTTPUtility.getInstance().openConnection("updateDStatus", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, map, new Common.ResponseListener<String>() {
                        @Override
                        public void getResult(String response) {
                            Log.d(TAG, "Response from updateDStatus is in. Going to process");

                            if (!TextUtils.isEmpty(response)) {
                                String status = "";
                                try {
                                    Object json = new JSONTokener(response).nextValue();

                                    //continue processing data only if data is not of  type string. Meaning that is not a error of sort
                                    if (json instanceof JSONObject) {
                                        JSONObject jResult = new JSONObject(response);
                                        status = jResult.getString("status");

                                        if (status != null && status.equals("00")) {
                                            // The time of this confirmed upload, in milliseconds
                                            // since the epoch, stored as a string. The same key is
                                            // refreshed by the updateDStatus case and by a
                                            // successful merged poll.
                                            mainEditor.putString("lastLocationUpTime", String.valueOf(System.currentTimeMillis())).apply();
                                            // postOnlineResponse parses the reply again. On "00"
                                            // it sets the "status" preference to true and
                                            // broadcasts the online toolbar.
                                            postOnlineResponse("updateDStatus", response);
                                        } else {
                                            sendDialogueBroadCast(false);
                                            Log.e(TAG, "Generic error with status: " + status + " and message: " + response);

                                            try {
                                                JSONObject JMessage = jResult.getJSONObject("message");
                                                String refinedMessage = JMessage.getString("body");

                                                if (status.equals("71")) {
                                                    showSnackBar();
                                                } else {
                                                    Toast.makeText(appContext, refinedMessage, Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (Exception ex) {
                                                //Yet unable to process server response; tell user a generic error occurred
                                                Toast.makeText(appContext, "Error occurred with status" + status, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } else {
                                        Log.e(TAG, "Response is not an object: " + response);
                                        sendDialogueBroadCast(false);

                                        if (connDetector.isConnectedToInternet()) {
                                            Toast.makeText(appContext, response, Toast.LENGTH_SHORT).show();
                                        } else {
                                            showInternetSnackBar();
                                        }
                                    }
                                } catch (Exception ex) {
                                    // Unlike setAvailable, a parse failure here only hides the
                                    // dialogue and logs; no toast is shown.
                                    ex.printStackTrace();
                                    sendDialogueBroadCast(false);
                                    Log.e(TAG, "Error occurred with status: " + status + " and message: " + response);
                                }
                            } else {
                                Log.e(TAG, "Response message is empty");
                                sendDialogueBroadCast(false);
                                Toast.makeText(appContext, "Error! Please retry", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    showInternetSnackBar();
                }
            } else {
                // A null second read hides the dialogue and sends the "checkLocationPermissions"
                // broadcast, so the dashboard checks location permissions.
                Log.e(TAG, "current location is null");
                Toast.makeText(appContext, "Location not found!", Toast.LENGTH_SHORT).show();
                sendDialogueBroadCast(false);
                sendLocPermissionBroadCast(true);
            }
        } else {
            Log.e(TAG, "mLocationService at dashboard is null");
            sendDialogueBroadCast(false);
            Toast.makeText(appContext, "Location not found!", Toast.LENGTH_SHORT).show();
            sendLocPermissionBroadCast(true);

            // myLocBinder is known to be non-null here because the guard above already called it.
            // The rebind therefore needs only the bound-state check.
            if (!Activity_Dashboard.isLocServiceBound()) {
                //rebind service
                Intent bind = new Intent(appContext, LocationService.class);
                appContext.bindService(bind, myLocBinder.sConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Manages everything in the "UNAVAILABLE" variable state. That is going offline
     */
    public void setUnAvailable() {

        //BUILD DATA TO SEND
        JSONArray dataJar = new JSONArray();

        // The flag folds the binder, inner binder and fix checks into one value. It is false
        // whenever any of them is missing, which blocks the offline request entirely.
        boolean locEnabled;
        if (myLocBinder != null && myLocBinder.getLocationBinder() != null) {
            locEnabled = myLocBinder.getLocationBinder().getService().getLastLocation() != null;
        } else {
            locEnabled = false;
        }

        //1. Check if allowed to go offline
        if (locEnabled) {
            //location is provided
            dataJar.put(String.valueOf(myLocBinder.getLocationBinder().getService().getLastLocation().getLatitude())).put(String.valueOf(myLocBinder.getLocationBinder().getService().getLastLocation().getLongitude()));
            // The "offline" transaction type is the only difference from setOnline's payload.
            JSONArray jDataToSend = Utility_DataLoader.getInstance().processDataForSocketIteration(dataJar, "offline");

            //2.Make http connection and wait for response. Make corresponding actions according to result
            if (connDetector.isConnectedToInternet()) {

                // The progress dialogue is requested only while the dashboard is visible, so going
                // offline from the background shows none. The callback still sends its hide
                // broadcasts.
                if(myCommonClass.isDashboardVisible()){
                    sendDialogueBroadCast(true, appContext.getString(R.string.please_wait));
                }

                //JUST SEND. PROCESS RESPONSE WHEN IT COMES BACK

                Map<String, String> map = new HashMap<String, String>();
                map.put(CommunicationConfig.COMM_REQUESTDATA, jDataToSend.toString());
                // Tagged "tripsUtilityGoUnavailable". On "00" that case sets the "status"
                // preference to false and shows the offline toolbar, but it does not change
                // StateManager, so the state the caller set is kept.
                HTTPUtility.getInstance().openConnection("tripsUtilityGoUnavailable", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, map, new Common.ResponseListener<String>() {
                    @Override
                    public void getResult(String response) {

                        if (!TextUtils.isEmpty(response)) {
                            String status ="";
                            try {
                                Object json = new JSONTokener(response).nextValue();

                                //continue processing data only if data is not of  type string. Meaning that is not a error of sort
                                if (json instanceof JSONObject) {
                                    //it's an object
                                    JSONObject jResult = new JSONObject(response);
                                    status = jResult.getString("status");

                                    if (status != null && status.equals("00")) {
                                        //approve offline;
                                        processServerResponse("tripsUtilityGoUnavailable", response);
                                    } else {
                                        sendDialogueBroadCast(false);

                                        //toast error occurred
                                        Log.e(TAG, "Generic error with status: " + status + " and message: " + response);

                                        //ask dashboard to update user state variable; return to previous state
                                        StateManager.getInstance().setState(TAG + " at " + "Error on setUnAvailable", StateManager.getInstance().getPreviousState(), false);

                                        // A rejected offline request has already restored the
                                        // previous state at this point. The user then sees
                                        // message.body, the snack bar for status "71", or a
                                        // generic toast if the message cannot be read.
                                        try {
                                            JSONObject JMessage = jResult.getJSONObject("message");
                                            String refinedMessage = JMessage.getString("body");

                                            if (status.equals("71")) {
                                                showSnackBar();
                                            } else {
                                                Toast.makeText(appContext, refinedMessage, Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception ex) {
                                            //Yet unable to process server response; tell user a generic error occurred
                                            Toast.makeText(appContext, "Error occurred with status" + status, Toast.LENGTH_SHORT).show();
                                        }


                                    }
                                } else {
                                    Log.e(TAG, "Response is not an object: " + response);
                                    sendDialogueBroadCast(false);

                                    if (connDetector.isConnectedToInternet()) {
                                        Toast.makeText(appContext, response, Toast.LENGTH_SHORT).show();
                                    } else {
                                        showInternetSnackBar();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                sendDialogueBroadCast(false);
                                Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                                Log.e(TAG, "Error occurred with status: " + status + " and message: " + response);
                            }
                        } else {
                            Log.e(TAG, "Response message is empty");
                            sendDialogueBroadCast(false);
                            Toast.makeText(appContext, "Error! Please retry", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            } else {
                showInternetSnackBar();
            }
        } else {
            // Without a fix nothing is sent and, unlike setAvailable, the state is not restored.
            // The toast, the dialogue hide and the rebind all happen only while the dashboard is
            // visible.
            Log.e(TAG, "Current Location is null");
            if(myCommonClass.isDashboardVisible()){
                Toast.makeText(appContext, "Location not found!", Toast.LENGTH_SHORT).show();
            }

            if(myCommonClass.isDashboardVisible()){
                sendDialogueBroadCast(false);

                // Rebinding is skipped when the dashboard already reports the service bound, or
                // when no binder was ever supplied.
                if (!Activity_Dashboard.isLocServiceBound() && myLocBinder != null) {
                    //rebind service
                    Intent bind = new Intent(appContext, LocationService.class);
                    appContext.bindService(bind, myLocBinder.sConnection, Context.BIND_AUTO_CREATE);

                }
            }
        }
    }

    /**
     * Manages everything in the "ACCEPTED" variable state. Accepting request by driver
     */
    public void setAccepted() {
        // Reports that the driver accepted the current trip, under the "approval" type with tag
        // "acceptTripRequest". On "00" the acceptTripRequest case marks the trip ACCEPTED locally
        // and enters stateAccepted. A rejection or a parse failure restores the previous state
        // here.
        Log.v(TAG, "Begin of 'setAccepted' method on Trips Management");

        //BUILD DATA TO SEND
        DataObjects.DataObject_Trip currentTrip = myCommonClass.fetchTrip(TAG, myCommonClass.getCurrentTripId());
        JSONArray dataJar = new JSONArray();
        if (currentTrip != null) {
            // The inner order is _id, status, reason, each taken from the local trip record as
            // stored.
            dataJar.put(currentTrip.getValue("_id"))
                    .put(currentTrip.getValue("status"))
                    .put(currentTrip.getValue("reason"));
        } else {
            Log.e(TAG,"Trip object is null, cannot add data into array");
        }

        JSONArray jnewDataJar = new JSONArray();
        // The inner array is wrapped, so the data part becomes [[_id, status, reason]].
        // declineCancelTrip also uses the "approval" type, with the literal "declined" in the
        // second slot where this puts the trip's status.
        jnewDataJar.put(dataJar);

        JSONArray jDataToSend = Utility_DataLoader.getInstance().processDataForSocketIteration(jnewDataJar, "approval");

        //2.Make http connection and wait for response. Make corresponding actions according to result
        if (connDetector.isConnectedToInternet()) {
            sendDialogueBroadCast(true, appContext.getString(R.string.processing_request));

            //JUST SEND. PROCESS RESPONSE WHEN IT COMES BACK

            Map<String, String> map = new HashMap<String, String>();
            map.put(CommunicationConfig.COMM_REQUESTDATA, jDataToSend.toString());
            HTTPUtility.getInstance().openConnection("acceptTripRequest", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, map, new Common.ResponseListener<String>() {
                @Override
                public void getResult(String response) {

                    if (!TextUtils.isEmpty(response)) {

                        String status ="";
                        try {
                            Object json = new JSONTokener(response).nextValue();

                            //continue processing data only if data is not of  type string. Meaning that is not a error of sort
                            if (json instanceof JSONObject) {
                                //it's an object
                                JSONObject jResult = new JSONObject(response);
                                status = jResult.getString("status");

                                if (status != null && status.equals("00")) {
                                    //approve accepted;
                                    processServerResponse("acceptTripRequest", response);
                                } else {
                                    sendDialogueBroadCast(false);
                                    //toast error occurred
                                    Log.e(TAG, "Generic error with status: " + status + " and message: " + response);


                                    //return to the previous state
                                    StateManager.getInstance().setState(TAG + " at " + "Error on acceptTripRequest", StateManager.getInstance().getPreviousState(), false);

                                    try {
                                        JSONObject JMessage = jResult.getJSONObject("message");
                                        String refinedMessage = JMessage.getString("body");

                                        if (status.equals("71")) {
                                            showSnackBar();
                                        } else {
                                            Toast.makeText(appContext, refinedMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception ex) {
                                        //Yet unable to process server response; tell user a generic error occurred
                                        Toast.makeText(appContext, "Error occurred with status" + status, Toast.LENGTH_SHORT).show();
                                    }


                                }
                            } else {
                                Log.e(TAG, "Response is not an object: " + response);
                                sendDialogueBroadCast(false);

                                if (connDetector.isConnectedToInternet()) {
                                    Toast.makeText(appContext, response, Toast.LENGTH_SHORT).show();
                                } else {
                                    showInternetSnackBar();
                                }
                            }
                        } catch (Exception ex) {
                            // Unlike most request methods here, a parse failure also restores the
                            // previous state, so the state the caller set before sending is undone
                            // on this path too.
                            ex.printStackTrace();
                            sendDialogueBroadCast(false);
                            StateManager.getInstance().setState(TAG + " at " + "Error on acceptTripRequest", StateManager.getInstance().getPreviousState(), false);
                            Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "Error occurred with status: " + status + " and message: " + response);

                        }
                    } else {
                        Log.e(TAG, "Response message is empty");
                        sendDialogueBroadCast(false);

                        Toast.makeText(appContext, "Error! Please retry", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            showInternetSnackBar();
        }
    }

    /**
     * Manages everything in the "ENGAGED" variable state. Starting the trip by the driver
     */
    public void setEngaged() {

        //BUILD DATA TO SEND
        DataObjects.DataObject_Trip currentTrip = myCommonClass.fetchTrip(TAG, myCommonClass.getCurrentTripId());
        JSONArray dataJar = new JSONArray();
        try {
            if (currentTrip != null) {
                // The order here is status, _id, pickupLat, pickupLong, unlike setAccepted, which
                // puts _id first. The flat array goes to processDataForSocketIteration under
                // "status-tripstart" without the extra wrapping setAccepted adds.
                dataJar.put(currentTrip.getValue("status")).put(currentTrip.getValue("_id")).put(currentTrip.getValue("pickupLat")).put(currentTrip.getValue("pickupLong"));
            } else {
                Log.e(TAG,"Trip object is null, cannot add data into array");
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        JSONArray jDataToSend = Utility_DataLoader.getInstance().processDataForSocketIteration(dataJar, "status-tripstart");


        //2.Make http connection and wait for response. Make corresponding actions according to result
        if (connDetector.isConnectedToInternet()) {

            // This method shows its own ProgressDialog instead of broadcasting to the dashboard. A
            // ProgressDialog needs a window, so appContext must be an activity here.
            final ProgressDialog mProgressDialog = new ProgressDialog(appContext);
            mProgressDialog.setMessage("Processing request...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the driver cannot dismiss it. The first statement of the callback
            // dismisses it, which covers empty, non-object and failing replies alike.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            Map<String, String> map = new HashMap<String, String>();
            map.put(CommunicationConfig.COMM_REQUESTDATA, jDataToSend.toString());
            HTTPUtility.getInstance().openConnection("startTrip", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, map, new Common.ResponseListener<String>() {
                @Override
                public void getResult(String response) {

                    mProgressDialog.dismiss();

                    if (!TextUtils.isEmpty(response)) {
                        String status ="";
                        try {
                            Object json = new JSONTokener(response).nextValue();

                            //continue processing data only if data is not of  type string. Meaning that is not a error of sort
                            if (json instanceof JSONObject) {
                                //it's an object
                                JSONObject jResult = new JSONObject(response);
                                status = jResult.getString("status");

                                // A "00" reply goes to the startTrip case, which records
                                // COMMENCED, sets stateEngaged and hides the dashboard dialogue
                                // after a delay. Other statuses restore the previous state here
                                // before showing the message.
                                if (status != null && status.equals("00")) {
                                    //approve start;
                                    processServerResponse("startTrip", response);
                                } else {
                                    mProgressDialog.dismiss();
                                    //toast error occurred
                                    Log.e(TAG, "Generic error with status: " + status + " and message: " + response);


                                    //return to the previous state
                                    StateManager.getInstance().setState(TAG + " at " + "Error on setEngaged", StateManager.getInstance().getPreviousState(), false);

                                    try {
                                        JSONObject JMessage = jResult.getJSONObject("message");
                                        String refinedMessage = JMessage.getString("body");

                                        if (status.equals("71")) {
                                            showSnackBar();
                                        } else {
                                            Toast.makeText(appContext, refinedMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception ex) {
                                        //Yet unable to process server response; tell user a generic error occurred
                                        Toast.makeText(appContext, "Error occurred with status" + status, Toast.LENGTH_SHORT).show();
                                    }


                                }
                            } else {
                                Log.e(TAG, "Response is not an object: " + response);
                                sendDialogueBroadCast(false);

                                if (connDetector.isConnectedToInternet()) {
                                    Toast.makeText(appContext, response, Toast.LENGTH_SHORT).show();
                                } else {
                                    showInternetSnackBar();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            sendDialogueBroadCast(false);

                            Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "Error occurred with status: " + status + " and message: " + response);

                        }
                    } else {
                        Log.e(TAG, "Response message is empty");
                        sendDialogueBroadCast(false);

                        Toast.makeText(appContext, "Error! Please retry", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            showInternetSnackBar();
        }
    }


    /**
     * Decline or cancel the current trip by the driver
     */
    public void declineCancelTrip(String action) {
        //BUILD DATA
        JSONArray dataJar = new JSONArray();

        // The trip is the one stored under Common's current trip id. With no local record, the
        // final else clears the stored id and returns the driver to stateAvailable without
        // contacting the server.
        DataObjects.DataObject_Trip currentTrip = myCommonClass.fetchTrip(TAG, myCommonClass.getCurrentTripId());

        if (currentTrip != null) {
            //1. Build jDataToSend object
            if (action.equals("cancel")) {
                dataJar.put(currentTrip.getValue("_id")).put(currentTrip.getValue("reason"));
            } else if (action.equals("declined")) {
                dataJar.put(currentTrip.getValue("_id")).put(action).put(currentTrip.getValue("reason"));
            }

            JSONArray jDataToSend = null;
            if (action.equals("cancel")) {
                jDataToSend = Utility_DataLoader.getInstance().processDataForSocketIteration(dataJar, "cancel");
            } else if (action.equals("declined")) {
                // For a decline, the envelope is built with no data and the inner array is
                // appended to it afterwards.
                jDataToSend = Utility_DataLoader.getInstance().processDataForSocketIteration(null, "approval");
                jDataToSend.put(dataJar);
            }

            //2.Make http connection and wait for response. Make corresponding actions according to result
            if (connDetector.isConnectedToInternet()) {

                sendDialogueBroadCast(true, appContext.getString(R.string.processing_request));

                Map<String, String> map = new HashMap<String, String>();
                map.put(CommunicationConfig.COMM_REQUESTDATA, jDataToSend.toString());
                // Both actions share the tag "declineTripRequest", so the same
                // processServerResponse case handles cancel and decline replies.
                HTTPUtility.getInstance().openConnection("declineTripRequest", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, map, new Common.ResponseListener<String>() {
                    @Override
                    public void getResult(String response) {

                        if (!TextUtils.isEmpty(response)) {
                            String status ="";
                            try {
                                Object json = new JSONTokener(response).nextValue();

                                //continue processing data only if data is not of  type string. Meaning that is not a error of sort
                                if (json instanceof JSONObject) {
                                    //it's an object
                                    JSONObject jResult = new JSONObject(response);
                                    status = jResult.getString("status");

                                    if (status != null && status.equals("00")) {
                                        processServerResponse("declineTripRequest", response);
                                    } else {
                                        sendDialogueBroadCast(false);
                                        //toast error occurred
                                        Log.e(TAG, "Generic error with status: " + status + " and message: " + response);


                                        //return to the previous state
                                        StateManager.getInstance().setState(TAG + " at " + "Error on declineCancelTrip", StateManager.getInstance().getPreviousState(), false);

                                        try {
                                            JSONObject JMessage = jResult.getJSONObject("message");
                                            String refinedMessage = JMessage.getString("body");

                                            if (status.equals("71")) {
                                                showSnackBar();
                                            } else {
                                                Toast.makeText(appContext, refinedMessage, Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception ex) {
                                            //Yet unable to process server response; tell user a generic error occurred
                                            Toast.makeText(appContext, "Error occurred with status" + status, Toast.LENGTH_SHORT).show();
                                        }


                                    }
                                } else {
                                    Log.e(TAG, "Response is not an object: " + response);
                                    sendDialogueBroadCast(false);

                                    if (connDetector.isConnectedToInternet()) {
                                        Toast.makeText(appContext, response, Toast.LENGTH_SHORT).show();
                                    } else {
                                        showInternetSnackBar();
                                    }

                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                sendDialogueBroadCast(false);

                                Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                                Log.e(TAG, "Error occurred with status: " + status + " and message: " + response);

                            }
                        } else {
                            Log.e(TAG, "Response message is empty");
                            sendDialogueBroadCast(false);

                            Toast.makeText(appContext, "Error! Please retry", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                showInternetSnackBar();
            }
        } else {
            Log.e(TAG, "Trip object is null, cannot add data into array fo trip id: "+myCommonClass.getCurrentTripId());
            //clear the trip locally as there is no trip object for it
            this.mainEditor.putString("tripid", "").apply();
            // Forcing stateAvailable here ends the trip locally. The aux-views broadcast that
            // follows lets the dashboard redraw for that state.
            StateManager.getInstance().setState(TAG, UserState.stateAvailable, false);

            //update views
            this.sendAuxViewsBroadCast();
        }

    }


    /**
     * Manages everything in the "ARRIVED" variable state. Ending trip by the driver
     */
    public void endTrip() {
        // The payload is built in an AsyncTask because it reads the route table and trip
        // statistics. onPostExecute, on the main thread, then posts it tagged "endTrip". The
        // waypoints table is deleted right after execute() returns, before the background work or
        // the server reply is known.
        Log.d(TAG, "Populate data and end trip");

        //Populate the data in background, then make the http connection
        new AsyncTask<String, Void, Boolean>() {

            // Filled in doInBackground and read in onPostExecute. AsyncTask runs these two in that
            // order, so the field is set before it is sent.
            private JSONObject jsonObj;

            @Override
            protected Boolean doInBackground(String... arg) {
                Log.v(TAG, "Start of endTrip doInBackground");

                boolean readyToProceed = false;

                try {
                    //BUILD DATA TO SEND
                    jsonObj = setEndTripData();


                    // The service is rebound when the dashboard reports it unbound. Binding
                    // completes asynchronously, so the check that follows may still find no fix
                    // during this call, and the driver then sees the retry toast.
                    if (!Activity_Dashboard.isLocServiceBound()) {
                        //rebind service
                        Intent bind = new Intent(appContext, LocationService.class);
                        appContext.bindService(bind, myLocBinder.sConnection, Context.BIND_AUTO_CREATE);
                    }

                    // Only a fix is required to proceed. When the trip record is missing, the
                    // request is still marked ready and goes out with an empty trip detail object.
                    if (myLocBinder.getLocationBinder() != null && myLocBinder.getLocationBinder().getService().getLastLocation() != null) {

                        JSONObject jTripDetails = new JSONObject();
                        DataObjects.DataObject_Trip trip = myCommonClass.fetchTrip(TAG, myCommonClass.getCurrentTripId());
                        if (trip != null) {
                            // The trip totals come from the local record's totalTime and
                            // waitingTime as they stand now. The server's own figures come back in
                            // the reply and overwrite them in the endTrip case.
                            jTripDetails.put(CommunicationConfig.TAG_TRANS_ID, trip.getValue("_id"));
                            jTripDetails.put(CommunicationConfig.TAG_TRIP_TIME, trip.getValue("totalTime"));
                            jTripDetails.put(CommunicationConfig.TAG_TRIP_WAITING_TIME, trip.getValue("waitingTime"));

                            Location currLoc = myLocBinder.getLocationBinder().getService().getLastLocation();
                            // Copies the bound service's fix into this class's own LocationService
                            // instance.
                            mLocationService.setMlastLocation(currLoc);
                            //Retrieve and encode the co-ordinates
                            DatabaseAdapter databaseAdapter = myCommonClass.getDB();
                            // The adapter is opened for the two reads and closed before encoding,
                            // so the encoding step holds no database connection.
                            databaseAdapter.open();
                            ArrayList<DataObjects.DataObject_Route> routesList = myCommonClass.fetchRoute(databaseAdapter);
                            // The coordinates index from the params table is sent with the points.
                            // processCombinedPayload advances it and the endTrip case resets it to
                            // 0.
                            String paramCoordsIndex = String.valueOf(myCommonClass.fetchCoordinatesIndex(databaseAdapter));
                            databaseAdapter.close();

                            String encodedPoly = "";
                            // Each stored "lat,lng" row becomes a LatLng. With at least one point
                            // the list is polyline-encoded; otherwise the coordinates field is
                            // sent as "". For example, if the last merged poll emptied the routes
                            // table and no point was saved since, "" is sent.
                            List<LatLng> mPoly = translateDataObjRouteToLatLng(routesList);
                            if (mPoly.size() > 0) {
                                encodedPoly = PolylineEncoding.encode(mPoly);
                            }

                            jTripDetails.put(CommunicationConfig.TAG_COORDINATES, encodedPoly);
                            jTripDetails.put(CommunicationConfig.TAG_COORDINATES_INDEX, paramCoordsIndex);
                            // "v2" matches the version tag the merged poll sends with its
                            // coordinates.
                            jTripDetails.put(CommunicationConfig.TAG_VERSION, "v2");


                            // The trip statistics are attached as a JSON array and stay in their
                            // table until a "00" reply.
                            JSONArray jTripStats = databaseHelper.getItems();
                            jTripDetails.put(CommunicationConfig.TRIPSTATS, jTripStats);

                            Log.w(TAG, "XXXXXX ending the trip Final co-ordinates array to encode then send with request is: " + encodedPoly);

                            // The dialogue is hidden here in the background step and shown again
                            // in onPostExecute before the request is queued.
                            sendDialogueBroadCast(false);


                        } else {
                            Log.e(TAG, "No trip object!");
                            sendDialogueBroadCast(false);

                        }

                        // The trip detail object, which is empty when no trip was found, is nested
                        // in the envelope from setEndTripData.
                        jsonObj.put(CommunicationConfig.TAG_TRIP_DETAIL, jTripDetails);
                        readyToProceed = true;
                    } else {
                        Log.e(TAG, "Location service is null. ask the user to retry");
                        if (!Activity_Dashboard.isLocServiceBound()) {
                            //rebind service
                            Intent bind = new Intent(appContext, LocationService.class);
                            appContext.bindService(bind, myLocBinder.sConnection, Context.BIND_AUTO_CREATE);

                        }
                        sendDialogueBroadCast(false);
                        Log.e(TAG, "Collected data is: " + jsonObj);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    sendDialogueBroadCast(false);

                }
                return readyToProceed;
            }


            @Override
            protected void onPreExecute() {
                // Runs on the main thread before doInBackground. The Common database is opened
                // here and closed in onPostExecute, bracketing the background reads.
                super.onPreExecute();
                //open database
                myCommonClass.getDB().open();
                sendDialogueBroadCast(true, appContext.getString(R.string.processing_request));

            }

            @Override
            protected void onPostExecute(Boolean result) {

                super.onPostExecute(result);
                Log.v(TAG, "Post process data for endTrip. Next, make http connection via volley which does not need to be done in async background. Response " + result);

                sendDialogueBroadCast(true, appContext.getString(R.string.processing_request));

                myCommonClass.getDB().close();
                //proceed to send the populated data if the data was successfully loaded
                if (result) {
                    // Connectivity is checked only now, after the payload is built. An offline
                    // device therefore does the background work and then gets the snack bar.
                    if (connDetector.isConnectedToInternet()) {


                        Map<String, String> map = new HashMap<String, String>();
                        map.put(CommunicationConfig.COMM_REQUESTDATA, jsonObj.toString());
                        Log.v(TAG, "Data to send " + map);

                        HTTPUtility.getInstance().openConnection("endTrip", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, map, new Common.ResponseListener<String>() {
                            @Override
                            public void getResult(String response) {
                                String status = "";

                                if (!TextUtils.isEmpty(response)) {
                                    try {
                                        Object json = new JSONTokener(response).nextValue();

                                        //continue processing data only if data is not of  type string. Meaning that is not a error of sort
                                        if (json instanceof JSONObject) {
                                            //it's an object
                                            JSONObject jResult = new JSONObject(response);
                                            status = jResult.getString("status");

                                            // On success the statistics table is emptied first,
                                            // the reply is then processed, and finally the static
                                            // last correct ongoing location is reset to null.
                                            if (status != null && status.equals("00")) {
                                                //Clear the trip statistics table, now sent, to prepare it to save new values
                                                databaseHelper.deleteItem();
                                                processServerResponse("endTrip", response);
                                                LocationService.setLastCorrectTripOngoingLocation(null);
                                            } else {
                                                sendDialogueBroadCast(false);

                                                Log.e(TAG, "Generic error with status: " + status + " and message: " + response);
                                                // A failure reply shows message.body when present,
                                                // otherwise a generic retry toast. The trip
                                                // statistics stay in their table.
                                                if (jResult.has("message")) {
                                                    Toast.makeText(appContext, jResult.getJSONObject("message").getString("body"), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(appContext, "Error! Please retry", Toast.LENGTH_SHORT).show();
                                                }


                                            }
                                        } else {
                                            Log.e(TAG, "Response is not an object: " + response);
                                            sendDialogueBroadCast(false);

                                            if (connDetector.isConnectedToInternet()) {
                                                if (status.equals("71")) {
                                                    showSnackBar();
                                                } else {
                                                    Toast.makeText(appContext, response, Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                showInternetSnackBar();
                                            }

                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        sendDialogueBroadCast(false);

                                        Log.e(TAG, "Error occurred with status: " + status + " and message: " + response);
                                    }
                                } else {
                                    Log.e(TAG, "Response message is empty");
                                    sendDialogueBroadCast(false);

                                    Toast.makeText(appContext, "Error! Please retry", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        showInternetSnackBar();
                        sendDialogueBroadCast(false);

                    }
                } else {
                    //The location object could not be got. Ask user to retry
                    sendDialogueBroadCast(false);

                    // result is false when there was no fix or an exception while building;
                    // nothing was sent.
                    Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();

        //delete waypoints table
        WayPoints wayPoints = new WayPoints(appContext);
        // The waypoints table is cleared on every call, whatever the later outcome.
        wayPoints.deleteItem();
    }

    /**
     * Applies a server reply to local state, choosing a case by callerTag. The tag is either the
     * one the request was sent with or a section name chosen by processCombinedPayload. Each case
     * parses rawJSON again, checks "result" and "status", and then updates trip records,
     * preferences, StateManager and dashboard broadcasts. JSON errors are mostly caught inside
     * each case, and unrecognised tags reach the empty default.
     */
    public void processServerResponse(String callerTag, String rawJSON) throws JSONException {
        Log.d(TAG, "Process Server Response from: "+callerTag+" : Raw Response Log In  Request: \n " + rawJSON);
        JSONObject jResult;
        String success;

        switch (callerTag) {
            case "updateDStatus":
                Log.w(TAG,"KEY: Process response from: updateDStatus");
                //process update driver status response
                if (!TextUtils.isEmpty(rawJSON)) {
                    try {
                        jResult = new JSONObject(rawJSON);
                        // Success writes the online flag and the upload time in milliseconds
                        // before the toolbar broadcast.
                        if (jResult.getString("status").equals("00")) {
                            //update request is a success
                            mainEditor.putBoolean("status", true).apply();
                            mainEditor.putString("lastLocationUpTime", String.valueOf(System.currentTimeMillis())).apply();

                            //send broadcast to dashboard to configure toolbar properly
                            sendToolBarBroadCast(true);


                            // Only stateUnAvailable is moved to stateAvailable. Any other state,
                            // such as one for a trip in progress, is kept even though the driver
                            // is now online.
                            if (StateManager.getInstance().getState() == UserState.stateUnAvailable) {
                                StateManager.getInstance().setState(TAG + " - " + callerTag, UserState.stateAvailable, false);
                            }

                            sendDialogueBroadCast(false);
                            //Update auxiliary views based in the current state. (Close keyboards)
                            if (StateManager.getInstance().getState() == UserState.stateAvailable || StateManager.getInstance().getState() == UserState.stateUnAvailable) {
                                sendAuxViewsBroadCast();
                            }



                        } else {
                            sendDialogueBroadCast(false);
                            //update request not successful. Communicate this to the user

                            Toast.makeText(appContext, "Try again", Toast.LENGTH_SHORT).show();

                            if (StateManager.getInstance().getState() == UserState.stateAvailable || StateManager.getInstance().getState() == UserState.stateUnAvailable) {
                                sendAuxViewsBroadCast();
                            }

                        }
                        Log.i("Received : ", jResult.getString("status"));

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        sendDialogueBroadCast(false);

                        Log.e(TAG, "onResponse: Exception thrown connecting to Internet.");
                        Toast.makeText(appContext, "Try again", Toast.LENGTH_SHORT).show();

                        //ensure the system goes back to the previous state
                        if(StateManager.getInstance().getState()!= StateManager.getInstance().getPreviousState()){
                            StateManager.getInstance().setState(TAG + " - " + callerTag, StateManager.getInstance().getPreviousState(), false);

                        }

                        if (StateManager.getInstance().getState() == UserState.stateAvailable || StateManager.getInstance().getState() == UserState.stateUnAvailable) {
                            sendAuxViewsBroadCast();
                        }
                    }
                } else {

                    //error executing request. Please try again. Communicate this to user
                    sendDialogueBroadCast(false);

                    Log.e(TAG, "onResponse: Error updating driver status.");
                    Toast.makeText(appContext, "Try again", Toast.LENGTH_SHORT).show();

                    //ensure the system goes back to the previous state
                    if(StateManager.getInstance().getState()!= StateManager.getInstance().getPreviousState()){
                        StateManager.getInstance().setState(TAG + " - " + callerTag, StateManager.getInstance().getPreviousState(), false);

                    }

                    if (StateManager.getInstance().getState() == UserState.stateAvailable || StateManager.getInstance().getState() == UserState.stateUnAvailable) {
                        sendAuxViewsBroadCast();
                    }
                }

                break;



            // Handles cancel and decline replies alike. message.body is read before anything else,
            // so a reply without a "message" object goes straight to the JSONException path and
            // its connection-problem toast.
            case "declineTripRequest":
                //process decline trip response
                if (!TextUtils.isEmpty(rawJSON)) {
                    try {
                        jResult = new JSONObject(rawJSON);
                        //Check the message for the status value
                        JSONObject message = jResult.getJSONObject("message");
                        String returned_message = message.getString("body");
                        //check if the result string is present
                        if (jResult.has("result")) {

                            Log.d(TAG, "valid Result");
                            success = jResult.getString("result");
                            if (success.contentEquals("OK")) {
                                Log.v(TAG, "Decline Successful");
                                if (jResult.getString("status").contentEquals("00")) {

                                    DataObjects.DataObject_Trip trip = myCommonClass.fetchTrip(TAG, myCommonClass.getCurrentTripId());

                                    if (trip != null) {
                                        Log.v(TAG, "check current trip status: " + trip.getValue("status"));
                                        // A trip already OLD counts as concluded, so nothing more
                                        // happens: no dialogue and no state change. Marking it OLD
                                        // here stops the fetchTripDetail case from showing the
                                        // cancel dialogue for it again.
                                        if (!trip.getValue("status").equals(TRIP_STATUS.OLD.getStatus())) {
                                            //trip exists
                                            trip.saveValue(appContext, "status", TRIP_STATUS.OLD.getStatus());

                                            sendDialogueBroadCast(false);
                                            Log.d(TAG, "Check if to show dialogue. is it shown? " + Activity_Dashboard.cancelDialogueShown);
                                            // The dashboard's static cancelDialogueShown flag
                                            // chooses between two outcomes. If it is not set, a
                                            // log row is written, the state moves to
                                            // stateAvailable and the cancel dialogue is requested;
                                            // if it is set, only stateAvailable is applied, with
                                            // the third setState argument true.
                                            if (!Activity_Dashboard.cancelDialogueShown) {
                                                Log.v(TAG, "Show cancel dialogue for trip id: " + myCommonClass.getCurrentTripId());
                                                //ask UI to show the dialogue telling the user the trip has been cancelled.
                                                try {
                                                    Log.e("TRIPCANCEL", "Cancel trip after the driver declines it");
                                                    // The log row stores the current time in
                                                    // milliseconds as a string. A database failure is
                                                    // printed and does not stop the state change.
                                                    myCommonClass.getDB().open();
                                                    myCommonClass.getDB().saveALog("TRIPCANCEL", "Cancel trip after the driver declines it", String.valueOf(System.currentTimeMillis()));
                                                    myCommonClass.getDB().close();
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }


                                                //reset state to available
                                                if (StateManager.getInstance().getState() != UserState.stateAvailable) {
                                                    StateManager.getInstance().setState(TAG + " - " + "TripsManagement", UserState.stateAvailable, false);
                                                }
                                                sendCancelViewBroadCast();
                                            } else {
                                                //reset state to available
                                                if (StateManager.getInstance().getState() != UserState.stateAvailable) {
                                                    StateManager.getInstance().setState(TAG + " - " + "TripsManagement", UserState.stateAvailable, true);
                                                }
                                            }

                                        }
                                    } else {
                                        //trip is null
                                        Log.e(TAG, "Trip object is null. Cannot update details");
                                    }


                                } else {
                                    DataObjects.DataObject_Trip trip = myCommonClass.fetchTrip(TAG, myCommonClass.getCurrentTripId());
                                    if (trip != null) {
                                        trip.saveValue(appContext, "status", TRIP_STATUS.OLD.getStatus());
                                    } else {
                                        Log.e(TAG, "Trip object is null. Cannot update details");
                                    }
                                    sendDialogueBroadCast(false);
                                    Log.e(TAG, "Unable to decline trip request! This is weird, let the driver retry");
                                    Log.v(TAG, message.getString("body"));

                                    //update the views
                                    if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                                        // Aux views are refreshed in every state except
                                        // stateEngaged, so an ongoing trip's views are left alone.
                                        // The same rule recurs throughout this switch.
                                        sendAuxViewsBroadCast();
                                    }

                                }
                            }else{
                                // This inner check compares result, not status, against "14". That
                                // value marks the trip OLD and shows the server's message; any
                                // other result only hides the dialogue.
                                if (success.contentEquals("14")) {
                                    //SERVER SAYS THIS TRIP CANNOT BE DECLINED
                                    DataObjects.DataObject_Trip trip = myCommonClass.fetchTrip(TAG, myCommonClass.getCurrentTripId());
                                    if (trip != null) {
                                        trip.saveValue(appContext, "status", TRIP_STATUS.OLD.getStatus());
                                    } else {
                                        Log.e(TAG, "Trip object is null. Cannot update status");
                                    }
                                    sendDialogueBroadCast(false);
                                    Toast.makeText(appContext, returned_message, Toast.LENGTH_SHORT).show();

                                    //update the views
                                    if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                                        sendAuxViewsBroadCast();
                                    }

                                } else {
                                    sendDialogueBroadCast(false);

                                    //update the views
                                    if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                                        sendAuxViewsBroadCast();
                                    }

                                }
                            }
                        } else {
                            //invalid Result
                            sendDialogueBroadCast(false);
                            Log.v(TAG, "invalid Result");

                            //update the views
                            if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                                sendAuxViewsBroadCast();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendDialogueBroadCast(false);
                        Toast.makeText(appContext, "Problem connecting to remote server. Check internet connection!", Toast.LENGTH_SHORT).show();

                        //update the views
                        if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                            sendAuxViewsBroadCast();
                        }
                    }

                } else {
                    Log.e(TAG, "onResponse: error declining trip");
                    Toast.makeText(appContext, "Try again", Toast.LENGTH_SHORT).show();
                    sendDialogueBroadCast(false);
                    //update the views
                    if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                        sendAuxViewsBroadCast();
                    }
                }

                break;




            // Accept replies. Result "OK" with status "00" records ACCEPTED and enters
            // stateAccepted. "OK" with another status marks the trip OLD and returns to
            // stateAvailable. A missing or other result, a JSON error or an empty reply restores
            // the previous state.
            case "acceptTripRequest":
                //process accept response from server
                if (!TextUtils.isEmpty(rawJSON)) {
                    try {
                        jResult = new JSONObject(rawJSON);

                        //check if the result string is present
                        if (jResult.has("result")) {

                            Log.v(TAG, "valid Result");
                            success = jResult.getString("result");
                            if (success.contentEquals("OK")) {
                                Log.v(TAG, "Result Successful");

                                String status = jResult.getString("status");
                                Log.v(TAG,"From accepting trip; statis is: "+status);
                                if (status.contentEquals("00")) {
                                    DataObjects.DataObject_Trip trip = myCommonClass.fetchTrip(TAG, myCommonClass.getCurrentTripId());
                                    if (trip != null) {
                                        //trip exists
                                        trip.saveValue(appContext, "status", TRIP_STATUS.ACCEPTED.getStatus());
                                    } else {
                                        Log.e(TAG, "Trip object is null. Cannot update status to accepted");
                                    }

                                    sendDialogueBroadCast(false);
                                    // If the state is already stateAccepted, setState is not
                                    // called again and only the aux views are refreshed.
                                    if (StateManager.getInstance().getState() != UserState.stateAccepted) {
                                        StateManager.getInstance().setState(TAG + " - " + callerTag, UserState.stateAccepted, true);
                                    } else {
                                        //update the views
                                        if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                                            sendAuxViewsBroadCast();
                                        }
                                    }

                                } else {
                                    //restore trip status value
                                    DataObjects.DataObject_Trip trip = myCommonClass.fetchTrip(TAG, myCommonClass.getCurrentTripId());
                                    // A status other than "00" marks the trip OLD, so later checks
                                    // that test for OLD treat it as concluded.
                                    if (trip != null) {
                                        trip.saveValue(appContext, "status", TRIP_STATUS.OLD.getStatus());
                                    } else {
                                        Log.e(TAG, "Trip object is null. Cannot update details");
                                    }
                                    //error occurred while accepting request. Communicate this to the user
                                    sendDialogueBroadCast(false);
                                    // The server's message body is only logged here, not shown to
                                    // the driver.
                                    Log.d(TAG, jResult.getJSONObject("message").getString("body"));
                                    if (StateManager.getInstance().getState() != UserState.stateAvailable) {
                                        StateManager.getInstance().setState(TAG + " - " + callerTag, UserState.stateAvailable, true);
                                    } else {
                                        //update the views
                                        if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                                            sendAuxViewsBroadCast();
                                        }
                                    }
                                }
                            } else {
                                sendDialogueBroadCast(false);

                                Log.v(TAG, "Request not Successful");

                                if (StateManager.getInstance().getState() != StateManager.getInstance().getPreviousState()) {
                                    StateManager.getInstance().setState(TAG + " - " + callerTag, StateManager.getInstance().getPreviousState(), false);
                                }
                                //update the views
                                if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                                    sendAuxViewsBroadCast();
                                }
                            }
                        } else {
                            //invalid Result
                            sendDialogueBroadCast(false);
                            Log.v(TAG, "invalid Result");
                            if (StateManager.getInstance().getState() != StateManager.getInstance().getPreviousState()) {
                                StateManager.getInstance().setState(TAG + " - " + callerTag, StateManager.getInstance().getPreviousState(), false);
                            }
                            //update the views
                            if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                                sendAuxViewsBroadCast();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendDialogueBroadCast(false);
                        Toast.makeText(appContext, "Problem connecting to remote server. Check internet connection!", Toast.LENGTH_SHORT).show();
                        //ensure the state returns back to the previous one
                        if (StateManager.getInstance().getState() != StateManager.getInstance().getPreviousState()) {
                            StateManager.getInstance().setState(TAG + " - " + callerTag, StateManager.getInstance().getPreviousState(), false);
                        }
                        //update the views
                        if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                            sendAuxViewsBroadCast();
                        }
                    }
                } else {
                    Log.e(TAG, "onResponse: error accepting trip");
                    Toast.makeText(appContext, "Try again", Toast.LENGTH_SHORT).show();
                    sendDialogueBroadCast(false);

                    if (StateManager.getInstance().getState() != StateManager.getInstance().getPreviousState()) {
                        StateManager.getInstance().setState(TAG + " - " + callerTag, StateManager.getInstance().getPreviousState(), false);
                    }
                    //update the views
                    if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                        sendAuxViewsBroadCast();
                    }
                }

                break;


            case "startTrip":
                //process response from server from request to start the trip
                //if the request was successful, set the user state to engaged

                if (!TextUtils.isEmpty(rawJSON)) {

                    try {
                        jResult = new JSONObject(rawJSON);

                        //check if the result string is present
                        if (jResult.has("result")) {
                            Log.v(TAG, "valid Result");
                            success = jResult.getString("result");

                            // Success needs result "OK" and status "00". Every other outcome
                            // restores the previous state and refreshes the aux views, and a
                            // non-"00" status also marks the trip OLD.
                            if (success.contentEquals("OK")) {
                                Log.v(TAG, "Result Successful");
                                String status = jResult.getString("status");

                                if (status.contentEquals("00")) {
                                    //update trip status to Commenced. 'Commenced' is captured as the server understands it. 'Ongoing' is for local use only.
                                    DataObjects.DataObject_Trip trip = myCommonClass.fetchTrip(TAG, myCommonClass.getCurrentTripId());

                                    if (trip != null) {
                                        //trip exists
                                        trip.saveValue(appContext, "status", TRIP_STATUS.COMMENCED.getStatus());

                                    } else {
                                        Log.e(TAG, "Trip object is null. Cannot update details");
                                    }



                                    //update user state variable to 'engaged'
                                    StateManager.getInstance().setState(TAG + " at " + "startConfirmed", UserState.stateEngaged, false);

                                    // stateEngaged is set before the aux-views broadcast, so the
                                    // dashboard builds its views for the engaged state.
                                    Log.d(TAG,"Next, set proper views");
                                    //set the next view
                                    sendAuxViewsBroadCast();

                                    //hide the progress dialogue after a delay
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendDialogueBroadCast(false);

                                        }
                                    }, 10000);
                                } else {
                                    Log.e(TAG, "Error trying to start trip. Status: " + status);

                                    //restore trip status value
                                    DataObjects.DataObject_Trip trip = myCommonClass.fetchTrip(TAG, myCommonClass.getCurrentTripId());
                                    if (trip != null) {
                                        trip.saveValue(appContext, "status", TRIP_STATUS.OLD.getStatus());
                                    } else {
                                        Log.e(TAG, "Trip object is null. Cannot update details");
                                    }
                                    //ensure the state returns back to the previous one
                                    if (StateManager.getInstance().getState() != StateManager.getInstance().getPreviousState()) {
                                        StateManager.getInstance().setState(TAG + " - " + callerTag, StateManager.getInstance().getPreviousState(), false);
                                    }
                                    //error occurred while starting trip. Communicate this to the user
                                    sendDialogueBroadCast(false);
                                    // message.body is only logged. If the reply has no message
                                    // object, the JSONException path hides the dialogue and
                                    // refreshes the views.
                                    Log.v(TAG, jResult.getJSONObject("message").getString("body"));
                                    //update the views
                                    sendAuxViewsBroadCast();
                                }
                            } else {
                                sendDialogueBroadCast(false);

                                Log.e(TAG, "Error trying to start trip. Result string: " + success);
                                if (StateManager.getInstance().getState() != StateManager.getInstance().getPreviousState()) {
                                    StateManager.getInstance().setState(TAG + " - " + callerTag, StateManager.getInstance().getPreviousState(), false);
                                }
                                //update the views
                                if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                                    sendAuxViewsBroadCast();
                                }
                            }
                        } else {
                            // A reply without "result" restores the previous state and refreshes
                            // the aux views in any state. The accept case, by contrast, leaves
                            // stateEngaged views alone.
                            Log.e(TAG, "Error trying to start trip. No result string ");
                            sendDialogueBroadCast(false);

                            //ensure the state returns back to the previous one
                            if (StateManager.getInstance().getState() != StateManager.getInstance().getPreviousState()) {
                                StateManager.getInstance().setState(TAG + " - " + callerTag, StateManager.getInstance().getPreviousState(), false);
                            }
                            //update the views
                            sendAuxViewsBroadCast();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendDialogueBroadCast(false);

                        //ensure the state returns back to the previous one
                        if (StateManager.getInstance().getState() != StateManager.getInstance().getPreviousState()) {
                            StateManager.getInstance().setState(TAG + " - " + callerTag, StateManager.getInstance().getPreviousState(), false);
                        }
                        //update the views
                        sendAuxViewsBroadCast();
                    }
                } else {
                    sendDialogueBroadCast(false);

                    Log.e(TAG, "onResponse: error starting trip: " + " server response: " + rawJSON);
                    Toast.makeText(appContext, "Error! Please try again", Toast.LENGTH_SHORT).show();
                    //ensure the state returns back to the previous one
                    if (StateManager.getInstance().getState() != StateManager.getInstance().getPreviousState()) {
                        StateManager.getInstance().setState(TAG + " - " + callerTag, StateManager.getInstance().getPreviousState(), false);
                    }
                    //update the views
                    sendAuxViewsBroadCast();
                }

                break;



            // End-trip replies. On result "OK" and status "00", the server's final figures are
            // copied into the trip, the route tables are reset, the stored trip id is cleared and
            // the receipt is opened once.
            case "endTrip":
                //process the final trip details received, update local db and load the receipt
                if (rawJSON != null && !rawJSON.equals("") && !TextUtils.isEmpty(rawJSON)) {
                    JSONObject jRespObj;
                    try {
                        jRespObj = new JSONObject(rawJSON);

                        //check if the result string is present
                        if (jRespObj.has("result")) {
                            success = jRespObj.getString("result");
                            if (success.contentEquals("OK")) {
                                Log.v(TAG, "Result Successful");
                                String status = jRespObj.getString("status");
                                // The trip is fetched before the status check, while the current
                                // trip id is still set; the id is cleared further down.
                                DataObjects.DataObject_Trip trip = myCommonClass.fetchTrip(TAG, myCommonClass.getCurrentTripId());
                                if (status.contentEquals("00")) {

                                    //data on cost, waiting time, mileage is returned at this point. Store them locally
                                    if (trip != null) {
                                        //trip exists
                                        if (jRespObj.has("details")) {
                                            // Server keys map to local ones: cost to totalcost,
                                            // distanceCovered to distance, tripTime to totalTime,
                                            // and tripMode (or tripType when tripMode is absent)
                                            // to tripMode. Each is saved only when present.
                                            JSONObject details = jRespObj.getJSONObject("details");
                                            if (details.has("cost")) {
                                                trip.saveValue(appContext, "totalcost", details.getString("cost"));
                                            }

                                            if (details.has("pickup")) {
                                                Log.v(TAG, "save updated trip pickup value");
                                                trip.saveValue(appContext, "pickup", details.getString("pickup"));
                                            }

                                            if (details.has("destination")) {
                                                Log.v(TAG, "save updated trip dropoff value as: " + details.getString("destination"));
                                                trip.saveValue(appContext, "destination", details.getString("destination"));
                                            }

                                            if (details.has("description")) {
                                                Log.v(TAG, "save description: " + details.getString("description"));
                                                trip.saveValue(appContext, "description", details.getString("description"));
                                            }

                                            if (details.has("distanceCovered")) {
                                                Log.v(TAG, "save updated mileage value");
                                                trip.saveValue(appContext, "distance", details.getString("distanceCovered"));
                                            }

                                            if (details.has("tripTime")) {
                                                Log.v(TAG, "save updated total time value");
                                                trip.saveValue(appContext, "totalTime", details.getString("tripTime"));
                                            }

                                            if (details.has("waitingTime")) {
                                                Log.v(TAG, "save updated waiting time value");
                                                trip.saveValue(appContext, "waitingTime", details.getString("waitingTime"));
                                            }



                                            if(details.has("tripMode")){
                                                trip.saveValue(appContext, "tripMode", details.getString("tripMode"));
                                            }else if(details.has("tripType")){
                                                trip.saveValue(appContext, "tripMode", details.getString("tripType"));
                                            }

                                            if(details.has("corporateName")){
                                                trip.saveValue(appContext, "corporateName", details.getString("corporateName"));
                                            }

                                            Log.d(TAG, "Location update was successful");

                                            //Clear routes from db
                                            try {
                                                // Both route tables are emptied, and the params row
                                                // is reset with trip id "" and coordinates index 0.
                                                // These are the same columns processCombinedPayload
                                                // writes, so the next trip's points start again from
                                                // index 0.
                                                DatabaseAdapter db = myCommonClass.getDB();
                                                db.open();
                                                db.deleteAll("routes");
                                                db.saveParams(0, "", 0);

                                                db.deleteAll("alternativeRoutes");
                                                db.close();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            //Clear the current trip id
                                            this.mainEditor.putString("tripid", "").apply();

                                            sendDialogueBroadCast(false);

                                            //if receipt not loaded yet, load it
                                            if (!receiptLoaded) {
                                                //clear start and end button press time data
                                                this.mainEditor.putLong("bb1", 0).apply();
                                                this.mainEditor.putLong("bb2", 0).apply();
                                                this.mainEditor.putBoolean("bb4", false).apply();
                                                this.mainEditor.putLong("ss1", 0).apply();
                                                this.mainEditor.putLong("ss2", 0).apply();
                                                this.mainEditor.putBoolean("ss4", false).apply();
                                                // The tRTimeActive and tRTimeWait counters and the
                                                // deviceRestarted flag are reset together with the
                                                // bb and ss keys, so the next trip begins with
                                                // zeroed values.
                                                this.mainEditor.putLong("tRTimeActive", 0).apply();
                                                this.mainEditor.putLong("tRTimeWait", 0).apply();
                                                this.mainEditor.putBoolean("deviceRestarted", false).apply();

                                                sendDialogueBroadCast(false);
                                                Intent intent = new Intent(appContext, Activity_Receipt.class);
                                                // The trip is non-null in this branch, so its "_id"
                                                // can be passed. appContext is then cast to
                                                // AppCompatActivity, and the result comes back under
                                                // Activity_Places.REQUEST_SHOW_RECEIPT.
                                                intent.putExtra("tripIdToUse", trip.getValue("_id"));
                                                ((AppCompatActivity) appContext).startActivityForResult(intent, Activity_Places.REQUEST_SHOW_RECEIPT);
                                                // Set right after starting the activity, so a second
                                                // end reply, or a poll that reports the trip as
                                                // arrived, does not open another receipt.
                                                receiptLoaded = true;

                                            } else {
                                                // A duplicate end reply is only logged, both to
                                                // logcat and to the database log table.
                                                Log.e(TAG,"Receipt is already loaded");
                                                try {
                                                    myCommonClass.getDB().open();
                                                    myCommonClass.getDB().saveALog("TripsMgt TRIPEND", "Receipt is already loaded", String.valueOf(System.currentTimeMillis()));
                                                    myCommonClass.getDB().close();
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }

                                                sendDialogueBroadCast(false);
                                            }

                                        } else {
                                            Log.e(TAG, "Missing trip details");
                                            sendDialogueBroadCast(false);
                                            Toast.makeText(appContext, "Missing trip details", Toast.LENGTH_SHORT).show();
                                        }

                                    } else {
                                        Log.e(TAG, "Trip object is null. Cannot update");
                                        sendDialogueBroadCast(false);
                                    }


                                } else {
                                    // A non-"00" status shows the code in a toast; the trip and
                                    // the route tables are left unchanged.
                                    Log.v(TAG, "Bad status value: " + status);
                                    Toast.makeText(appContext, "Error! Status: "+status, Toast.LENGTH_SHORT).show();
                                    sendDialogueBroadCast(false);
                                }
                            } else {
                                Log.v(TAG, "Bad success value: " + success);
                                sendDialogueBroadCast(false);
                            }
                        } else {
                            // Without "result" the trip is not touched; only the dialogue and,
                            // outside stateEngaged, the aux views are updated.
                            sendDialogueBroadCast(false);
                            //update the views
                            if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                                sendAuxViewsBroadCast();
                            }
                            Log.v(TAG, "invalid Result");

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendDialogueBroadCast(false);

                        //update the views
                        if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                            sendAuxViewsBroadCast();
                        }
                    }
                } else {
                    sendDialogueBroadCast(false);
                    Log.e(TAG, "onResponse: error ending trip");
                    Toast.makeText(appContext, "Try again", Toast.LENGTH_SHORT).show();

                    //update the views
                    if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                        sendAuxViewsBroadCast();
                    }
                }
                break;



            // Offline replies. "00" clears the "status" preference and shows the offline toolbar.
            // Any other status forces stateAvailable. An unparsable or empty reply restores the
            // previous state.
            case "tripsUtilityGoUnavailable":
                //process unavailable response
                if (rawJSON != null && !rawJSON.equals("") && !TextUtils.isEmpty(rawJSON)) {

                    try {
                        jResult = new JSONObject(rawJSON);

                        //check if the status string is present
                        if (jResult.has("status") && jResult.getString("status").equals("00")) {
                            this.mainEditor.putBoolean("status", false).apply();
                            sendDialogueBroadCast(false);
                            sendToolBarBroadCast(false);

                            if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                                sendAuxViewsBroadCast();
                            }

                        } else {
                            //Log the error
                            Log.e(TAG, "onResponse: error Please wait to offline. Status is: " + jResult.getString("status"));
                            sendDialogueBroadCast(false);

                            // A rejected offline request returns the driver to stateAvailable
                            // rather than to the previous state.
                            if (StateManager.getInstance().getState() != UserState.stateAvailable) {
                                StateManager.getInstance().setState(TAG + " - " + callerTag, UserState.stateAvailable, true);
                            } else {
                                //update the views
                                if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                                    sendAuxViewsBroadCast();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendDialogueBroadCast(false);

                        if (StateManager.getInstance().getState() != StateManager.getInstance().getPreviousState()) {
                            StateManager.getInstance().setState(TAG + " - " + callerTag, StateManager.getInstance().getPreviousState(), false);
                        }
                        //update the views
                        if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                            sendAuxViewsBroadCast();
                        }
                    }
                } else {
                    Log.e(TAG, "onResponse: error Please wait to offline");
                    sendDialogueBroadCast(false);

                    if (StateManager.getInstance().getState() != StateManager.getInstance().getPreviousState()) {
                        StateManager.getInstance().setState(TAG + " - " + callerTag, StateManager.getInstance().getPreviousState(), false);
                    }
                    //update the views
                    if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                        sendAuxViewsBroadCast();
                    }
                }
                break;


            // Assigned trips from the poll. The vehicle section updates the stored plate number
            // first. Each entry in "data" is then saved as an instant trip and, when its status
            // allows, sets the state and raises a notification.
            case "fetchAssignedRequests":
                //process response received
                //save each received trip to db and update the driver state accordingly
                if (!TextUtils.isEmpty(rawJSON)) {
                    JSONArray jResponseJsonArr;
                    JSONObject jData, jVehicle;

                    try {
                        jResult = new JSONObject(rawJSON);
                        if (jResult.has("result")) {
                            if (jResult.getString("result").contentEquals("OK")) {
                                String status = jResult.getString("status");
                                if (status.contentEquals("00")) {

                                    /**=======================Extract and save vehicle registration from the json object=============================*/
                                    if (jResult.has("vehicle")) {
                                        // The user object is fetched here when it is not yet
                                        // cached.
                                        if (currentUserObj == null) {
                                            currentUserObj = myCommonClass.fetchCurrentUser(TAG);
                                        }

                                        if (currentUserObj != null) {
                                            String currentPlateNumber = currentUserObj.getValue("plateNumber");
                                            jVehicle = jResult.getJSONObject("vehicle");
                                            if (jVehicle.has("registration")) {
                                                String plateNumber = jVehicle.getString("registration");
                                                Log.w(TAG, "Received vehicle registration is: " + plateNumber + " versus current: " + currentPlateNumber);
                                                // saveValue returns the updated user object, which
                                                // replaces the cache; the old plate was read before
                                                // the save for the comparison below.
                                                currentUserObj = currentUserObj.saveValue(myCommonClass, "plateNumber", plateNumber);

                                                // A changed plate refreshes the aux views. If the
                                                // old plate was empty, the driver is also moved to
                                                // stateAvailable; for example, "" changing to
                                                // "ABC123" makes the driver available.
                                                if (!currentPlateNumber.equals(plateNumber)) {

                                                    if (TextUtils.isEmpty(currentPlateNumber)) {
                                                        Log.w(TAG, "user has no had no vehicle until now");
                                                        StateManager.getInstance().setState(TAG + " - " + callerTag, UserState.stateAvailable, false);
                                                    }

                                                    //send a broadcast to say that the view should be reset
                                                    sendAuxViewsBroadCast();

                                                }


                                            } else {
                                                Log.e(TAG, "No Vehicle registration");
                                            }
                                        }
                                    } else {
                                        Log.e(TAG, "No Vehicle details provided");
                                    }
                                    /**==========================================Vehicle section over================================================*/

                                    if (jResult.has("data")) {
                                        jResponseJsonArr = jResult.getJSONArray("data");

                                        //check if the user id is empty; if so fetch it from local system config structure
                                        if (TextUtils.isEmpty(currentUserId) || currentUserId.equals("0")) {
                                            currentUserId = myCommonClass.getCurrentUserId();
                                        }
                                        // Each entry is saved on its own. When several are saved,
                                        // the "tripid" preference ends up holding the last one.
                                        for (int a = 0; a < jResponseJsonArr.length(); a++) {
                                            jData = jResponseJsonArr.getJSONObject(a);
                                            String transId = jData.getString("transId");//This is the riders trip id. Value used to fetch details locally from db
                                            String tripStatus = jData.getString("status");
                                            String employee = jData.getString("employee");
                                            String clientType="";
                                            if(jData.has("clientType")){
                                                clientType = jData.getString("clientType");
                                            }

                                            String driverCancel="";
                                            if(jData.has("driverCancel")){
                                                // driverCancel is stored as the text "true" or
                                                // "false" made from the JSON boolean. Reservations
                                                // read the same key as a string.
                                                driverCancel = ""+jData.getBoolean("driverCancel");
                                            }

                                            String corpName="";
                                            if(jData.has("corporateName")){
                                                corpName= jData.getString("corporateName");
                                            }

                                            String tripMode="";
                                            if(jData.has("tripMode")){
                                                tripMode= jData.getString("tripMode");
                                            }

                                            String clientRating="";
                                            if(jData.has("clientRating")){
                                                clientRating= jData.getString("clientRating");
                                            }



                                            JSONObject jsonPassenger = null;
                                            String passengerDetails="";
                                            if(jData.has("passenger")){
                                                jsonPassenger = jData.getJSONObject("passenger");
                                            }

                                            if(jsonPassenger!= null){
                                                passengerDetails = jsonPassenger.toString();
                                                Log.w(TAG,"Passenger details provided for instant trip: "+transId+". save them as: "+passengerDetails);

                                                // An empty employee name falls back to
                                                // passenger.name, unless that name is empty or the
                                                // literal text "null".
                                                if(TextUtils.isEmpty(employee) && jsonPassenger.has("name") && !TextUtils.isEmpty(jsonPassenger.getString("name")) && !jsonPassenger.getString("name").equals("null")){
                                                    employee = jsonPassenger.getString("name");
                                                }
                                            }else{
                                                Log.w(TAG,"No passenger details provided for instant trip: "+transId);
                                            }


                                            // A positional constructor. "instantTrip" fills the
                                            // slot where reservations pass "reservedTrip", and
                                            // fetchTrips("reservedTrip", "") uses that value to
                                            // select reservations during the merged poll.
                                            DataObjects.DataObject_Trip ride = new DataObjects.DataObject_Trip(transId, tripStatus, "", "", "", "", jData.getString("dateTime"), "", "", jData.getString("destination"), jData.getString("destinationLat"), jData.getString("destinationLng"), jData.getString("pickup"), jData.getString("pickupLat"), jData.getString("pickupLng"), employee, jData.getString("phone"), clientRating, clientType, tripMode, corpName, "", "", "", "", currentUserId, "", "instantTrip", "0", "0", passengerDetails,driverCancel);
                                            myCommonClass.getDB().open();
                                            // saveTrip returns -1 when the row is not saved. Only
                                            // saved trips update the stored trip id, the state and
                                            // the notification.
                                            long lastId = myCommonClass.getDB().saveTrip(TAG, ride);
                                            if (lastId != -1) {
                                                //save inserted trip id in local system preference for quick update when the trip is accepted, declined or cancelled
                                                this.mainEditor.putString("tripid", transId).apply();

                                                Log.w(TAG,"New trip received, IT HAS STATUS: "+tripStatus);
                                                String instructionFromDispatch = "New trip request";

                                                // Only these six statuses are acted on; any other is
                                                // logged and left in the database without a state
                                                // change.
                                                if (tripStatus.contentEquals(TRIP_STATUS.ASSIGNED.getStatus()) || tripStatus.contentEquals(TRIP_STATUS.ENROUTE.getStatus()) || tripStatus.contentEquals(TRIP_STATUS.ACCEPTED.getStatus()) || tripStatus.contentEquals(TRIP_STATUS.COMMENCED.getStatus()) || tripStatus.contentEquals(TRIP_STATUS.ONGOING.getStatus()) || tripStatus.contentEquals(TRIP_STATUS.WAITING.getStatus())) {
                                                    Log.v(TAG, "Current user state is: " + StateManager.getInstance().getState());
                                                    // ASSIGNED moves the driver to stateEnroute;
                                                    // ACCEPTED or ENROUTE move to stateAccepted;
                                                    // WAITING, COMMENCED or ONGOING move to
                                                    // stateEngaged. Each change is skipped when the
                                                    // state already matches.
                                                    if (tripStatus.contentEquals(TRIP_STATUS.ASSIGNED.getStatus())) {
                                                        if (StateManager.getInstance().getState() != UserState.stateEnroute) {
                                                            StateManager.getInstance().setState(TAG + " - " + callerTag, UserState.stateEnroute, false);
                                                        }

                                                    } else if (tripStatus.contentEquals(TRIP_STATUS.ACCEPTED.getStatus()) || tripStatus.contentEquals(TRIP_STATUS.ENROUTE.getStatus())) {
                                                        instructionFromDispatch = "Accepted trip";

                                                        //set driver state to accepted if appropriate
                                                        if (StateManager.getInstance().getState() != UserState.stateAccepted) {
                                                            StateManager.getInstance().setState(TAG + " - " + callerTag, UserState.stateAccepted, false);
                                                        }

                                                    } else if (tripStatus.equals(TRIP_STATUS.WAITING.getStatus()) || tripStatus.equals(TRIP_STATUS.COMMENCED.getStatus()) || tripStatus.equals(TRIP_STATUS.ONGOING.getStatus())) {
                                                        instructionFromDispatch = "Continuing trip";
                                                        if (StateManager.getInstance().getState() != UserState.stateEngaged) {
                                                            Log.e(TAG, "This is an ongoing trip; the current state locally will now be set to engaged");
                                                            StateManager.getInstance().setState(TAG + " - " + "TripsManagement", UserState.stateEngaged, false);


                                                            Log.w(TAG,"Ask dashboard to set up the auxiliary views");
                                                            sendAuxViewsBroadCast();
                                                        }
                                                    }

                                                    //trigger a system notification to be shown
                                                    Log.w(TAG,"Send System notification for: "+ instructionFromDispatch);
                                                    // Guest-mode trips get neither vibration nor
                                                    // notification. Every other mode vibrates for 800 ms
                                                    // and starts NotificationService.
                                                    if(!tripMode.equals("guest")) {
                                                        Vibrator v = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
                                                        v.vibrate(800);

                                                        // The extras give NotificationService the notice
                                                        // type "assign", the text chosen above, "nonsticky",
                                                        // and selfClear false.
                                                        Intent intentNotice = new Intent(appContext, NotificationService.class);
                                                        intentNotice.putExtra("type", "assign");
                                                        intentNotice.putExtra("noticeContent",instructionFromDispatch);
                                                        intentNotice.putExtra("stickyType","nonsticky");
                                                        intentNotice.putExtra("selfClear",false);
                                                        appContext.startService(intentNotice);
                                                    }

                                                    // Outside stateEngaged the aux views are refreshed
                                                    // for each trip acted on. For engaged trips, only
                                                    // the state change above sends one.
                                                    if(StateManager.getInstance().getState() != UserState.stateEngaged) {
                                                        Log.w(TAG,"Ask dashboard to set up the auxiliary views");
                                                        sendAuxViewsBroadCast();
                                                    }

                                                } else {
                                                    Log.e(TAG, "The new trip has a status that does not allow it to be processed at the moment: " + tripStatus);
                                                }
                                            }
                                            // The database opened for this entry is closed at the
                                            // end of each iteration.
                                            myCommonClass.getDB().close();
                                        }
                                    } else {
                                        Log.v(TAG, "Data not found");
                                    }
                                } else {
                                    // With a non-"00" status the vehicle section still runs.
                                    // message.body is read first, though, so a reply without a
                                    // message object skips it and ends in the JSONException catch.
                                    String returned_message = jResult.getJSONObject("message").getString("body");

                                    /**=======================Extract and save vehicle registration from the json object=============================*/
                                    if (jResult.has("vehicle")) {
                                        if (currentUserObj == null) {
                                            currentUserObj = myCommonClass.fetchCurrentUser(TAG);
                                        }

                                        if (currentUserObj != null) {
                                            String currentPlateNumber = currentUserObj.getValue("plateNumber");
                                            jVehicle = jResult.getJSONObject("vehicle");
                                            if (jVehicle.has("registration")) {
                                                String plateNumber = jVehicle.getString("registration");
                                                Log.w(TAG, "Received vehicle registration is: " + plateNumber + " versus current: " + currentPlateNumber);
                                                currentUserObj = currentUserObj.saveValue(myCommonClass, "plateNumber", plateNumber);

                                                if (!currentPlateNumber.equals(plateNumber)) {

                                                    if (TextUtils.isEmpty(currentPlateNumber)) {
                                                        Log.w(TAG, "user has no had no vehicle until now");
                                                        StateManager.getInstance().setState(TAG + " - " + callerTag, UserState.stateAvailable, false);
                                                    }

                                                    //send a broadcast to say that the view should be reset
                                                    sendAuxViewsBroadCast();
                                                }
                                            } else {
                                                Log.e(TAG, "No Vehicle registration");
                                            }
                                        }
                                    } else {
                                        Log.e(TAG, "No Vehicle details provided");
                                    }
                                    /**==========================================Vehicle section over================================================*/

                                    Log.e(TAG, "Different status on trips assigned: " + status + " an message: " + returned_message);
                                }
                            } else {
                                //invalid success value
                                Log.e(TAG, "Generic error. Analyze");
                            }
                        } else {
                            //invalid Result
                            Log.e(TAG, "Generic error. Analyze");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();


                    }
                } else {
                    Log.e(TAG, "onResponse: error fetching trips assigned");
                }
                break;


            // Reservations from the poll. Each entry is built into a "reservedTrip" record; new
            // ones are inserted and counted, existing ones are saved again, and at most one
            // notification is raised for the whole batch.
            case "fetchAssignedReserved":
                //For each reservation found, add it separately to database.
                if (!TextUtils.isEmpty(rawJSON)) {

                    JSONArray jDataToProcess;
                    JSONObject jData;
                    try {

                        jResult = new JSONObject(rawJSON);
                        //Check if the result constant is present
                        if (jResult.has("result")) {
                            //Check is the result is successful
                            if (jResult.getString("result").contentEquals("OK")) {
                                String status = jResult.getString("status");
                                if (status.contentEquals("00")) {

                                    //Extract 'reservations' array from the server response
                                    if (jResult.has("reservations")) {

                                        jDataToProcess = jResult.getJSONArray("reservations");

                                        //check if the user id is empty; if so fetch it from local system config structure
                                        if (TextUtils.isEmpty(currentUserId) || currentUserId.equals("0")) {
                                            currentUserId = myCommonClass.getCurrentUserId();
                                        }

                                        if (jDataToProcess.length() > 0) {

                                            int totalNew=0;
                                            boolean triggerSingleNotification = false;
                                            boolean suppressIdOnMorethanOne = false;
                                            String lastTripId = "";

                                            /**
                                             * Loop through all reservations.
                                             * New items are saved and counted for a single system notification
                                             */
                                            for (int a = 0; a < jDataToProcess.length(); a++) {
                                                jData = jDataToProcess.getJSONObject(a);
                                                DataObjects.DataObject_Trip ride;
                                                // reservationId serves as the local trip id for both
                                                // the lookup and the saved record. The last one read
                                                // is kept for the notification.
                                                lastTripId = jData.getString("reservationId");
                                                //Check if the reservation has been saved

                                                DataObjects.DataObject_Trip existingReserve = myCommonClass.fetchTrip(TAG,lastTripId);
                                                Log.e(TAG,"Reservation trip check using id: "+lastTripId +" gives: "+existingReserve);
                                                //status may be missing in the server response
                                                String tripStatus;
                                                // When status is absent, a reservation already
                                                // stored as OLD stays OLD. Anything else, new or
                                                // existing, becomes ASSIGNED.
                                                if(jData.has("status") ){
                                                    tripStatus = jData.getString("status");
                                                }else{
                                                    Log.e(TAG,"Manually suppressing status errors from server");
                                                    if(existingReserve != null) {
                                                        if (existingReserve.getValue("status").equals(TRIP_STATUS.OLD.getStatus())) {
                                                            Log.e(TAG,"This trip was processed before");
                                                            tripStatus = TRIP_STATUS.OLD.getStatus();
                                                        }else{
                                                            tripStatus = TRIP_STATUS.ASSIGNED.getStatus();
                                                        }
                                                    }else{
                                                        tripStatus = TRIP_STATUS.ASSIGNED.getStatus();
                                                    }

                                                }


                                                String clientName = jData.getString("clientName");

                                                String clientType = "";
                                                if(jData.has("clientType")){
                                                    clientType = jData.getString("clientType");
                                                }


                                                String driverCancel="";
                                                if(jData.has("driverCancel")){
                                                    // Read as a string here, whereas assigned trips
                                                    // convert a boolean.
                                                    driverCancel = jData.getString("driverCancel");
                                                }


                                                String corpName="";
                                                if(jData.has("corporateName")){
                                                   corpName = jData.getString("corporateName");
                                                }

                                                String tripMode="";
                                                if(jData.has("tripMode")){
                                                    tripMode = jData.getString("tripMode");
                                                }

                                                JSONObject jsonPassenger = null;
                                                String passengerDetails="";
                                                if(jData.has("passenger")){
                                                    jsonPassenger = jData.getJSONObject("passenger");
                                                }

                                                if(jsonPassenger!= null){
                                                    passengerDetails = jsonPassenger.toString();
                                                    Log.w(TAG,"Passenger details provided for reservation: "+lastTripId+". save them as: "+passengerDetails);
                                                }else{
                                                    Log.w(TAG,"No passenger details provided for reservation: "+lastTripId);
                                                }


                                                //Construct new dataType
                                                ride = new DataObjects.DataObject_Trip(lastTripId, tripStatus, "", "", "", "", jData.getString("dateTime"), "", jData.getString("description"), jData.getString("destination"), jData.getString("destinationLat"), jData.getString("destinationLng"), jData.getString("pickup"), jData.getString("pickupLat"), jData.getString("pickupLng"), clientName, jData.getString("clientPhone"), "", clientType, tripMode, corpName, "", "", "", "", currentUserId, jData.getString("clientId"), "reservedTrip", jData.getString("assignedTime"), "0", passengerDetails,driverCancel);

                                                myCommonClass.getDB().open();
                                                // Only reservations with no local record count as
                                                // new. A known one is saved again to refresh its
                                                // details and never triggers a notification.
                                                if (existingReserve == null) {
                                                    Log.w(TAG,"New trip reservation, to save in local db");
                                                    long lastId = myCommonClass.getDB().saveTrip(TAG, ride);
                                                    if (lastId != -1) {
                                                        Log.w(TAG,"New reserved trip received of id: " + lastTripId + ", IT HAS STATUS: " + tripStatus+" and was saved with driver id: "+currentUserId);

                                                        // An inserted reservation marked OLD is still
                                                        // counted in totalNew, but it does not trigger the
                                                        // notification by itself.
                                                        if(!tripStatus.equals(TRIP_STATUS.OLD.getStatus())){
                                                            triggerSingleNotification = true;
                                                        }
                                                        totalNew++;

                                                        // From the second new reservation on, the
                                                        // notification carries no trip id.
                                                        if( totalNew > 1){
                                                            suppressIdOnMorethanOne=true;
                                                        }

                                                    } else {

                                                        Log.e(TAG,"Error saving trip received");
                                                    }

                                                }else{
                                                    Log.e(TAG,"This reserved trip is already saved; update details only. No notification");
                                                    myCommonClass.getDB().saveTrip(TAG,ride);
                                                }

                                                myCommonClass.getDB().close();
                                            }

                                            /**
                                             * SEND A SINGLE NOTIFICATION
                                             */
                                            String instructionFromDispatch = "New trip reservation";
                                            // For example, three new reservations give "3 new trip
                                            // reservations" with no noticeContentId. One gives
                                            // "New trip reservation" with lastTripId, which is the
                                            // last reservation read in the loop.
                                            if(totalNew>1){
                                                instructionFromDispatch = totalNew+" new trip reservations";
                                            }

                                            // Nothing is shown unless at least one inserted
                                            // reservation had a status other than OLD.
                                            if(triggerSingleNotification) {
                                                Intent intentReserve = new Intent(appContext, NotificationService.class);
                                                intentReserve.putExtra("type", "reserved");
                                                intentReserve.putExtra("noticeContent",instructionFromDispatch);
                                                intentReserve.putExtra("stickyType","nonsticky");
                                                intentReserve.putExtra("selfClear",false);
                                                if(!suppressIdOnMorethanOne) {
                                                    intentReserve.putExtra("noticeContentId",lastTripId);
                                                }
                                                appContext.startService(intentReserve);
                                            }
                                        }
                                    } else {
                                        Log.e(TAG, "Data not found");
                                    }
                                } else {
                                    // A non-"00" reservation reply is only logged; no local data
                                    // changes.
                                    Log.e(TAG, "Error fetching trips reserved. Bad success string: " + jResult.getJSONObject("message").getString("body"));

                                }
                            } else {
                                Log.e(TAG, "Error fetching trips reserved. No success constant OK: ");
                            }
                        } else {
                            Log.e(TAG, "Error fetching trips reserved. No result: ");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "onResponse: error fetching trips reserved");
                }
                break;

            // Current-trip detail. CANCELLED, ARRIVED, REASSIGNED, DECLINED, DRIVER_UNAVAILABLE
            // and TRANSFERRING conclude the trip locally and clear the stored trip id. ACCEPTED,
            // ENROUTE, COMMENCED or ONGOING bring the local state in line with the server.
            case "fetchTripDetail":
                //update the current trip locally and track the current state if appropriate
                if (!TextUtils.isEmpty(rawJSON)) {
                    try {
                        jResult = new JSONObject(rawJSON);
                        //check if the result string is present
                        if (jResult.has("result")) {
                            if (jResult.getString("result").contentEquals("OK")) {
                                String status = jResult.getString("status");
                                Log.v(TAG, "Success is ok");
                                if (status.contentEquals("00")) {
                                    Log.v(TAG, "status is ok");
                                    if (jResult.has("data")) {

                                        // isNull catches a JSON null under "data", which
                                        // getJSONObject would reject with an exception.
                                        if (!jResult.isNull("data")) {
                                            JSONObject jData = jResult.getJSONObject("data");

                                            Log.v(TAG, "fetch trip object and modify details");
                                            DataObjects.DataObject_Trip trip = myCommonClass.fetchTrip(TAG, myCommonClass.getCurrentTripId());
                                            if (jData != null && trip != null) {
                                                String status_j = "";
                                                if (jData.has("status")) {
                                                    status_j = jData.getString("status");
                                                }

                                                Log.w(TAG, "Trip status from server: " + status_j);

                                                if (status_j.contentEquals(TRIP_STATUS.CANCELLED.getStatus()) || status_j.contentEquals(TRIP_STATUS.ARRIVED.getStatus()) || status_j.contentEquals(TRIP_STATUS.REASSIGNED.getStatus()) || status_j.contentEquals(TRIP_STATUS.DECLINED.getStatus()) || status_j.contentEquals(TRIP_STATUS.DRIVER_UNAVAILABLE.getStatus()) || status_j.contentEquals(TRIP_STATUS.TRANSFERRING.getStatus())) {

                                                    // A trip already OLD gets no dialogue or receipt
                                                    // again, but the stored trip id is still cleared
                                                    // after this block.
                                                    Log.v(TAG, "check current trip status: " + trip.getValue("status"));

                                                    //if trip has been previously concluded, do not display dialogue again
                                                    if (!trip.getValue("status").equals(TRIP_STATUS.OLD.getStatus())) {

                                                        // Only CANCELLED marks the trip OLD here. ARRIVED is
                                                        // concluded through the receipt, and the other
                                                        // statuses through the reassignment dialogue.
                                                        if (status_j.contentEquals(TRIP_STATUS.CANCELLED.getStatus())) {
                                                            //Set trip status locally
                                                            trip.saveValue(appContext, "status", TRIP_STATUS.OLD.getStatus());
                                                        }

                                                        // Cancel handling matches the decline case. The
                                                        // dashboard's cancelDialogueShown flag chooses
                                                        // between logging, stateAvailable and the cancel
                                                        // dialogue broadcast, or stateAvailable alone.
                                                        if (status_j.contentEquals(TRIP_STATUS.CANCELLED.getStatus())) {
                                                            Log.d(TAG, "Check if to show dialogue. is it shown? " + Activity_Dashboard.cancelDialogueShown);
                                                            if (!Activity_Dashboard.cancelDialogueShown) {
                                                                Log.v(TAG, "Show cancel dialogue for trip id: " + myCommonClass.getCurrentTripId());
                                                                try {
                                                                    Log.e("TRIPCANCEL", "Cancel trip due to status received: " + status_j);
                                                                    myCommonClass.getDB().open();
                                                                    myCommonClass.getDB().saveALog("TRIPCANCEL", "Cancel trip due to status received: " + status_j, String.valueOf(System.currentTimeMillis()));
                                                                    myCommonClass.getDB().close();
                                                                } catch (Exception ex) {
                                                                    ex.printStackTrace();
                                                                }
                                                                if (StateManager.getInstance().getState() != UserState.stateAvailable) {
                                                                    StateManager.getInstance().setState(TAG + " - " + "TripsManagement", UserState.stateAvailable, false);
                                                                }
                                                                sendCancelViewBroadCast();
                                                            } else {
                                                                Log.e(TAG, "Cancellation dialogue has already been shown");
                                                                if (StateManager.getInstance().getState() != UserState.stateAvailable) {
                                                                    StateManager.getInstance().setState(TAG + " - " + "TripsManagement", UserState.stateAvailable, true);
                                                                }
                                                            }

                                                        } else if (!status_j.contentEquals(TRIP_STATUS.REASSIGNED.getStatus()) && !status_j.contentEquals(TRIP_STATUS.TRANSFERRING.getStatus()) && !status_j.contentEquals(TRIP_STATUS.DECLINED.getStatus()) && !status_j.contentEquals(TRIP_STATUS.DRIVER_UNAVAILABLE.getStatus())) {
                                                            Log.w(TAG, "Trip with status Arrived as per the server");
                                                            if (jData.has("details")) {
                                                                JSONObject details = jData.getJSONObject("details");

                                                                Log.v(TAG, "Full trip details: " + details);

                                                                if (details.has("pickup")) {
                                                                    Log.v(TAG, "save updated trip pickup value");
                                                                    trip.saveValue(appContext, "pickup", details.getString("pickup"));
                                                                }

                                                                if (details.has("destination")) {
                                                                    Log.v(TAG, "save updated trip dropoff value");
                                                                    trip.saveValue(appContext, "destination", details.getString("destination"));
                                                                }

                                                                if (details.has("description")) {
                                                                    Log.v(TAG, "save description");
                                                                    trip.saveValue(appContext, "description", details.getString("description"));
                                                                }

                                                                if (details.has("distanceCovered")) {
                                                                    Log.v(TAG, "save updated mileage value");
                                                                    trip.saveValue(appContext, "distance", details.getString("distanceCovered"));
                                                                }

                                                                if (details.has("cost")) {
                                                                    Log.v(TAG, "save updated cost time value");
                                                                    trip.saveValue(appContext, "totalcost", details.getString("cost"));
                                                                }

                                                                if (details.has("tripTime")) {
                                                                    Log.v(TAG, "save updated total time value");
                                                                    trip.saveValue(appContext, "totalTime", details.getString("tripTime"));
                                                                }

                                                                if (details.has("waitingTime")) {
                                                                    Log.v(TAG, "save updated waiting time value");
                                                                    trip.saveValue(appContext, "waitingTime", details.getString("waitingTime"));
                                                                }

                                                                if (details.has("tripMode")) {
                                                                    trip.saveValue(appContext, "tripMode", details.getString("tripMode"));
                                                                } else if (details.has("tripType")) {
                                                                    trip.saveValue(appContext, "tripMode", details.getString("tripType"));
                                                                }
                                                            }

                                                            // Unlike the endTrip case, tRTimeActive and
                                                            // tRTimeWait are not reset here, and no dialogue
                                                            // hide is sent before the receipt opens.
                                                            if (!receiptLoaded) {
                                                                //clear start and end button press time data
                                                                this.mainEditor.putLong("bb1", 0).apply();
                                                                this.mainEditor.putLong("bb2", 0).apply();
                                                                this.mainEditor.putBoolean("bb4", false).apply();
                                                                this.mainEditor.putLong("ss1", 0).apply();
                                                                this.mainEditor.putLong("ss2", 0).apply();
                                                                this.mainEditor.putBoolean("ss4", false).apply();
                                                                this.mainEditor.putBoolean("deviceRestarted", false).apply();
                                                                Intent intent = new Intent(appContext, Activity_Receipt.class);
                                                                intent.putExtra("tripIdToUse", trip.getValue("_id"));
                                                                ((AppCompatActivity) appContext).startActivityForResult(intent, Activity_Places.REQUEST_SHOW_RECEIPT);
                                                                receiptLoaded = true;
                                                            } else {
                                                                Log.e(TAG, "Receipt is already loaded");
                                                            }
                                                        } else {
                                                            Log.d(TAG, "Check if to show dialogue. is it shown? " + Activity_Dashboard.reAssignedDialogueShown);
                                                            // REASSIGNED, DECLINED, DRIVER_UNAVAILABLE and
                                                            // TRANSFERRING all use the reassignment dialogue,
                                                            // guarded by the dashboard's reAssignedDialogueShown
                                                            // flag in the same way as cancellation.
                                                            if (!Activity_Dashboard.reAssignedDialogueShown) {
                                                                Log.v(TAG, "Show reassigned dialogue for trip id: " + myCommonClass.getCurrentTripId());
                                                                try {
                                                                    Log.e("TRIPCANCEL", "Re-assigned trip due to status received: " + status_j);
                                                                    myCommonClass.getDB().open();
                                                                    myCommonClass.getDB().saveALog("TRIP-REASSIGN", "Re-assign trip due to status received: " + status_j, String.valueOf(System.currentTimeMillis()));
                                                                    myCommonClass.getDB().close();
                                                                } catch (Exception ex) {
                                                                    ex.printStackTrace();
                                                                }
                                                                if (StateManager.getInstance().getState() != UserState.stateAvailable) {
                                                                    StateManager.getInstance().setState(TAG + " - " + "TripsManagement", UserState.stateAvailable, false);
                                                                }
                                                                sendReassignedViewBroadCast();
                                                            } else {
                                                                Log.e(TAG, "Reassignment dialogue has already been shown");
                                                                if (StateManager.getInstance().getState() != UserState.stateAvailable) {
                                                                    StateManager.getInstance().setState(TAG + " - " + "TripsManagement", UserState.stateAvailable, true);
                                                                }
                                                            }
                                                        }
                                                    }

                                                    //Clear current trip ID locally
                                                    this.mainEditor.putString("tripid", "").apply();

                                                } else if (status_j.equals(TRIP_STATUS.ACCEPTED.getStatus()) || status_j.equals(TRIP_STATUS.ENROUTE.getStatus())) {
                                                    // Accepted or enroute on the server brings the local
                                                    // state to stateAccepted with an aux-views refresh,
                                                    // only when the state differs.
                                                    if (StateManager.getInstance().getState() != UserState.stateAccepted) {
                                                        Log.e(TAG, "This is an accepted trip; the current state locally will now be set to accepted");
                                                        StateManager.getInstance().setState(TAG + " - " + "TripsManagement", UserState.stateAccepted, false);
                                                        sendAuxViewsBroadCast();
                                                    }
                                                } else if ((status_j.equals(TRIP_STATUS.COMMENCED.getStatus()) || status_j.equals(TRIP_STATUS.ONGOING.getStatus())) && StateManager.getInstance().getState() != UserState.stateEngaged) {
                                                    Log.e(TAG, "This is an ongoing trip; the current state locally will now be set to engaged");
                                                    StateManager.getInstance().setState(TAG + " - " + "TripsManagement", UserState.stateEngaged, false);
                                                    sendAuxViewsBroadCast();
                                                }
                                            }

                                        } else {
                                            Log.v(TAG, "Data item is null");
                                        }
                                    } else {
                                        Log.v(TAG, "Data item not returned");
                                    }
                                } else {
                                    Log.e(TAG, "Error fetching trip details. Message: " + jResult.getJSONObject("message").getString("body"));
                                }
                            } else {
                                Log.v(TAG, "Request not Successful " + jResult.getJSONObject("message").getString("body"));
                            }
                        } else {
                            Log.v(TAG, "invalid Result");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "onResponse: error fetching specific trip info");
                }
                break;



            // Manual-booking reply. Each returned trip is saved with the walk-in name and phone
            // kept from checkManualTripStart; only a status that allows it moves the driver on.
            case "checkIfManualCanRun":
                //process server response after driver tries for manual booking
                if (!TextUtils.isEmpty(rawJSON)) {
                    JSONArray jDataToProcess;
                    JSONObject jData;
                    try {
                        jResult = new JSONObject(rawJSON);
                        if (jResult.has("result")) {
                            Log.d(TAG, "valid Result");
                            success = jResult.getString("result");
                            if (success.contentEquals("OK")) {
                                Log.v(TAG, "Start request successful");
                                String status = jResult.getString("status");
                                if (status.contentEquals("00")) {
                                    if (jResult.has("data")) {
                                        jDataToProcess = jResult.getJSONArray("data");

                                        //check if the user id is empty; if so fetch it from local system config structure
                                        if (TextUtils.isEmpty(currentUserId) || currentUserId.equals("0")) {
                                            currentUserId = myCommonClass.getCurrentUserId();
                                        }
                                        for (int a = 0; a < jDataToProcess.length(); a++) {
                                            jData = jDataToProcess.getJSONObject(a);
                                            String transId = jData.getString("transId");
                                            String tripStatus = jData.getString("status");
                                            // Fixed values fill client rating "1", client type
                                            // "Walk-In", trip mode "Personal" and corporate name
                                            // "Corporate Name". The driver is currentUserId, the
                                            // type is "instantTrip", and the passenger and
                                            // driverCancel slots are empty.
                                            DataObjects.DataObject_Trip ride = new DataObjects.DataObject_Trip(transId, tripStatus, "", "", "", "", jData.getString("dateTime"), "", "", jData.getString("destination"), jData.getString("destinationLat"), jData.getString("destinationLng"), jData.getString("pickup"), jData.getString("pickupLat"), jData.getString("pickupLng"), manualBooking_ClientName, manualBooking_ClientPhone, "1", "Walk-In", "Personal", "Corporate Name", "", "", "", "", currentUserId, "", "instantTrip", "0", "0", "", "");
                                            Log.v(TAG,"Manual trip. Set data as "+new Gson().toJson(ride));

                                            myCommonClass.getDB().open();
                                            // The database is closed in both branches right after
                                            // the save.
                                            if (myCommonClass.getDB().saveTrip(TAG, ride) != -1) {
                                                myCommonClass.getDB().close();
                                                this.mainEditor.putString("tripid", transId).apply();

                                                Log.w(TAG,"New trip received, IT HAS STATUS: "+tripStatus);
                                                // A manual trip with ASSIGNED, ENROUTE or ACCEPTED
                                                // status goes straight to stateAccepted; no separate
                                                // accept request is sent.
                                                if (tripStatus.contentEquals(TRIP_STATUS.ASSIGNED.getStatus()) || tripStatus.contentEquals(TRIP_STATUS.ENROUTE.getStatus()) || tripStatus.contentEquals(TRIP_STATUS.ACCEPTED.getStatus())) {
                                                    Log.v(TAG, "Current user state is: " + StateManager.getInstance().getState());
                                                    StateManager.getInstance().setState(TAG + " - " + callerTag, UserState.stateAccepted, false);
                                                    Vibrator v = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
                                                    v.vibrate(800);
                                                    sendDialogueBroadCast(false);
                                                    // The trip's origin is recorded as not from
                                                    // reservations and as manually booked.
                                                    this.mainEditor.putBoolean("tripFromReservations", false).apply();
                                                    this.mainEditor.putBoolean("manuallyBookedTrip", true).apply();
                                                    Log.w(TAG, "Driver state is now Accepted. Next, go to dashboard to continue from there");
                                                    Intent intent = new Intent(appContext, Activity_Dashboard.class);
                                                    // FLAG_ACTIVITY_NEW_TASK allows the start from a
                                                    // non-activity context. FLAG_ACTIVITY_CLEAR_TOP
                                                    // brings an existing dashboard forward and finishes
                                                    // the activities above it in its task.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    appContext.startActivity(intent);
                                                } else {
                                                    Log.e(TAG, "The new trip has a status that does not allow it to be processed at the moment");
                                                }
                                            } else {
                                                Log.e(TAG, "Error saving trip details locally");
                                                myCommonClass.getDB().close();
                                            }
                                        }
                                    } else {
                                        Log.v(TAG, "Data not found");
                                    }
                                } else {
                                    sendDialogueBroadCast(false);
                                    Log.e(TAG, "Status has bad response. See: " + status);
                                    Log.v(TAG, jResult.getJSONObject("message").getString("body"));
                                }
                            } else {
                                Log.e(TAG, "Bad success response. See: " + success);
                                sendDialogueBroadCast(false);
                            }
                        } else {
                            sendDialogueBroadCast(false);
                            Log.e(TAG, "invalid Result");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:


                break;

        }
    }

    /**
     * Applies the reply to setOnline. On "00" the "status" preference becomes true and the toolbar
     * shows online; any other outcome hides the dialogue and asks the driver to try again. Unlike
     * the updateDStatus case, it never changes StateManager or refreshes the aux views.
     */
    private void postOnlineResponse(String callerTag, String rawJSON) {
        Log.d(TAG, "Process Server Response from updating status to online via action: "+callerTag+" . Raw Response Log In Request: \n " + rawJSON);

        JSONObject jResult;

        if (!TextUtils.isEmpty(rawJSON)) {
            try {
                jResult = new JSONObject(rawJSON);
                Log.i("Received : ", jResult.getString("status"));
                if(jResult.getString("status").equals("00")) {
                    //update request is a success
                    mainEditor.putBoolean("status", true).apply();
                    sendDialogueBroadCast(false);

                    //configure the toolbar as online
                    sendToolBarBroadCast(true);

                } else {
                    sendDialogueBroadCast(false);
                    //update request not successful. Communicate this to the user
                    Toast.makeText(appContext, "Try again", Toast.LENGTH_SHORT).show();

                }

            } catch (JSONException e) {
                e.printStackTrace();
                sendDialogueBroadCast(false);

                Log.e(TAG, "onResponse: Exception thrown connecting to Internet.");
                Toast.makeText(appContext, "Try again", Toast.LENGTH_SHORT).show();
            }
        } else {

            //error executing request. Please try again. Communicate this to user
            sendDialogueBroadCast(false);

            Log.e(TAG, "onResponse: Error updating driver status.");
            Toast.makeText(appContext, "Try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the end-trip envelope: a fresh random uuid of TAG_UUID_LENGTH characters, app type
     * "driver", transaction type "status-tripend", the IMEI, the app version name and the cached
     * user's email. currentUserObj must therefore be set before endTrip. A JSON error stops the
     * filling, and the partial object is returned.
     */
    private JSONObject setEndTripData() {


        JSONObject jData = new JSONObject();
        try {
            jData.put(CommunicationConfig.TAG_UUID, Utility_DataLoader.randomString(CommunicationConfig.TAG_UUID_LENGTH));
            jData.put(CommunicationConfig.TAG_APP_TYPE, "driver");
            jData.put(CommunicationConfig.TAG_TRANS_TYPE, "status-tripend");
            jData.put(CommunicationConfig.TAG_IMEI, myCommonClass.getImeinumber());
            jData.put(CommunicationConfig.TAG_APP_VERSION, myCommonClass.getAppVersionName());
            jData.put(CommunicationConfig.TAG_EMAIL, currentUserObj.getValue("email"));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }


        return jData;
    }

    /**
     * Informs the server about pausing or resuming the current trip
     */
    public void sendPauseResume(boolean isTripOngoing) {
        // Reports a pause or resume as [current trip id, isTripOngoing] under "pause-resume",
        // tagged "tripPauseResume". No dialogue is shown when sending, and an offline call only
        // raises the snack bar.
        Log.v(TAG, "Start of sendPauseResume which will happen in background with is trip on going? " + isTripOngoing);

        JSONArray dataJar = new JSONArray();
        dataJar.put(myCommonClass.getCurrentTripId());
        // The flag is put as a JSON boolean, not as a string like the coordinates in the other
        // payloads.
        dataJar.put(isTripOngoing);

        JSONArray jDataToSend = Utility_DataLoader.getInstance().processDataForSocketIteration(dataJar, "pause-resume");

        if (connDetector.isConnectedToInternet()) {

            Map<String, String> map = new HashMap<String, String>();
            map.put(CommunicationConfig.COMM_REQUESTDATA, jDataToSend.toString());
            HTTPUtility.getInstance().openConnection("tripPauseResume", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, map, new Common.ResponseListener<String>() {
                @Override
                public void getResult(String response) {
                    Log.d(TAG, "Response from tripPauseResume is in. Going to process");

                    String status = "";
                    try {
                        Object json = new JSONTokener(response).nextValue();

                        //continue processing data only if data is not of  type string. Meaning that is not a error of sort
                        if (json instanceof JSONObject) {
                            JSONObject jResult = new JSONObject(response);
                            status = jResult.getString("status");

                            if (status != null && status.equals("00")) {
                                processServerResponse("tripPauseResume", response);
                            } else {
                                Log.e(TAG, "Generic error with status: " + status + " and message: " + response);

                                // A failure shows message.body, or the snack bar for "71". An
                                // unreadable message is only printed, with no toast.
                                try {
                                    JSONObject JMessage = jResult.getJSONObject("message");
                                    String refinedMessage = JMessage.getString("body");

                                    if (status.equals("71")) {
                                        showSnackBar();
                                    } else {
                                        Toast.makeText(appContext, refinedMessage, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            Log.e(TAG, "Response is not an object: " + response);
                            sendDialogueBroadCast(false);
                            Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e(TAG, "Error occurred while informing server about Trip pauseResume: " + status + " and message: " + response);
                    }
                }
            });
        } else {
            showInternetSnackBar();
        }
    }

    /**
     * Requests a fare estimate from the "fareUrl" endpoint. pickup and destination are "lat,lng"
     * strings, and the caller's listener receives the raw reply without any parsing here.
     */
    public void processFareEstimate(String pickup, String destination, Common.ResponseListener responseListener) {
        String email;
        try {
            JSONObject jData = new JSONObject();

            String pickup_ID = pickup;
            String destination_ID = destination;

            //cut the values in each of the ids
            String[] pickup_latLng = pickup_ID.split(Pattern.quote(","));
            // Pattern.quote makes the comma a literal separator, so "-1.2921, 36.8219" splits into
            // "-1.2921" and " 36.8219", which are trimmed when put. A string without a comma makes
            // the index read fail; the outer catch prints it, no request is sent and the listener
            // is never called.
            String[] destination_latLng = destination_ID.split(Pattern.quote(","));

            //use email from current loaded user object
            if (currentUserObj == null) {
                currentUserObj = myCommonClass.fetchCurrentUser(TAG);
            }
            // Without a user object the email key is simply left out.
            if (currentUserObj != null) {
                email = currentUserObj.getValue("email");
                jData.put("email", email);
            }


            //get app version value
            String appVersion = "0.0.0";

            try {
                // The installed version name replaces the "0.0.0" default; a NameNotFoundException
                // keeps the default.
                appVersion = String.valueOf(appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            jData.put("imei", myCommonClass.getImeinumber());
            jData.put("uuid", Utility_DataLoader.randomString(CommunicationConfig.TAG_UUID_LENGTH));
            jData.put("appType", "driver");
            jData.put(CommunicationConfig.TAG_APP_VERSION, appVersion);

            jData.put("pickupLat", pickup_latLng[0].trim());
            jData.put("pickupLng", pickup_latLng[1].trim());
            jData.put("destinationLat", destination_latLng[0].trim());
            jData.put("destinationLng", destination_latLng[1].trim());


            Log.w(TAG,"Final data to send is: " + jData+" TO: "+ CommunicationConfig.getUrl("fareUrl"));


            Map<String, String> map = new HashMap<String, String>();
            map.put(CommunicationConfig.COMM_REQUESTDATA, jData.toString());

            HTTPUtility.getInstance().openConnection("fareEstimate", CommunicationConfig.getUrl("fareUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, map, responseListener);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a walk-in trip. The trimmed name and phone go to the static fields for the later
     * reply; name and phone must not be null because they are trimmed outside any try. The places'
     * "placeAddress" values are split into coordinates, and the request is tagged
     * "checkIfManualCanRun", whose "00" reply saves the trip and opens the dashboard in
     * stateAccepted.
     */
    public void checkManualTripStart(String name, String phone, DataObjects.DataObject_Place pickup_Place, DataObjects.DataObject_Place destination_Place) {

        Log.v(TAG,"Start of checkManualTripStart method");

        // The dialogue broadcast is wrapped on its own, so a failure there does not stop the
        // booking.
        try {
            sendDialogueBroadCast(true, appContext.getString(R.string.please_wait));
        }catch (Exception ex){
            ex.printStackTrace();
        }

        String clientName = name.trim();
        manualBooking_ClientName = clientName;

        String clientPhone = phone.trim();
        manualBooking_ClientPhone = clientPhone;
        try {
            //set pickup and destination names
            String pickup_placeName = pickup_Place.getValue("placeName");
            String destination_placeName = destination_Place.getValue("placeName");

            String pickup_ID = pickup_Place.getValue("placeAddress");
            String destination_ID = destination_Place.getValue("placeAddress");


            //cut the value of the pickup_ID and destination ID to make it ready to send
            String[] pickup_latLng = pickup_ID.split(Pattern.quote(","));
            // placeAddress must hold "lat,lng"; for example, "-1.2921,36.8219" gives pickupLat
            // "-1.2921" and pickupLng "36.8219".
            String[] destination_latLng = destination_ID.split(Pattern.quote(","));

            String pickup_lat = pickup_latLng[0];
            String pickup_lng = pickup_latLng[1];


            String destination_lat = destination_latLng[0];
            String destination_lng = destination_latLng[1];

            //BUILD DATA TO SEND
            JSONObject jUser;

            // populateCommonData with TAG_MANUAL_BOOKING supplies the envelope; place names,
            // coordinates and the walk-in client fields are added to it.
            jUser = Utility_DataLoader.getInstance().populateCommonData(CommunicationConfig.TAG_MANUAL_BOOKING);



            //set appropriate variable values
            jUser.put("pickup", pickup_placeName);
            jUser.put("destination", destination_placeName);


            jUser.put("pickupLat", pickup_lat);
            jUser.put("pickupLng", pickup_lng);

            jUser.put("destinationLat", destination_lat);
            jUser.put("destinationLng", destination_lng);


            //name and phone to use
            jUser.put("clientName", clientName);
            jUser.put("clientPhone", clientPhone);
            jUser.put("clientType", "Walk-In");


            //2.Make http connection and wait for response. Make corresponding actions according to result
            Log.d(TAG,"Next, Go to: checkIfManualCanRun");

            // Offline handling here is a toast with the no_internet text, rather than the snack
            // bar broadcast the other methods use.
            if (connDetector.isConnectedToInternet()) {

                Map<String, String> map = new HashMap<String, String>();
                map.put(CommunicationConfig.COMM_REQUESTDATA, jUser.toString());
                HTTPUtility.getInstance().openConnection("checkIfManualCanRun", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, map, new Common.ResponseListener<String>() {
                    @Override
                    public void getResult(String response) {


                        String status ="";
                        try {
                            Object json = new JSONTokener(response).nextValue();

                            //continue processing data only if data is not of  type string. Meaning that is not a error of sort
                            if (json instanceof JSONObject) {
                                //it's an object
                                JSONObject jResult = new JSONObject(response);
                                status = jResult.getString("status");

                                // Only "00" is forwarded. Other statuses hide the dialogue and
                                // show message.body, or the snack bar for "71".
                                if (status != null && status.equals("00")) {
                                    processServerResponse("checkIfManualCanRun", response);
                                } else {
                                    sendDialogueBroadCast(false);
                                    //toast error occurred
                                    Log.e(TAG, "Generic error with status: " + status + " and message: " + response);

                                    try {
                                        JSONObject JMessage = jResult.getJSONObject("message");
                                        String refinedMessage = JMessage.getString("body");

                                        if (status.equals("71")) {
                                            showSnackBar();
                                        } else {
                                            Toast.makeText(appContext, refinedMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception ex) {
                                        //Yet unable to process server response; tell user a generic error occurred
                                        Toast.makeText(appContext, "Error occurred with status" + status, Toast.LENGTH_SHORT).show();
                                    }


                                }
                            } else {
                                Log.e(TAG, "Response is not an object: " + response);
                                sendDialogueBroadCast(false);


                                Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            sendDialogueBroadCast(false);
                            Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "Error occurred with status: " + status + " and message: " + response);
                        }
                    }

                });
            } else {
                sendDialogueBroadCast(false);
                Toast.makeText(appContext, appContext.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Polls the server with a single merged request for assigned trips, reservations and the current trip detail
     * @param checkTrips check for assigned trips and reservations
     * @param checkSpecificTrip check the details of the current trip
     */
    public void conductMergedPoll(boolean checkTrips, boolean checkSpecificTrip){


        // With checkTrips set, the poll runs only in stateAvailable or stateCarUnassigned, and
        // only if that state's description allows update checks. In any other state nothing is
        // sent, even when checkSpecificTrip is also true. checkSpecificTrip alone polls the
        // current trip whatever the state.
        Log.v(TAG,"Start of conduct merged poll. CheckTrips: "+checkTrips+" , ChecksSpecific: "+checkSpecificTrip);

        if(checkTrips) {

            UserState stateObject = StateManager.getInstance().getState();

            if (stateObject == UserState.stateAvailable || stateObject == UserState.stateCarUnassigned) {
                Log.v(TAG, "Next, to check if the current state: " + stateObject + " allows for trip update checks");

                try {
                    // An exception while reading the description is printed, and the poll
                    // continues as if checks were allowed.
                    JSONObject stateDescription = StateManager.getInstance().getStateDescription(stateObject);

                    if (!stateDescription.getBoolean("checkUpdates")) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // checkRequestInLine stops a second "conductMergedPoll" request from being queued
                // while one is pending.
                if (!HTTPUtility.getInstance().checkRequestInLine("conductMergedPoll")) {

                    new AsyncTask<String, Void, Boolean>() {

                        private JSONObject reqData;

                        @Override
                        protected Boolean doInBackground(String... strings) {


                            // populateMergedRequest runs in the background because it prunes
                            // reservations and reads routes from the database. A null result means
                            // no fix, and the poll stops.
                            reqData = populateMergedRequest(false);
                            if (reqData == null) {
                                Log.e(TAG, "reqData is null! STOP!!!");
                                return false;
                            }

                            if (currentUserObj == null) {
                                currentUserObj = myCommonClass.fetchCurrentUser(TAG);
                            }

                            // The driver id is refilled from the user object when it is empty or
                            // "0"; without a usable id the poll is not sent.
                            if (TextUtils.isEmpty(currentUserId) || currentUserId.equals("0")) {
                                currentUserId = currentUserObj.getValue("_id");
                            }

                            boolean readyToProceed = false;

                            try {
                                if (!TextUtils.isEmpty(currentUserId) && !currentUserId.equals("0")) {
                                    readyToProceed = true;
                                } else {
                                    Log.e(TAG, "Check gen trips. No user id. Just leave the app. ID :" + currentUserId);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            return readyToProceed;
                        }


                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // The Common database is held open from before doInBackground until
                            // onPostExecute.
                            myCommonClass.getDB().open();
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            Log.v(TAG, "Post  populate data for mergedPoll. Next, make http connection via volley which does not need to be done in async background. Response " + result);
                            myCommonClass.getDB().close();

                            //proceed to send the populated data if the data was successfully loaded
                            if (result) {
                                //2.Make http connection and wait for response. Make corresponding actions according to result
                                if (connDetector.isConnectedToInternet()) {

                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put(CommunicationConfig.COMM_REQUESTDATA, reqData.toString());
                                    HTTPUtility.getInstance().openConnection("conductMergedPoll", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, map, new Common.ResponseListener<String>() {
                                        @Override
                                        public void getResult(String response) {


                                            String status = "";
                                            try {
                                                Object json = new JSONTokener(response).nextValue();

                                                //continue processing data only if data is not of  type string. Meaning that is not a error of sort
                                                if (json instanceof JSONObject) {
                                                    //it's an object
                                                    JSONObject jResult = new JSONObject(response);
                                                    status = jResult.getString("status");

                                                    if (status != null && status.equals("00")) {

                                                        // Like a confirmed online request, a successful poll
                                                        // refreshes lastLocationUpTime.
                                                        mainEditor.putString("lastLocationUpTime", String.valueOf(System.currentTimeMillis())).apply();
                                                        // Trips are processed on this path, and the trip
                                                        // detail only if checkSpecificTrip was also set.
                                                        processCombinedPayload(response, true, checkSpecificTrip);

                                                    } else if (status != null && status.equals("141")) {
                                                        sendUnSupportedViewBroadCast(jResult.getJSONObject("message").getString("body"));
                                                    } else {
                                                        Log.e(TAG, "Generic error with code: " + status + " and message: " + response);
                                                        JSONObject JMessage;
                                                        String refinedMessage;

                                                        try {
                                                            JMessage = jResult.getJSONObject("message");
                                                            refinedMessage = JMessage.getString("body");
                                                            // A message body of exactly "Driver not on shift"
                                                            // raises the snack bar and the shift-change
                                                            // broadcast. Statuses "73" and "72" move the driver
                                                            // to stateUnAvailable and show the message.
                                                            if (refinedMessage.contentEquals("Driver not on shift")) {
                                                                showSnackBar();

                                                                //send a broadcast to the dashboard to set off duty accordingly
                                                                sendShiftChangeBroadCast();
                                                            } else if(status.equals("73") || status.equals("72")){
                                                                //update driver state view
                                                                StateManager.getInstance().setState(Utility_Trips_Management.TAG + " at " + "options selected", UserState.stateUnAvailable, true);

                                                                Toast.makeText(appContext, refinedMessage, Toast.LENGTH_SHORT).show();

                                                            }else{
                                                                Toast.makeText(appContext, refinedMessage, Toast.LENGTH_SHORT).show();
                                                            }
                                                        } catch (Exception ex) {
                                                            Toast.makeText(appContext, "Error occurred with status" + status, Toast.LENGTH_SHORT).show();


                                                        }
                                                    }
                                                } else {
                                                    Log.e(TAG, "Response is not an object: " + response);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                Log.e(TAG, "Error occurred with status: " + status + " and message: " + response);

                                            }
                                        }
                                    });


                                } else {
                                    showInternetSnackBar();
                                    Log.w(TAG, appContext.getString(R.string.no_internet));
                                }
                            } else {
                                Log.w(TAG,"Data was not loaded successfully");
                            }

                        }
                    }.execute();


                } else {
                    Log.e(TAG, "A similar request type is already underway");
                }

            }

        }else if(checkSpecificTrip){

            // The specific-trip path uses the same request tag, so it is also skipped while a
            // general poll is pending.
            if (!HTTPUtility.getInstance().checkRequestInLine("conductMergedPoll")) {

                new AsyncTask<String, Void, Boolean>() {

                    private JSONObject reqData;

                    @Override
                    protected Boolean doInBackground(String... strings) {

                        // true puts the current trip id, not the FCM token, in the trip detail
                        // section.
                        reqData = populateMergedRequest(true);
                        if(reqData == null){
                            Log.e(TAG,"reqData is null! STOP!!!");
                            return false;
                        }

                        if (currentUserObj == null) {
                            currentUserObj = myCommonClass.fetchCurrentUser(TAG);
                        }

                        if (TextUtils.isEmpty(currentUserId) || currentUserId.equals("0")) {
                            currentUserId = currentUserObj.getValue("_id");
                        }

                        boolean readyToProceed=false;

                        try {
                            if (!TextUtils.isEmpty(currentUserId) && !currentUserId.equals("0")){
                                readyToProceed = true;
                            }else{
                                Log.wtf(TAG, "Check specific trips. No user id. Just leave the app. ID: " + currentUserId);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return readyToProceed;
                    }


                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        myCommonClass.getDB().open();
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        Log.v(TAG, "Post  populate data for mergedPoll. Next, make http connection via volley which does not need to be done in async background. Response " + result);
                        myCommonClass.getDB().close();

                        //proceed to send the populated data if the data was successfully loaded
                        if(result) {
                            //2.Make http connection and wait for response. Make corresponding actions according to result
                            if (connDetector.isConnectedToInternet()) {


                                Map<String, String> map = new HashMap<String, String>();
                                map.put(CommunicationConfig.COMM_REQUESTDATA, reqData.toString());
                                HTTPUtility.getInstance().openConnection("conductMergedPoll", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, map, new Common.ResponseListener<String>() {
                                    @Override
                                    public void getResult(String response) {


                                        String status ="";
                                        try {
                                            Object json = new JSONTokener(response).nextValue();

                                            //continue processing data only if data is not of  type string. Meaning that is not a error of sort
                                            if (json instanceof JSONObject) {
                                                //it's an object
                                                JSONObject jResult = new JSONObject(response);
                                                status = jResult.getString("status");

                                                if (status != null && status.equals("00")) {

                                                    mainEditor.putString("lastLocationUpTime", String.valueOf(System.currentTimeMillis())).apply();
                                                    // The trips list is off and the trip detail on;
                                                    // reservations are processed in either case.
                                                    processCombinedPayload(response, false, true);

                                                } else if (status != null && status.equals("141")) {
                                                    sendUnSupportedViewBroadCast(jResult.getJSONObject("message").getString("body"));
                                                } else {
                                                    Log.e(TAG, "Generic error with code: " + status + " and message: " + response);
                                                    JSONObject JMessage;
                                                    String refinedMessage;

                                                    try {
                                                        JMessage = jResult.getJSONObject("message");
                                                        refinedMessage = JMessage.getString("body");
                                                        // "Driver not on shift" is handled as on the general
                                                        // path, but there is no branch for "73" or "72"
                                                        // here.
                                                        if (refinedMessage.contentEquals("Driver not on shift")) {
                                                            showSnackBar();

                                                            //send a broadcast to the dashboard to set off duty accordingly
                                                            sendShiftChangeBroadCast();
                                                        } else {
                                                            Toast.makeText(appContext, refinedMessage, Toast.LENGTH_SHORT).show();
                                                        }
                                                    } catch (Exception ex) {
                                                        Toast.makeText(appContext, "Error occurred with status" + status, Toast.LENGTH_SHORT).show();


                                                    }
                                                }
                                            } else {
                                                Log.e(TAG, "Response is not an object: " + response);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            Log.e(TAG, "Error occurred with status: " + status + " and message: " + response);

                                        }
                                    }
                                });


                            } else {
                                //Switch view to no internet
                                showInternetSnackBar();
                                Log.w(TAG,appContext.getString(R.string.no_internet));
                            }
                        }else{
                            // When the request could not be built the dialogue is hidden; the
                            // general path sends no such broadcast.
                            sendDialogueBroadCast(false);
                        }
                    }
                }.execute();
            } else {
                Log.e(TAG,"A similar request type is already underway");
            }

        }else{
            Log.e(TAG,"Current state does not allow for any checks to be done online");
        }

    }

    /**
     * Splits a "00" merged-poll reply into sections: "tripsAssigned" when processTripsList is set,
     * "reservations" on every call, "tripDetail" when processTripDetail is set and it is a
     * non-empty object, and then "update". Each section has its own try, so a missing or broken
     * one does not stop the rest.
     */
    private void processCombinedPayload(String response, boolean processTripsList, boolean processTripDetail) {
        //process responses from the merged poll call.
        //Jobs are trips for tripsAssigned key; trip status for tripDetail key
        JSONObject jResult;
        Log.v(TAG,"Combined server response is: "+response);

        if (!TextUtils.isEmpty(response)) {
            try {
                jResult = new JSONObject(response);
                String status = jResult.getString("status");

                Log.v(TAG,"Status is: "+status);

                if (status.contentEquals("00")) {

                    if(processTripsList) {
                        //process for general trips
                        try {
                            // getJSONObject throws when "tripsAssigned" is absent; the catch right
                            // below absorbs it and the other sections still run.
                            String dataSection = jResult.getJSONObject("tripsAssigned").toString();
                            if (!TextUtils.isEmpty(dataSection)) {
                                Log.v(TAG, "Next, go parse assigned trips");
                                processServerResponse("fetchAssignedRequests", dataSection);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    //process for reservations
                    try {
                        String dataSection = jResult.getJSONObject("reservations").toString();
                        if (!TextUtils.isEmpty(dataSection)) {
                            Log.v(TAG, "Next, go parse reserved trips");
                            processServerResponse("fetchAssignedReserved", dataSection);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }


                    //process for currentTrip Detail
                    if(processTripDetail) {
                        try {
                            String dataSection=null;
                            if(jResult.has("tripDetail")){

                                // tripDetail may be present but not an object, such as a JSON
                                // null, and is then skipped. An empty object "{}" is skipped too.
                                if(jResult.get("tripDetail") instanceof JSONObject){
                                    dataSection = jResult.getJSONObject("tripDetail").toString();
                                }

                                if (!TextUtils.isEmpty(dataSection) && !dataSection.equals("{}")) {
                                    Log.v(TAG, "Next, go parse trip details: "+dataSection);
                                    processServerResponse("fetchTripDetail", dataSection);
                                }
                            }

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    //process the update section
                    try {
                        if(!TextUtils.isEmpty(jResult.getJSONObject("update").toString())) {

                            try {
                                String tnxTime,tnxSuccess;
                                JSONObject jUpdate = jResult.getJSONObject("update");
                                tnxSuccess = jUpdate.getString("status");

                                if(!TextUtils.isEmpty(tnxSuccess) && tnxSuccess.equals("00")) {

                                    //clear the routes table once its points have been sent
                                    if(Common.getResetRoutesTblInMergedPoll()){
                                        // The flags were set by populateMergedRequest for this
                                        // request. They are true only when route points were sent
                                        // during an ongoing trip.
                                        try {
                                            DatabaseAdapter databaseAdapter = myCommonClass.getDB();
                                            databaseAdapter.open();
                                            int existingCoorIndex = myCommonClass.fetchCoordinatesIndex(databaseAdapter);
                                            // For example, if the request sent route points while
                                            // stored index 4, the routes table is emptied and
                                            // index 5 is saved with the same trip id. Without
                                            // points the flags are false and this block is
                                            // skipped.
                                            int putValue = Common.getIncrementCoordsIndex() ? existingCoorIndex + 1 : existingCoorIndex;
                                            String tripId = myCommonClass.fetchCurrentTripIdFromParamsTable(databaseAdapter);

                                            databaseAdapter.deleteAll("routes");
                                            databaseAdapter.saveParams(0,tripId,putValue);
                                            databaseAdapter.close();
                                        }catch (Exception ex){
                                            ex.printStackTrace();
                                        }

                                    }

                                    // tnxTime is skipped when it is empty, "null" or "0".
                                    // Otherwise it is parsed with the pattern below and stored as
                                    // milliseconds in Common.currentServerTime, the value
                                    // checkReservationValidity compares against. A parse failure
                                    // is printed by the catch below.
                                    tnxTime = jUpdate.getString("tnxTime");
                                    if (!TextUtils.isEmpty(tnxTime) && !tnxTime.equals("null") && !tnxTime.equals("0")){
                                        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.getDefault());
                                        Date date1 = dformat.parse(tnxTime);
                                        Log.v(TAG, "Next, update run-time server time to: "+date1.getTime());
                                        myCommonClass.currentServerTime = String.valueOf(date1.getTime());
                                    }
                                } else if (jUpdate.has("message")) {
                                    if (jUpdate.getJSONObject("message").getString("body").equals("Driver not on shift")) {
                                        showSnackBar();
                                    }

                                    // Outside "00", a message body of "Driver not on shift" raises
                                    // the snack bar. Status "71" then clears the
                                    // "stateInShiftCylce" preference and broadcasts a shift
                                    // change; any other status sets it to true.
                                    if(!TextUtils.isEmpty(tnxSuccess) && tnxSuccess.equals("71")){
                                        mainEditor.putBoolean("stateInShiftCylce", false).apply();
                                        sendShiftChangeBroadCast();
                                    }else{
                                        mainEditor.putBoolean("stateInShiftCylce", true).apply();
                                    }
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    }catch (JSONException ex){
                        ex.printStackTrace();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "onResponse: error as indicated by response: " + response);
        }
    }

    /**
     * Saves the last known location as a route point if a trip is ongoing
     */
    @Deprecated
    private void saveRoutePoints() {

        Log.e(TAG, "At saveRoutePoints. Save lat longs to db after error if on trip");

        Location lastLoc = myLocBinder.getLocationBinder().getService().getLastLocation();
        mLocationService.setMlastLocation(lastLoc);


        //ONLY ADD POINTS when driver is on trip
        if (Activity_Dashboard.tripIsOngoing()) {

            Location initLoc = myLocBinder.getLocationBinder().getService().getLastLocation();

            Log.e(TAG,"Test last location "+lastLoc);

            // The point is stored as "lat,lng", the format translateDataObjRouteToLatLng splits,
            // for example "-1.2921,36.8219".
            String latLongs = initLoc.getLatitude()+","+initLoc.getLongitude();
            //save route in db
            try {
                Log.e(TAG, "calling setLastCorrectLocation()");
                LocationService.setLastCorrectLocation(initLoc);

                //save it to db for upload in background
                myCommonClass.getDB().open();
                myCommonClass.getDB().saveRoute(latLongs, "0");
                myCommonClass.getDB().close();
                Log.w(TAG, "Route points ---- saved for later uploading");
            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }else{
            Log.w(TAG,"Trip is not ongoing");
        }
    }


    /**
     * Deletes the reservation locally if it is more than a day older than the current server time
     * @param trip The trip to check
     */
    public void checkReservationValidity(DataObjects.DataObject_Trip trip){

        // Parses the trip's "date" when it is ASSIGNED and its "assignedTime" otherwise, using the
        // same pattern processCombinedPayload uses for the server time.
        Date tripTimeWorkWith;
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.getDefault());
        try {

            if (trip.getValue("status").equals(TRIP_STATUS.ASSIGNED.getStatus())) {
                tripTimeWorkWith = dformat.parse(trip.getValue("date"));
                Log.w(TAG,"ASSIGNED");
            }else{
                tripTimeWorkWith = dformat.parse(trip.getValue("assignedTime"));
                Log.w(TAG,"NOT ASSIGNED");
            }

            // currentServerTime must hold milliseconds as text. A non-numeric value throws
            // NumberFormatException, which is not caught here and reaches the catch in
            // populateMergedRequest.
            long serverTimeStamp = Long.parseLong(myCommonClass.currentServerTime);
            long tripTimeStamp = tripTimeWorkWith.getTime();
            Log.w(TAG, "Compare before delete. ServerTime: "+serverTimeStamp+" to: "+tripTimeStamp);

            // 1000*60*60*24 is 86,400,000 ms, one day, which fits in an int. For example, a server
            // time of 200,000,000 against a trip time of 100,000,000 differs by 100,000,000, more
            // than a day, so the trip row is deleted.
            if(serverTimeStamp - tripTimeStamp >  (1000*60*60*24)){
                //Delete quickly
                myCommonClass.getDB().open();
                Log.w(TAG,"Next, delete item with id: "+trip.getValue("_id"));
                // The row is removed from the "trips" table by the trip's "_id".
                myCommonClass.getDB().deleteItem("trips",trip.getValue("_id"));
                myCommonClass.getDB().close();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }


    }

    /**
     * Converts saved route rows into LatLng points for polyline encoding; a null list gives an
     * empty one.
     */
    public static List<LatLng> translateDataObjRouteToLatLng(ArrayList<DataObjects.DataObject_Route> routesList) {
        //split each saved "lat,lng" string into a LatLng
        List<LatLng> decodedLatLngList = new ArrayList<>();
        if (routesList != null) {
            int routesListSize = routesList.size();

            String[] separateLatLngs;
            for (int a = 0; a < routesListSize; a++) {
                separateLatLngs = routesList.get(a).getValue("latlongs").split(Pattern.quote(","));
                // For example, "-1.2921,36.8219" becomes LatLng(-1.2921, 36.8219). A row without a
                // comma, or with non-numeric text, throws and ends the conversion.
                decodedLatLngList.add(new LatLng(Double.parseDouble(separateLatLngs[0]), Double.parseDouble(separateLatLngs[1])));
            }
        }
        return decodedLatLngList;
    }

    /**
     * Builds the merged-poll body. It prunes stale reservations, requires a current fix, attaches
     * the route points as an encoded polyline with their index, and nests the assigned-trips,
     * trip-detail and reservations sections. It returns null when there is no fix.
     */
    private JSONObject populateMergedRequest(boolean onlyCheckSpecificTrip){

        if(currentUserObj == null){
            currentUserObj = myCommonClass.fetchCurrentUser(TAG);
        }

        //CHECK IF THERE ARE RESERVATIONS THAT REQUIRE REMOVAL
        try{
            // Pruning needs a usable server time from an earlier poll reply; until one arrives it
            // is skipped and logged.
            if(!TextUtils.isEmpty(myCommonClass.currentServerTime) && !myCommonClass.currentServerTime.equals("null")) {

                List<DataObjects.DataObject_Trip> reservationTrips = myCommonClass.fetchTrips("reservedTrip", "");
                if(reservationTrips != null){
                    int reserved = reservationTrips.size();

                    DataObjects.DataObject_Trip tripToCheck;
                    for(int a= 0; a < reserved; a++){

                        tripToCheck = reservationTrips.get(a);
                        // Each reservation more than a day behind the server time is deleted
                        // before the request is built.
                        checkReservationValidity(tripToCheck);
                    }

                }
            }else{
                Log.e(TAG,"Server time is unusable:" + myCommonClass.currentServerTime);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }


        JSONObject jFetchJobs, jFetchReserved, jData;
        final JSONObject jsonObject = new JSONObject();

        //a current location is required before proceeding
        if (myLocBinder.getLocationBinder() == null || myLocBinder.getLocationBinder().getService().getLastLocation() == null) {
            // Without a fix, the service is rebound if it is unbound; otherwise the dashboard is
            // asked to request location permissions. null tells the caller to stop.
            Log.e(TAG,"mLocationService at dashboard is null");
            if (!Activity_Dashboard.isLocServiceBound()) {
                //rebind service
                Intent bind = new Intent(appContext, LocationService.class);
                appContext.bindService(bind, myLocBinder.sConnection, Context.BIND_AUTO_CREATE);
            }else{
                sendLocPermissionBroadCast(false);
            }
            return null;
        }

        List<LatLng> pastLatLngObjects = new ArrayList<>();
        String paramCoordsIndex;

        // Outside a trip only one point is sent, the last correct location, with index "-1". The
        // flags then stop processCombinedPayload from clearing the routes table.
        if(!Activity_Dashboard.tripIsOngoing()){

            Location lastLocation = LocationService.getLastCorrectLocation();
            if(lastLocation == null){
                // On first use the last correct location is seeded from this class's own
                // LocationService, and this round sends no points with a null index. Android's
                // JSONObject removes a key put with a null value, so the index key is left out.
                LocationService.setLastCorrectLocation(mLocationService.getLastLocation());
                lastLocation = LocationService.getLastCorrectLocation();
                paramCoordsIndex = null;
            }else {
                pastLatLngObjects.add(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                paramCoordsIndex = "-1";

                Common.setIncrementCoordsIndex(false);
                Common.setResetRoutesTblInMergedPoll(false);
            }

        }else{
            //get all the points saved in routes table. These need to be sent
            DatabaseAdapter databaseAdapter = myCommonClass.getDB();
            databaseAdapter.open();
            ArrayList<DataObjects.DataObject_Route> routesList = myCommonClass.fetchRoute(databaseAdapter);

            paramCoordsIndex = String.valueOf(myCommonClass.fetchCoordinatesIndex(databaseAdapter));

            databaseAdapter.close();

            // During a trip every stored route row is sent. The flags are true only when there was
            // at least one, so processCombinedPayload clears the table and advances the index only
            // after points actually went out.
            pastLatLngObjects = translateDataObjRouteToLatLng(routesList);

            Common.setIncrementCoordsIndex(pastLatLngObjects.size()>0);
            Common.setResetRoutesTblInMergedPoll(pastLatLngObjects.size()>0);
        }

        String encodedPoly = PolylineEncoding.encode(pastLatLngObjects);
        Log.w(TAG, "XXXXXX Final co-ordinates array to encode then send with request is: "+encodedPoly);

        String fcmToken;

        String appVersion;

        try {
            appVersion = String.valueOf(appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "0.0.0";
        }


        try {
            // The static FCM token falls back to "" when missing. It fills the trip detail's trans
            // id unless only the current trip is being checked.
            fcmToken = FcmListenerService.Transid;
            if(fcmToken == null || TextUtils.isEmpty(fcmToken)||fcmToken.equals(null)){
                fcmToken = "";
            }
            jData = new JSONObject();

            if(onlyCheckSpecificTrip){
                jData.put(CommunicationConfig.TAG_TRANS_ID, myCommonClass.getCurrentTripId());
            }else {
                jData.put(CommunicationConfig.TAG_TRANS_ID, fcmToken);
            }

            jFetchReserved = new JSONObject();
            // The latest stored reservation time goes with the reservations section.
            jFetchReserved.put(CommunicationConfig.TAG_LAST_RESERVATION_TIME, myCommonClass.getLatestReservationTime());

            jFetchJobs = new JSONObject();
            // currentUserId fills the assigned-trips section; the poll task has already checked
            // that it is neither empty nor "0".
            jFetchJobs.put(CommunicationConfig.TAG_CAB_DRIVER, currentUserId);

            //add the json objects to master object
            jsonObject.put(CommunicationConfig.TAG_UUID, Utility_DataLoader.randomString(CommunicationConfig.TAG_UUID_LENGTH));
            jsonObject.put(CommunicationConfig.TAG_IMEI, myCommonClass.getImeinumber());
            jsonObject.put(CommunicationConfig.TAG_APP_TYPE, "driver");
            // The email and password fields come from the cached user object, which is fetched at
            // the top when null.
            jsonObject.put(CommunicationConfig.TAG_EMAIL, currentUserObj.getValue("email"));
            jsonObject.put(CommunicationConfig.TAG_PASSWORD, currentUserObj.getValue("password"));
            jsonObject.put(CommunicationConfig.TAG_TRANS_TYPE, "merged-poll");
            jsonObject.put(CommunicationConfig.TAG_COORDINATES, encodedPoly);
            jsonObject.put(CommunicationConfig.TAG_COORDINATES_INDEX, paramCoordsIndex);
            jsonObject.put(CommunicationConfig.TAG_VERSION, "v2");
            jsonObject.put(CommunicationConfig.TAG_APP_VERSION, appVersion);

            jsonObject.put(CommunicationConfig.TAG_TRIPS_ASSIGNED, jFetchJobs);

            jsonObject.put(CommunicationConfig.TAG_TRIP_DETAIL, jData);

            jsonObject.put("reservations", jFetchReserved);


        } catch (Exception ex) {
            // A failure while filling is printed, and the partly filled object is still returned.
            ex.printStackTrace();
        }

        return jsonObject;
    }


    /**
     * A private variant that carries the text passed by callers, such as the please_wait or
     * processing_request string, in the itemId extra. The public overload sends an empty itemId.
     */
    private void sendDialogueBroadCast(boolean value, String itemId) {
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(appContext);
        // LocalBroadcastManager delivers only within this app's process. Each helper here uses the
        // "broadcastDashboardActions" action and a "filter" extra naming the dashboard action.
        Intent intent = new Intent("broadcastDashboardActions");
        intent.putExtra("filter", "alterProgressDialogue");
        intent.putExtra("itemGeneralData", value);
        intent.putExtra("itemId", itemId);
        bManager.sendBroadcast(intent);
    }
    /**
     * Send a broad cast to dashboard activity asking it to show or hide the progress dialogue
     */
    public void sendDialogueBroadCast(boolean value) {
        Log.w(TAG,"Send DIALOGUE-ALTER Broadcast");
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(appContext);
        Intent intent = new Intent("broadcastDashboardActions");
        intent.putExtra("filter", "alterProgressDialogue");
        intent.putExtra("itemGeneralData", value);
        intent.putExtra("itemId", "");
        bManager.sendBroadcast(intent);
    }

    /**
     * Send a broad cast to dashboard activity asking it to show the dialogue box which is used to tell the user that the trip under course has been cancelled by the client
     */
    private void sendCancelViewBroadCast(){
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(appContext);
        Intent intent = new Intent("broadcastDashboardActions");
        intent.putExtra("filter", "showCancelDialogue");
        bManager.sendBroadcast(intent);
    }

    /**
     * Asks the dashboard for its general snack bar; it is used for status "71" and for "Driver not
     * on shift" replies.
     */
    private void showSnackBar(){
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(appContext);
        Intent intent = new Intent("broadcastDashboardActions");
        intent.putExtra("filter", "showSnackBarDialogue");
        bManager.sendBroadcast(intent);
    }

    /**
     * Asks the dashboard for the no-internet snack bar. Request methods call it instead of queuing
     * a request when offline.
     */
    private void showInternetSnackBar(){
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(appContext);
        Intent intent = new Intent("broadcastDashboardActions");
        intent.putExtra("filter", "showNoInternetSnackbar");
        bManager.sendBroadcast(intent);
    }

    /**
     * Send a broad cast to dashboard activity asking it to show the dialogue box which is used to tell the user that the trip under course has been reassigned
     */
    private void sendReassignedViewBroadCast(){
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(appContext);
        Intent intent = new Intent("broadcastDashboardActions");
        intent.putExtra("filter", "showReassignmentDialogue");
        bManager.sendBroadcast(intent);
    }

    /**
     * Send a broad cast to dashboard activity asking it to execute a resume operation
     */
    private void resumeAndPause(){
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(appContext);
        Intent intent = new Intent("broadcastDashboardActions");
        intent.putExtra("filter", "resumemethod");
        bManager.sendBroadcast(intent);
    }

    /**
     * Send a broad cast asking the dashboard to show the unsupported app version alert
     */
    private void sendUnSupportedViewBroadCast(String message){
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(appContext);
        Intent intent = new Intent("broadcastDashboardActions");
        intent.putExtra("filter", "showUnsupportedAppDialogue");
        // The server's message text travels in the itemGeneralData extra.
        intent.putExtra("itemGeneralData",message);
        bManager.sendBroadcast(intent);
    }

    private void sendShiftChangeBroadCast(){
        /**
         * Tell dashboard to change driver state locally
         */
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(appContext);
        // Sent when the server reports the driver off shift, either by message body or by an
        // update status of "71".
        Intent intent = new Intent("broadcastDashboardActions");
        intent.putExtra("filter", "showShiftChangeDialogue");
        bManager.sendBroadcast(intent);
    }

    private void sendLocPermissionBroadCast(boolean start){
        //Ask the dashboard to check location permissions if true; to request them if false
        if(start){
            LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(appContext);
            Intent intent = new Intent("broadcastDashboardActions");
            intent.putExtra("filter", "checkLocationPermissions");
            bManager.sendBroadcast(intent);
        }else {
            LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(appContext);
            Intent intent = new Intent("broadcastDashboardActions");
            intent.putExtra("filter", "requestLocationPermissions");
            bManager.sendBroadcast(intent);

        }
    }

    /**
     * Send a broad cast to show the correct auxiliary views that should be displayed in the dashboard activitiy
     */
    private void sendAuxViewsBroadCast(){
        Log.w(TAG,"Send AuxViews Broadcast");
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(appContext);
        Intent intent = new Intent("broadcastDashboardActions");
        intent.putExtra("filter", "setUpAuxiliaryViewsDashboard");
        bManager.sendBroadcast(intent);
    }

    /**
     * Send a broad cast to show the correct  toolbar configuration
     */
    private void sendToolBarBroadCast(boolean isOnline){
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(appContext);
        Intent intent = new Intent("broadcastDashboardActions");
        intent.putExtra("filter", "updateToolbarViews");
        // isOnline travels as a boolean in itemGeneralData: true after a confirmed online update,
        // false after a confirmed offline one.
        intent.putExtra("itemGeneralData",isOnline);
        bManager.sendBroadcast(intent);
    }


    /**
     * Drops the cached user so the next use refetches it through Common. The static currentUserId
     * is left unchanged.
     */
    public void resetUserObject() {
        //reset the user object
        currentUserObj = null;
    }

    public void setCarUnassigned() {

    }

    public void setClientRequest() {
    }
}
