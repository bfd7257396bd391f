/*
 * Shows one reserved trip to the driver and lets them start it. onCreateView reads a trip id from
 * the bundle stored in the Common application and loads that trip into the static oneTripObject.
 * displayData then fills the name, phone, pickup, destination, date and status views and wires the
 * start button. The call and message icons use phoneToShow, which displayData sets. Starting runs
 * from the button to showConfirmDialog to confirmTripStart, which posts the trip data over HTTP; a
 * success reply reaches processServerResponse, which marks the old trip OLD, saves the returned
 * trip locally, sets the driver state to accepted and opens the dashboard.
 */
package com.rb.teke_driver.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.CommunicationConfig;
import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.communication.Utility_DataLoader;
import com.rb.teke_driver.communication.libraries.ConnectionDetector;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.DestinationHolder;
import com.rb.teke_driver.controllers.statemachine.StateManager;
import com.rb.teke_driver.controllers.statemachine.UserState;
import com.rb.teke_driver.controllers.status_constants.TRIP_STATUS;
import com.rb.teke_driver.location.LocationService;
import com.rb.teke_driver.storage.DataObjects;
import com.rb.teke_driver.ui.components.CustomDialog;
import com.rb.teke_driver.ui.components.SimpleDialogue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

// Fragment to show single reservation details
public class Fragment_Reservations_Single extends Fragment {
    // LogCat tag
    private static final String TAG = "Fragment_Reserv_Single";

    /**
     * Views filled by displayData; statusView shows the trip's raw status value as text.
     */
    TextView nameView, telView, pickupView, destinationView, dateView, statusView;
    Button tripStartRequest;
    ImageView instructions;
    /**
     * Number used by openDialer and sendMessage; it starts empty, and displayData sets it,
     * replacing an empty, "null" or "0" value with the text "No phone number".
     */
    String phoneToShow = "";
    /**
     * Root of the inflated layout, passed as the parent when dialog layouts are inflated so their
     * layout parameters resolve without attaching them.
     */
    ViewGroup parentItem;
    ConnectionDetector netDetector;
    /**
     * Confirm dialog created on first use by showConfirmDialog and reused on later calls.
     */
    SimpleDialogue simpleConfirmDialog;
    /**
     * Static, so the loaded trip is shared by every instance of this fragment and read by the
     * click listeners and the HTTP callback long after onCreateView has returned.
     */
    static DataObjects.DataObject_Trip oneTripObject;
    private Common myCommonClass;
    private Context appContext;

    /**
     * Static id of the trip being shown, read from the bundle in onCreateView;
     * processServerResponse uses it to mark that trip OLD.
     */
    static String tripId;
    /**
     * Kept from onCreateView so the dialog methods can inflate layouts later.
     */
    LayoutInflater globalLayoutInflater;

    /**
     * Inflates the layout, loads the trip named by the stored bundle and either displays it or,
     * when no trip is found, logs the problem and pops back. The view is returned in both cases,
     * since popBackStack is asynchronous and removes the fragment only later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reservations_single, container, false);

        Log.v(TAG, "Start of Fragment_Reserv_Single");
        // set default font
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Avenir-Book.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        // The hosting activity serves as the context; it is cast to AppCompatActivity here and
        // again for the support fragment manager in showConfirmDialog, so the host must be one.
        appContext  = getActivity();

        // Save the current layout inflater
        globalLayoutInflater = inflater;

        // The application object must be Common; it holds the stored bundles, the trips, the
        // database and the current user id used throughout this class.
        myCommonClass = (Common) ((AppCompatActivity) appContext).getApplication();

        // Get network connection detector
        netDetector = new ConnectionDetector(appContext);

        // Bundle stored in Common under "singleReservationData" by the screen that opened this
        // one; it must be present, because its "itemId" string is read on the next line.
        Bundle bundleData = myCommonClass.getBundleData("singleReservationData");
        Log.v(TAG, "Bundle received: " + bundleData);
        // getString returns null for a missing key, and TextUtils.isEmpty below treats null like
        // an empty id.
        tripId = bundleData.getString("itemId");

        // Set the toolbar title first
        Activity_Reservation.toolBarSectionTitle.setText(getString(R.string.pickupClient));

        // Used later only as the parent for inflating dialog layouts.
        parentItem = (ViewGroup) view.findViewById(R.id.singleReservationView);

        // Get references to various elements
        nameView = (TextView) view.findViewById(R.id.txtName);
        telView = (TextView) view.findViewById(R.id.text_telephone);
        pickupView = (TextView) view.findViewById(R.id.text_pickup);
        destinationView = (TextView) view.findViewById(R.id.text_destination);
        dateView = (TextView) view.findViewById(R.id.text_date);
        statusView = (TextView) view.findViewById(R.id.text_status);
        tripStartRequest = (Button) view.findViewById(R.id.btnRequestStart);
        ImageView makeCall = (ImageView) view.findViewById(R.id.makeCall);
        instructions = (ImageView) view.findViewById(R.id.instru);
        ImageView sendMessage = (ImageView) view.findViewById(R.id.sendMessage);

        // The icon listeners read phoneToShow and oneTripObject when tapped, so they see the
        // values displayData sets further down.
        makeCall.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                openDialer();
            }
        });

        sendMessage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        instructions.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showInstructionDialog();
            }
        });

        // Get the data
        // Get current trip object
        if (!TextUtils.isEmpty(tripId))
            oneTripObject = myCommonClass.fetchTrip("Fragment_Reserv_Single", tripId);
        else
            Log.e(TAG,"No trip id!!");

        // fetchTrip can return null for an unknown id; the screen cannot work without a trip, so
        // it toasts, logs and leaves.
        if (oneTripObject == null) {
            // A trip object MUST be available
            Log.e(TAG,"No trip object!!");
            Toast.makeText(appContext, "Error!", Toast.LENGTH_SHORT).show();

            // Save to log
            try {
                // Each database use is wrapped in open and close; an exception here is only
                // printed, so the back navigation below still runs.
                myCommonClass.getDB().open();
                myCommonClass.getDB().saveALog(TAG, "No trip object!! Trip id given was : " + tripId, String.valueOf(System.currentTimeMillis()));
                myCommonClass.getDB().close();

            } catch (Exception e) {
                // Database error
                e.printStackTrace();
            }

            // return back to prev screen...
            getFragmentManager().popBackStack();
        }
        else {
            // Display data
            displayData();
        }

        return view;
    }

    /**
     * Shows the trip's "description" text, trimmed, in a non-cancelable overlay that closes only
     * through its Got it button, or shows a toast when the text is empty. Nothing happens when no
     * trip is loaded.
     */
    private void showInstructionDialog() {
        // First check if there is an instruction in the pickup
        if (oneTripObject != null) {
            String theDescription = oneTripObject.getValue("description");
            theDescription = theDescription.trim();

            Log.e(TAG,"Description is: " + theDescription);

            if (!TextUtils.isEmpty(theDescription)) {
                final SimpleDialogue overlayCancelDialog = new SimpleDialogue(appContext);
                // The title feature is requested before setContentView, because Android accepts
                // window features only before content is added.
                overlayCancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                overlayCancelDialog.setCancelable(false);
                // With both cancel options off, the back key and outside taps leave the dialog
                // open, so the button listener is the only way to close it.
                overlayCancelDialog.setCanceledOnTouchOutside(false);

                // Inflate confirmation view and display.
                View confirmView = globalLayoutInflater.inflate(R.layout.template_instructions,
                        parentItem, false);

                TextView theMessageInstructions = (TextView) confirmView.findViewById(R.id.textInstructions);
                theMessageInstructions.setText(theDescription.toString());

                TextView gotItButton = (TextView) confirmView.findViewById(R.id.okGotIt);

                gotItButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        overlayCancelDialog.dismiss();
                    }
                });

                overlayCancelDialog.setContentView(confirmView);
                // getWindow can be null on a dialog, so the transparent background is applied only
                // when a window exists.
                if(overlayCancelDialog.getWindow() != null)
                    overlayCancelDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

                // Finally !!
                overlayCancelDialog.show();

            }
            else {
                Toast.makeText(appContext, "No instructions for this booking", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Fills the views from oneTripObject and arms the start button. The displayed name combines
     * the booker ("employeename") with an optional guest from the "passengerDetails" JSON. When
     * passenger details exist, the phone is the guest's number or "No phone number"; otherwise it
     * is the booker's "employeephone".
     */
    private void displayData() {

        if (oneTripObject != null) {
            // Determine the name of the passenger to show
            String currentTripPassengerDetails = oneTripObject.getValue("passengerDetails");

            Log.w(TAG, "Current trip object is: " + new Gson().toJson(oneTripObject));

            String passengerNameToShow = "";

            // Display name and telephone of client
            if (!TextUtils.isEmpty(currentTripPassengerDetails)) {
                // A guest might have been assigned
                try {
                    // Extract the name and phone
                    JSONObject jsonGuestObj = new JSONObject(currentTripPassengerDetails);

                    // The literal text "null" is checked because JSON null values come back from
                    // getString as that text; a missing or blank guest name falls back to the
                    // booker's name, which the block below then collapses to a single name.
                    if (jsonGuestObj.has("name") && !TextUtils.isEmpty(jsonGuestObj.getString("name")) && !jsonGuestObj.getString("name").equals("null"))
                        passengerNameToShow = jsonGuestObj.getString("name");
                    else
                        passengerNameToShow = oneTripObject.getValue("employeename");

                    // The phone number is shown to call regardless of whether the passenger is the booker or
                    // a different person
                    if (jsonGuestObj.has("phone") && !TextUtils.isEmpty(jsonGuestObj.getString("phone")) && !jsonGuestObj.getString("phone").equals("null"))
                        phoneToShow = jsonGuestObj.getString("phone");
                    else
                        phoneToShow = "No phone number";

                } catch (JSONException e) {
                    // On malformed JSON the name stays empty and phoneToShow keeps its earlier
                    // value; both are handled by the checks below.
                    e.printStackTrace();
                }
            } else {
                // Just the client
                phoneToShow = oneTripObject.getValue("employeephone");
            }

            // Determine the name to display
            String clientName = oneTripObject.getValue("employeename");

            // Worked cases: booker "X" with guest "Y" shows "X for Y"; a guest equal to the
            // booker, or no guest, shows "X"; no booker and no guest shows "Guest"; no booker but
            // guest "Y" shows "Y". A value of "0" counts as a missing name.
            if (!TextUtils.isEmpty(clientName) && !clientName.equals("null") && !clientName.equals("0")) {
                // The name of the booker exists.
                // If the name of the passenger also exists and is different from the 1st one, show both
                if (TextUtils.isEmpty(passengerNameToShow) || passengerNameToShow.equals("null") || passengerNameToShow.equals("0"))
                    passengerNameToShow = clientName;
                else if (!passengerNameToShow.equals(clientName))
                    passengerNameToShow = clientName + " for " + passengerNameToShow;
            } else {
                // Use the name of the passenger
                if (TextUtils.isEmpty(passengerNameToShow) || passengerNameToShow.equals("null") || passengerNameToShow.equals("0"))
                    passengerNameToShow = "Guest";
            }

            // Set the phone to show
            if (TextUtils.isEmpty(phoneToShow) || phoneToShow.equals("null") || phoneToShow.equals("0")) {
                // Covers a blank or "0" booker phone and a guest phone that was never set because
                // the JSON failed to parse.
                phoneToShow = "No phone number";
            }

            // Display details
            nameView.setText(passengerNameToShow);

            pickupView.setText(oneTripObject.getValue("pickup"));

            destinationView.setText(oneTripObject.getValue("destination"));

            // Set the date
            Log.v(TAG, "Date from server: " + oneTripObject.getValue("date"));
            // The server date is parsed with a fixed pattern, and the parsed time is passed to
            // Common.getFriendlyDate as epoch milliseconds.
            String dateFromServer = oneTripObject.getValue("date");
            String friendlyDateValue = "";
            try {
                SimpleDateFormat simpleDateFormatDeparture = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.getDefault());
                simpleDateFormatDeparture.setTimeZone(TimeZone.getTimeZone("GMT"));
                // If the text does not match the pattern, ParseException leaves friendlyDateValue
                // empty and the date view blank.
                Date pickupDate = simpleDateFormatDeparture.parse(dateFromServer);

                friendlyDateValue = myCommonClass.getFriendlyDate(pickupDate.getTime());

            } catch (ParseException e) {
                e.printStackTrace();
            }

            dateView.setText(friendlyDateValue);

            telView.setText(phoneToShow);

            statusView.setText(oneTripObject.getValue("status"));

            // Set listener for Confirmation
            tripStartRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starting is blocked while the dashboard reports an ongoing trip. Only status
                    // ASSIGNED leads to the confirm dialog; REASSIGNED, DEASSIGNED and CANCELLED
                    // each show an explaining toast, and any other status does nothing.
                    if (!Activity_Dashboard.tripIsOngoing()) {
                        if (oneTripObject.getValue("status").equals(TRIP_STATUS.ASSIGNED.getStatus()))
                            showConfirmDialog("Are you sure?", "confirmRequestStartTrip");
                        else if (oneTripObject.getValue("status").equals(TRIP_STATUS.REASSIGNED.getStatus())) {
                            Toast.makeText(appContext, "This reservation has been re-assigned to another driver", Toast.LENGTH_SHORT).show();
                        } else if (oneTripObject.getValue("status").equals(TRIP_STATUS.DEASSIGNED.getStatus())) {
                            Toast.makeText(appContext, "This reservation has been de-assigned from you", Toast.LENGTH_SHORT).show();
                        } else if (oneTripObject.getValue("status").equals(TRIP_STATUS.CANCELLED.getStatus())) {
                            Toast.makeText(appContext, "This reservation has been cancelled", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(appContext, "You cannot start a trip when another one is ongoing", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {
            // A trip object MUST be available
            Log.e(TAG,"No trip object!!");
            // Reached only if displayData runs without a trip; onCreateView calls it only after a
            // trip has loaded.
            Toast.makeText(appContext, "Error! Please select from reservations", Toast.LENGTH_SHORT).show();

            // Save to log
            try {
                myCommonClass.getDB().open();
                myCommonClass.getDB().saveALog(TAG, "No trip object!! Trip id given was : " + tripId, String.valueOf(System.currentTimeMillis()));
                myCommonClass.getDB().close();

            } catch (Exception e) {
                // Database error
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a messaging app addressed to phoneToShow with an empty body; ACTION_SENDTO with an
     * smsto URI targets apps that send SMS. A blank, "null" or "0" number shows a toast instead.
     */
    public void sendMessage() {
       Log.v(TAG, "Start of sendMessage");
        if (!TextUtils.isEmpty(phoneToShow) && !phoneToShow.equals("null") && !phoneToShow.equals("0")) {
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            smsIntent.setData(Uri.parse("smsto:" + phoneToShow));
            smsIntent.putExtra("sms_body", "");

            // resolveActivity guards against ActivityNotFoundException; when no app handles the
            // intent, nothing is shown.
            if (smsIntent.resolveActivity(appContext.getPackageManager()) != null)
                startActivity(smsIntent);
        }
        else {
            Toast.makeText(appContext, "No phone number", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the dialer with phoneToShow filled in; ACTION_DIAL leaves placing the call to the
     * driver, so no call permission is needed. A blank, "null" or "0" number shows a toast
     * instead.
     */
    public void openDialer() {
        Log.v(TAG, "Start of openDialer");

        if (!TextUtils.isEmpty(phoneToShow) && !phoneToShow.equals("null") && !phoneToShow.equals("0")) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phoneToShow));

            // As in sendMessage, the intent starts only when some app can handle it.
            if (callIntent.resolveActivity(appContext.getPackageManager()) != null)
                startActivity(callIntent);
        } else {
            Toast.makeText(appContext, "No phone number", Toast.LENGTH_SHORT).show();
        }
    }

    // Show a confirm dialog
    private void showConfirmDialog(String message, String dialogType) {

        // The dialog is built once, and requestWindowFeature is called here before any
        // setContentView, because Android rejects it once content is set. Later calls reuse the
        // dialog and only replace its content.
        if (simpleConfirmDialog == null) {
            simpleConfirmDialog = new SimpleDialogue(appContext);
            simpleConfirmDialog.setCancelable(false);
            simpleConfirmDialog.setCanceledOnTouchOutside(false);
            simpleConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // Stays null for the confirm-start type, so only the other dialog types reach the
        // CustomDialog show at the end.
        CustomDialog newFragment = null;

        Log.w(TAG, "To show a dialogue of type: " + dialogType);

        // Display the simple dialog OR the one with image...
        if (dialogType.equals("confirmRequestStartTrip")) {
            // A fresh confirm layout is inflated on every call; parentItem only supplies layout
            // parameters because attachToRoot is false.
            final View confirmView = globalLayoutInflater.inflate(R.layout.form_general_confirm,
                    parentItem, false);

            // Check if the view has a parent
            try {
                // A view that already has a parent cannot be set as another window's content, so
                // any parent is detached first.
                if (confirmView.getParent() != null)
                    ((ViewGroup) confirmView.getParent()).removeView(confirmView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Set the message content
            TextView messageBody = (TextView) confirmView.findViewById(R.id.titleView);
            messageBody.setText(message);

            Button yesView = (Button) confirmView.findViewById(R.id.yesView);
            Button noView = (Button) confirmView.findViewById(R.id.noView);

            // No, don't start the trip
            noView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (simpleConfirmDialog.isShowing())
                        simpleConfirmDialog.dismiss();

                }
            });

            // Yes, start the trip
            yesView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The confirm dialog closes first; confirmTripStart then shows the progress
                    // dialog and sends the request.
                    simpleConfirmDialog.dismiss();

                    confirmTripStart();
                }
            });

            // setContentView replaces whatever the reused dialog showed before.
            simpleConfirmDialog.setContentView(confirmView);
            if(simpleConfirmDialog.getWindow() != null)
                simpleConfirmDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

            // Finally !!
            if (!simpleConfirmDialog.isShowing())
                simpleConfirmDialog.show();

        } else
            newFragment = CustomDialog.newInstance(message);

        // Other dialog types appear as a CustomDialog through the support fragment manager, tagged
        // with the dialog type.
        if (newFragment != null) {
            // Show the dialogue.
            newFragment.show(((AppCompatActivity) appContext).getSupportFragmentManager(), dialogType);
        }

    }

    /**
     * Sends the start request for the loaded trip. It shows a progress dialog, builds a positional
     * JSONArray of trip fields plus the driver's current position, stores the destination in a
     * DestinationHolder, passes the array through Utility_DataLoader and posts it to the
     * "pureHTTPUrl" endpoint. A reply whose JSON status is "00" goes on to processServerResponse.
     * Every other outcome (no trip, no network, a non-object reply, another status or a parse
     * error) dismisses the progress dialog and shows a toast.
     */
    private void confirmTripStart() {
        Log.v(TAG, "Start of 'confirmTripStart' ");
        Activity_Reservation.showProgressDialog("Please wait...");

        JSONArray checkData = new JSONArray();

        if (oneTripObject != null) {
            // Request to start the reserved trip.
            String passengerNameDetails = oneTripObject.getValue("passengerDetails");

            // Extract passenger details
            String passengerPhone = "";
            // The guest phone is sent only when present, as the last element of the request array.
            if (!TextUtils.isEmpty(passengerNameDetails)) {
                // A guest might have been assigned

                try {
                    // Extract the phone
                    JSONObject jsonGuestObj = new JSONObject(passengerNameDetails);
                    // A missing or null "phone" leaves passengerPhone empty, so nothing is
                    // appended below.
                    if (!jsonGuestObj.isNull("phone"))
                        passengerPhone = jsonGuestObj.getString("phone");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Get the current location
            double currLatitude = 0D;
            // Without a last known location the position is sent as "0.0,0.0", from the default
            // doubles joined with a comma.
            double currLongitude = 0D;
            Location currLocation = LocationService.getLastCorrectLocation();

            if (currLocation != null) {
                currLatitude = currLocation.getLatitude();
                currLongitude = currLocation.getLongitude();
            }

            // Put order sets each value's index: id, date, description, pickup, current "lat,lng",
            // destination "lat,lng", clientId, employeephone, employeeType and driverCancel. That
            // makes ten elements, with the optional guest phone eleventh.
            checkData.put(oneTripObject.getValue("_id"))
                    .put(oneTripObject.getValue("date"))
                    .put(oneTripObject.getValue("description"))
                    .put(oneTripObject.getValue("pickup")).put(currLatitude + "," + currLongitude)
                    .put(oneTripObject.getValue("destinationLat") + "," + oneTripObject.getValue("destinationLong"))
                    .put(oneTripObject.getValue("clientId")).put(oneTripObject.getValue("employeephone"))
                    .put(oneTripObject.getValue("employeeType"))
                    .put(oneTripObject.getValue("driverCancel"));

            // Before initiating the trip, save the destination
            DestinationHolder destinationHolder = new DestinationHolder();

            Log.e(TAG, "***** Destination to be stored is: ****" + oneTripObject.getValue("destinationLat") + "," + oneTripObject.getValue("destinationLong"));

            // The destination is stored before the request is sent, as the same "lat,lng" text
            // placed in the array.
            destinationHolder.setDestiantion(oneTripObject.getValue("destinationLat") + "," + oneTripObject.getValue("destinationLong"));

            Log.e(TAG, "Reservation data: " + checkData);

            // Appended after the log line above, so that log does not include the guest phone.
            if (!TextUtils.isEmpty(passengerPhone)) {
                checkData.put(passengerPhone);
            }

            // The array returned for the "create-reserved-trip" event replaces checkData, and it
            // is the returned array that gets posted.
            checkData = Utility_DataLoader.getInstance().processDataForSocketIteration(checkData, "create-reserved-trip");

            // Connectivity is required; make a network call
            if (netDetector.isConnectedToInternet()) {
                // The whole array travels as one string under the COMM_REQUESTDATA key of a POST.
                final Map<String, String> postData = new HashMap<>();
                postData.put(CommunicationConfig.COMM_REQUESTDATA, checkData.toString());

                // "checkIfCanStartReserved" names this request; the reply arrives as a String in
                // getResult below.
                HTTPUtility.getInstance().openConnection("checkIfCanStartReserved",
                        CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST,
                        CommunicationConfig.COMM_RETURN_STRING,
                        postData, new Common.ResponseListener<String>() {
                    @Override
                    public void getResult(String strResponse) {
                            Log.e(TAG, "Starting reserved trip: " + postData);
                        Log.d(TAG, "Response from checkIfCanStartReserved is in. Going to process");

                        String status = "";
                        try {
                            // nextValue reads the reply's first JSON value, so an array, plain
                            // string or number goes to the non-object branch instead of failing in
                            // the JSONObject constructor; an empty reply makes nextValue throw and
                            // lands in the outer catch.
                            if (new JSONTokener(strResponse).nextValue() instanceof JSONObject) {
                                // If the JSON object can be created, process it here
                                JSONObject responseObject = new JSONObject(strResponse);

                                status = responseObject.getString("status");
                                // Status "00" means success here; processServerResponse checks
                                // "result" and "status" again on its own.
                                if (status != null && status.equals("00")) {
                                    processServerResponse("checkIfCanStartReserved", strResponse);
                                } else {
                                    Activity_Reservation.dismissProgressDialog();
                                    Log.e(TAG, "Generic error with status: " + status + " and message: " + strResponse);
                                    try {
                                        // The server's error text is read from message.body; if
                                        // that object or field is absent, a generic toast with the
                                        // status is shown instead.
                                        JSONObject messageObject = responseObject.getJSONObject("message");
                                        String returnMessage = messageObject.getString("body");
                                        Toast.makeText(appContext, returnMessage, Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        Toast.makeText(appContext, "Error occurred with status" + status, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            else {
                                Log.e(TAG, "Response is not an object: " + strResponse);
                                Activity_Reservation.dismissProgressDialog();
                                Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Activity_Reservation.dismissProgressDialog();
                            Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();

                            Log.e(TAG, "Error occurred with status: " + status + " and message: " + strResponse);

                        }
                    }
                }); // End of onResponseListener

            } else {
                Toast.makeText(appContext, appContext.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                Activity_Reservation.dismissProgressDialog();
            }
        }
        else {
            // No valid trip object; exit now...
            Log.e(TAG, "current trip object is null");
            Toast.makeText(appContext, "No valid trip to start!", Toast.LENGTH_SHORT).show();
            Activity_Reservation.dismissProgressDialog();
        }
    }

    /**
     * Handles a successful start reply. It requires "result" to be OK and "status" to be "00". It
     * marks the reserved trip OLD in the database, then saves each entry of the reply's "data"
     * array as a new local trip, built from the reply plus fields of the old trip. A saved trip
     * with status ASSIGNED, ENROUTE or ACCEPTED moves the driver to the accepted state, is flagged
     * in preferences as a reservation trip and opens the dashboard.
     */
    private void processServerResponse(String method, String response) {
        // Log incoming data (just for confirmation)
        Log.d(TAG, "Process Server Response from: " + method + " : Raw Response Log In Request: \n " + response);

        // An empty body or the ERROR_GENERIC marker gets a "Try again" toast without any parsing.
        if (!TextUtils.isEmpty(response) && !response.equals(CommunicationConfig.ERROR_GENERIC)) {
            try {
                JSONObject jsonObject = new JSONObject(response);

                if (jsonObject.has("result")) {
                    Log.d(TAG, "valid Result");
                    String success = jsonObject.getString("result");

                    // Check the status to see if the operation went through fine
                    if (success.contentEquals("OK")) {
                        Log.v(TAG, "Start request successful");
                        // getString throws if "status" is missing, and the JSONException catch at
                        // the end turns that into a toast.
                        String status = jsonObject.getString("status");

                        if (status.contentEquals("00")) {
                            // Set the trip status to "OLD"

                            String clientType = "";

                            // Now change the status to OLD
                            if (oneTripObject != null) {
                                // Get client type
                                clientType = oneTripObject.getValue("employeeType");

                                // clientType comes from the old trip's employeeType and is copied
                                // into every trip saved below; it stays empty when there is no
                                // trip object.
                                Log.v(TAG, "change trip id: " + tripId + " status to OLD and save client type as: " + clientType);

                                try {
                                    myCommonClass.getDB().open();
                                    // Uses the static tripId, the id of the reservation shown
                                    // here, not the new trip id from the reply.
                                    boolean updateStatus = myCommonClass.getDB().updateTrip(
                                            "status", tripId, TRIP_STATUS.OLD.getStatus());
                                    if (updateStatus) {
                                        Log.d(TAG, "Successfully updated to old");
                                    }
                                    myCommonClass.getDB().close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.e(TAG, "Trip object is null; cannot update status!");
                            }

                            // Now store the new reservation trip
                            if (jsonObject.has("data")) {
                                // getJSONArray throws if "data" is not an array, which ends
                                // processing in the catch.
                                JSONArray resultData = jsonObject.getJSONArray("data");
                                String currentUserId = myCommonClass.getCurrentUserId();

                                // Each element of "data" is saved as its own trip.
                                for (int i = 0; i < resultData.length(); i++) {
                                    JSONObject dataObject = resultData.getJSONObject(i);

                                    // Collect the required data; then store the trip

                                    // ID
                                    String tripId = dataObject.getString("transId");

                                    // The local tripId above holds the reply's transId and hides
                                    // the static field inside the loop, so the "tripid" preference
                                    // below receives the new id. Each getString here throws on a
                                    // missing key, which ends the loop through the JSONException
                                    // catch.
                                    String currTripStatus = dataObject.getString("status");
                                    String clientName = dataObject.getString("employee");
                                    String mobile = dataObject.getString("phone");
                                    String tripType = "reservation";
                                    String tripMode = "";
                                    String corporateName = "";

                                    // Get the trip mode and type if any were sent back
                                    if (oneTripObject != null) {
                                        tripMode = oneTripObject.getValue("tripMode");
                                    }

                                    Log.e(TAG, "Trip object: " + oneTripObject);
                                    if (oneTripObject != null) {
                                        corporateName = oneTripObject.getValue("corporateName");
                                    }
                                    Log.e(TAG, "Trip object: " + oneTripObject);

                                    // A tripMode in the reply overrides the old trip's mode;
                                    // tripType is read from the reply only when the reply has no
                                    // tripMode, and otherwise stays "reservation".
                                    if (dataObject.has("tripMode")) {
                                        tripMode = dataObject.getString("tripMode");
                                    }
                                    else if (dataObject.has("tripType")) {
                                        tripType = dataObject.getString("tripType");
                                    }

                                    // driverCancel and passengerDetails are taken from the old
                                    // trip, not from the reply.
                                    String driverCancel = "";
                                    // Get the driverCancel if any were sent back
                                    if (oneTripObject != null) {
                                        driverCancel = oneTripObject.getValue("driverCancel");
                                    }

                                    String clientRating = "";
                                    // clientRating is optional in the reply and stays empty
                                    // without it.
                                    if (dataObject.has("clientRating"))
                                        clientRating = dataObject.getString("clientRating");

                                    // Passenger details
                                    String passengerDetails = "";
                                    String currentTripPassengerDetails = "";

                                    // Now store the passenger name details
                                    if (oneTripObject != null) {
                                        currentTripPassengerDetails = oneTripObject.getValue("passengerDetails");
                                        passengerDetails = currentTripPassengerDetails;

                                        // Save to log
                                        myCommonClass.getDB().open();
                                        myCommonClass.getDB().saveALog(TAG, "Passenger det to update: " + passengerDetails, String.valueOf(System.currentTimeMillis()));
                                        myCommonClass.getDB().close();

                                        Log.w(TAG, "Trip mode to use is: " + tripMode + " type " + tripType + " To update passenger details as: " + passengerDetails);
                                    }

                                    // Get all the data and save
                                    DataObjects.DataObject_Trip newObject = new DataObjects.DataObject_Trip(tripId, currTripStatus,
                                            "", "", "", "",
                                            dataObject.getString("dateTime"), "", "",
                                            dataObject.getString("destination"),
                                            dataObject.getString("destinationLat"), dataObject.getString("destinationLng"),
                                            dataObject.getString("pickup"),
                                            dataObject.getString("pickupLat"), dataObject.getString("pickupLng"),
                                            clientName, mobile, clientRating, clientType, tripMode, corporateName,
                                            "", "", "", "", currentUserId, "", "reservation", "0", "0", passengerDetails, driverCancel);

                                    // Now store the data
                                    myCommonClass.getDB().open();
                                    // The trip is built positionally from reply fields, values of
                                    // the old trip and fixed empty or "0" entries, with
                                    // "reservation" passed as a literal; saveTrip returns -1 on
                                    // failure.
                                    long result = myCommonClass.getDB().saveTrip(TAG, newObject);
                                    if (result == -1) {
                                        Log.e(TAG, "Error saving trip details locally");
                                        myCommonClass.getDB().close();
                                    } else {
                                        Log.e(TAG, "Saving single reservation: " + new Gson().toJson(newObject));

                                        // Once the save succeeds, the new trip id is written to
                                        // the "tripid" preference through Activity_Reservation's
                                        // shared editor.
                                        myCommonClass.getDB().close();
                                        // Trip saved; proceed to change driver state at this point...

                                        // Save the current trip id
                                        Activity_Reservation.mainEditor.putString("tripid", tripId).apply();

                                        // Only the three statuses checked below hand the trip to
                                        // the dashboard; with any other status the trip stays
                                        // saved but is not started.
                                        Log.w(TAG, "New trip received, IT HAS STATUS: " + currTripStatus);
                                        // Only go to dashboard if trip booking is confirmed...
                                        if (currTripStatus.contentEquals(TRIP_STATUS.ASSIGNED.getStatus())
                                            || currTripStatus.contentEquals(TRIP_STATUS.ENROUTE.getStatus())
                                            ||currTripStatus.contentEquals(TRIP_STATUS.ACCEPTED.getStatus())) {
                                            // The driver state is set to accepted before the
                                            // dashboard is started, with this class and method
                                            // name as the tag.
                                            Log.v(TAG, "Current user state is: " + StateManager.getInstance().getState());

                                            // Change the driver state to accepted
                                            StateManager.getInstance().setState(TAG + " - " + method, UserState.stateAccepted, false);

                                            // Vibrates for 800 milliseconds; the VIBRATOR_SERVICE
                                            // system service is cast to Vibrator.
                                            Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
                                            vibrator.vibrate(800);

                                            Activity_Reservation.dismissProgressDialog();

                                            // Mark the trip as coming from reservations
                                            Activity_Reservation.mainEditor.putBoolean("tripFromReservations", true).apply();

                                            // These preferences record that the trip came from
                                            // reservations and was not booked manually; apply
                                            // writes them asynchronously.
                                            Activity_Reservation.mainEditor.putBoolean("manuallyBookedTrip", false).apply();

                                            Log.w(TAG, "Driver state is now Accepted. Next, go to dashboard to continue from there");

                                            // The driverCancel extra is read from the old trip
                                            // object, not from the reply.
                                            Intent intent = new Intent(appContext, Activity_Dashboard.class);
                                            // Pass the driverCancel value
                                            intent.putExtra("driverCancel", oneTripObject.getValue("driverCancel"));
                                            // With CLEAR_TOP, an existing dashboard in the task is
                                            // brought forward and the activities above it are
                                            // finished.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        } else {
                                            Log.e(TAG, "The new trip has a status that does not allow it to be processed at the moment");
                                        }

                                    } // End of checking for save result and status
                                } // End of for Loop checking for new incoming data
                            } else {
                                // Data not found in request
                                Log.v(TAG, "Data not found");
                            }

                        } else {
                            // A status other than "00" only logs the server's message.body;
                            // getJSONObject throws if "message" is missing, and the catch below
                            // turns that into a toast.
                            Activity_Reservation.dismissProgressDialog();
                            Log.e(TAG, "Status has bad response. See: " + status);

                            // Check if there is a message that can be displayed to the user
                            JSONObject messageObj = jsonObject.getJSONObject("message");
                            String messageToShow = messageObj.getString("body");
                            Log.v(TAG, messageToShow);
                        }
                    } else {
                        // Any "result" other than OK only logs and closes the progress dialog.
                        Log.e(TAG, "Bad success response. See: " + success);
                        Activity_Reservation.dismissProgressDialog();
                    }
                } else {
                    Activity_Reservation.dismissProgressDialog();
                    Log.e(TAG, "invalid Result");
                }

            } catch (JSONException e) {
                // A missing key or wrong type anywhere in the reply lands here and shows the
                // connection toast.
                e.printStackTrace();
                Activity_Reservation.dismissProgressDialog();
                Toast.makeText(appContext, "Problem connecting to remote server. Check internet connection!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e(TAG, "onResponse: error requesting to start reserved trip");
            Toast.makeText(appContext, "Try again", Toast.LENGTH_SHORT).show();
            Activity_Reservation.dismissProgressDialog();
        }
    }

} // End of Fragment_Reservations_Single
