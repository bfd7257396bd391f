/*
 * Shows the details of one past trip and lets the driver check or confirm a mobile money payment
 * for it. onCreate prepares a spinner progress dialog, a reusable success toast and a connectivity
 * detector. It then loads the trip in one of two ways: from local storage when a "tripId" extra is
 * present, or by parsing a "tripObject" JSON extra. initView fills the views from whichever of the
 * two fields got set. CheckPayment and setaspaid both send the transaction code shown in
 * transCodeView as a JSON POST and handle the reply in a Common.ResponseListener. setaspaid first
 * asks for confirmation, and both show the progress dialog while waiting.
 */
package com.rb.teke_driver.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.CommunicationConfig;
import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.communication.Payment_Notification;
import com.rb.teke_driver.communication.Utility_DataLoader;
import com.rb.teke_driver.communication.libraries.ConnectionDetector;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.Service_BackgroundPolls;
import com.rb.teke_driver.controllers.libraries.ExceptionHandler;
import com.rb.teke_driver.storage.DataObjects;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_History_Single extends AppCompatActivity {
    /**
     * Used as the log tag and also passed as the caller tag to Common's fetchTrip and
     * fetchCurrentUser lookups.
     */
    private static String TAG = "Act_Hist_Single";
    Toast toast;
    /**
     * Set only when a non-empty "tripId" extra arrives; initView checks this source before
     * oneTripJSONObject.
     */
    DataObjects.DataObject_Trip oneTripObject;
    /**
     * Parsed from the "tripObject" extra, and only when no trip id was given.
     */
    JSONObject oneTripJSONObject;
    String tripId;
    private Common myCommonClass;
    ProgressDialog progressDialog;
    /**
     * Filled from the JSON "status" field in initView and compared against "cancelled" there.
     */
    public String TripStatus;
    ConnectionDetector connDetector;
    /**
     * Its text is the transaction id that both payment requests send as "transId". It comes from
     * "_id" for stored trips or "transCode" for JSON trips, so initView must run before either
     * button is used.
     */
    TextView transCodeView;
    /**
     * Filled field by field from the "data" object of a check-payment reply.
     */
    Payment_Notification payment_notification = new Payment_Notification();
    /**
     * Only assigned when the payment object has a "paymentMode" key.
     */
    String paymentStatus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history_single);

        // Casts the application object, so the app must be configured with Common as its
        // Application class or this throws ClassCastException.
        myCommonClass = (Common) getApplication();

        Toolbar myToolbar = (Toolbar) findViewById(R.id.appToolbar);

         // Built here but not shown; CheckPayment and setaspaid call show() on this same instance.
         progressDialog = new ProgressDialog(this);

        progressDialog.setMessage("Requesting payment");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        Runnable progressRunnable = new Runnable() {

            @Override
            public void run() {
                progressDialog.cancel();
            }
        };


        Handler pdCanceller = new Handler();
        // Posted once from onCreate, so the 10000 ms countdown runs from screen creation, not from
        // a later progressDialog.show() in a payment request.
        pdCanceller.postDelayed(progressRunnable, 10000);

        // Created once and reused: setaspaid shows this toast after a successful mark-paid reply.
        toast = Toast.makeText(getApplicationContext(), "Successfully marked this trip as paid", Toast.LENGTH_LONG);
        View view = toast.getView();

        view.setBackgroundResource(R.drawable.textinputborder);
        toast.setView(view);

        connDetector = new ConnectionDetector(getApplicationContext());

        // Setup handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        setSupportActionBar(myToolbar);

        // getSupportActionBar can return null, so the up-arrow setup is guarded.
        if(getSupportActionBar()!=null ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // See if we were given an id
        tripId = getIntent().getStringExtra("tripId");
        // TextUtils.isEmpty treats a missing extra (null) and "" alike, so both fall through to
        // the JSON-object branch.
        if (!TextUtils.isEmpty(tripId)) {
            // If this lookup gives null, initView sets no fields, because oneTripJSONObject is
            // also still null.
            oneTripObject = myCommonClass.fetchTrip(TAG, tripId);
            initView();
        } else {
            Log.e(TAG, "No trip id; try to get object");
            try {
                // A parse failure is caught below and initView is never called, so the layout
                // keeps its default texts.
                oneTripJSONObject = new JSONObject(getIntent().getStringExtra("tripObject"));
                initView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

    /**
     * Fills the layout from oneTripObject if set, otherwise from oneTripJSONObject. Only the JSON
     * branch decides payment-button visibility and loads the map image.
     */
    private void initView() {

        TextView txtName = (TextView) findViewById(R.id.txtName);
        TextView txtPickup = (TextView) findViewById(R.id.text_pickup);
        transCodeView = (TextView) findViewById(R.id.transCodeView);
        TextView txtDestination = (TextView) findViewById(R.id.text_destination);
        TextView txtDateTime = (TextView) findViewById(R.id.pickUpDateTime);
        TextView dropOffDateTimeView = (TextView) findViewById(R.id.dropOffDateTime);
        TextView txtStatus = (TextView) findViewById(R.id.text_status);
        TextView txtAmount = (TextView) findViewById(R.id.text_amount);
        TextView distance = (TextView) findViewById(R.id.distance);
        ImageView mapImageView = (ImageView) findViewById(R.id.mapView);

        String passengerName;
        if(oneTripObject != null) {
            // Passenger name

            String passengerInfo = oneTripObject.getValue("passengerDetails");
            // Name fallback order: "name" inside the passengerDetails JSON, then "employeename" if
            // that JSON is empty or unparsable, then the guest string if both are empty.
            if (!TextUtils.isEmpty(passengerInfo)) {
                try {
                    passengerName = new JSONObject(passengerInfo).getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                    passengerName = oneTripObject.getValue("employeename");
                }
            } else {
                passengerName = oneTripObject.getValue("employeename");
            }
            if (!TextUtils.isEmpty(passengerName))
                txtName.setText(passengerName);
            else
                txtName.setText(getString(R.string.guest));

            transCodeView.setText(oneTripObject.getValue("_id"));
            txtPickup.setText(oneTripObject.getValue("pickup"));
            txtDestination.setText(oneTripObject.getValue("destination"));
            txtDateTime.setText(oneTripObject.getValue("date"));
            dropOffDateTimeView.setText(oneTripObject.getValue("time"));
            distance.setText(oneTripObject.getValue("distance"));
            Log.e(TAG,"TRIPSTATUS :"+ oneTripObject.getValue("status"));

            // A stored status of "old" is shown as the cancelled string; any other value is shown
            // as stored.
            if (oneTripObject.getValue("status").equals("old")){
                txtStatus.setText(getString(R.string.cancelled));
            }else {
                txtStatus.setText(oneTripObject.getValue("status"));
            }
            // Stored costs are shown without a currency prefix, and an empty cost shows "0".
            if(!TextUtils.isEmpty(oneTripObject.getValue("totalcost")))
                txtAmount.setText(oneTripObject.getValue("totalcost"));
            else
            txtAmount.setText("0");

        }

        else if (oneTripJSONObject != null) {
            Log.w(TAG,"Next, draw data from JSON Object: " + oneTripJSONObject);



            try {
                // getJSONObject throws if "client" or "payment" is absent. Control then jumps to
                // the catch at the end of the branch, and every view below stays unset.
                JSONObject clientJsonObject = oneTripJSONObject.getJSONObject("client");
                JSONObject paymentObject = oneTripJSONObject.getJSONObject("payment");
                //Get the client

                String clientName = "";

                // Only the first name is used, so a client with no or an empty "firstName" shows
                // as guest.
                if(clientJsonObject.has("firstName")&& !TextUtils.isEmpty(clientJsonObject.getString("firstName"))) {

                    clientName += clientJsonObject.getString("firstName");

                }

                Log.e(TAG,"MENAME"+clientName);
                if (!TextUtils.isEmpty(clientName))
                    txtName.setText(clientName);
                else
                    txtName.setText(getString(R.string.guest));
                // A missing "transCode" also throws here, leaving later views empty and
                // transCodeView without the id the payment requests need.
                transCodeView.setText(oneTripJSONObject.getString("transCode"));

                if(!TextUtils.isEmpty(oneTripJSONObject.getString("pickup"))) {
                    txtPickup.setText(oneTripJSONObject.getString("pickup"));

            } else{
                txtPickup.setText("");
            }

                if(!TextUtils.isEmpty(oneTripJSONObject.getString("destination"))) {
                    txtDestination.setText(oneTripJSONObject.getString("destination"));

            } else{
                txtDestination.setText("");
            }
                // An empty distance shows the fixed text "0 Km".
                if(!TextUtils.isEmpty(oneTripJSONObject.getString("distance"))) {
                    distance.setText(oneTripJSONObject.getString("distance"));

            } else{
                distance.setText("0 Km");
            }

                // Payment buttons stay visible only for unpaid mobile_money trips. Any other mode
                // hides both buttons, and mobile_money with status "paid" hides them too. If
                // "paymentMode" is absent, this block leaves them as the layout defines them. A
                // payment with a mode but no "status" key throws on the next getString and aborts
                // the rest of initView.
                if (paymentObject.has("paymentMode")){
                    String paymentMode = paymentObject.getString("paymentMode");
                    paymentStatus = paymentObject.getString("status");
                    Log.e(TAG,"PaymentFound: " + paymentMode);
                    if(!paymentMode.equals("mobile_money")){
                        Button mpesa_button =( Button)findViewById(R.id.mpesabutton);
                        Button confirm_payment_button =( Button)findViewById(R.id.confirmpayment);
                        mpesa_button.setVisibility(View.GONE);
                        confirm_payment_button.setVisibility(View.GONE);

                    }else if (paymentStatus.equals("paid")){
                        Button mpesa_button =( Button)findViewById(R.id.mpesabutton);
                        Button confirm_payment_button =( Button)findViewById(R.id.confirmpayment);
                        confirm_payment_button.setVisibility(View.GONE);
                        mpesa_button.setVisibility(View.GONE);

                    }
                }

                // "startTime" must be present: getString throws for a missing key, which ends the
                // whole branch.
                if(!TextUtils.isEmpty(oneTripJSONObject.getString("startTime"))) {
                    Log.v(TAG,"Start time from server: " + oneTripJSONObject.getString("startTime"));
                    SimpleDateFormat dateFormatter;
                    Date theDate;
                    String theDateFriendly = "";
                    try {
                        String dateStr = oneTripJSONObject.getString("startTime");
                        // The pattern needs seconds followed directly by a numeric zone offset
                        // such as +0300. A value with fractional seconds between them fails to
                        // parse; the ParseException is caught and the view gets "".
                        dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.getDefault());
                        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

                        // The strings "null" and "0" are treated like an empty value and leave
                        // theDateFriendly as "".
                        if(!TextUtils.isEmpty(dateStr) && !dateStr.equals("null") && !dateStr.equals("0")) {
                            theDate = dateFormatter.parse(dateStr);
                            // getFriendlyDate receives the parsed instant as epoch milliseconds.
                            theDateFriendly = myCommonClass.getFriendlyDate(theDate.getTime());
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    txtDateTime.setText(theDateFriendly);
                } else {
                    txtDateTime.setText("");
                }

                // Same parsing rules as the start time, applied to "endTime" for the drop-off
                // view.
                if(!TextUtils.isEmpty(oneTripJSONObject.getString("endTime"))) {
                    Log.v(TAG,"End time from server: " + oneTripJSONObject.getString("endTime"));
                    SimpleDateFormat dateFormatter;
                    Date theDate;
                    String theDateFriendly = "";
                    try {
                        String dateStr = oneTripJSONObject.getString("endTime");
                        dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.getDefault());
                        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

                        if(!TextUtils.isEmpty(dateStr) && !dateStr.equals("null") && !dateStr.equals("0")) {
                            theDate = dateFormatter.parse(dateStr);
                            theDateFriendly = myCommonClass.getFriendlyDate(theDate.getTime());
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    dropOffDateTimeView.setText(theDateFriendly);
                } else {
                    dropOffDateTimeView.setText("");
                }



                // A missing or empty status shows "....." instead.
                if(oneTripJSONObject.has("status") && !TextUtils.isEmpty(oneTripJSONObject.getString("status"))) {
                    TripStatus = oneTripJSONObject.getString("status");
                    txtStatus.setText(TripStatus);

                    // For cancelled trips, mobile money buttons are hidden even when the payment
                    // is still unpaid.
                    if(TripStatus.equals("cancelled")){

                        // A missing "paymentMode" counts as no mobile money payment.
                        if(paymentObject.optString("paymentMode").equals("mobile_money")){

                            Button mpesa_button =( Button)findViewById(R.id.mpesabutton);
                            Button confirm_payment_button =( Button)findViewById(R.id.confirmpayment);
                            confirm_payment_button.setVisibility(View.GONE);
                            mpesa_button.setVisibility(View.GONE);


                        }

                    }

                } else {
                    txtStatus.setText(".....");
                }
                // The cost gets a "KSH " prefix, so a tripCost of "450" shows "KSH 450". A missing
                // or empty value uses the ksh_0 string resource.
                if(oneTripJSONObject.has("tripCost") && !TextUtils.isEmpty(oneTripJSONObject.getString("tripCost"))) {
                    txtAmount.setText("KSH " + oneTripJSONObject.getString("tripCost"));

                } else {
                    txtAmount.setText(getString(R.string.ksh_0));
                }
                // The map image is optional; without "mapImageUrl" the ImageView keeps its layout
                // default.
                if (oneTripJSONObject.has("mapImageUrl") && !TextUtils.isEmpty(oneTripJSONObject.getString("mapImageUrl"))) {
                    try {
                        String imgUrl = oneTripJSONObject.getString("mapImageUrl");

                        Log.v(TAG, "Display map image from: " + imgUrl);

                        RequestOptions myOptions = new RequestOptions()
                                .centerCrop()
                                .fitCenter()
                                .dontAnimate()
                                .dontTransform();

                        // load the image to the view
                        Glide.with(this)
                                .load(imgUrl)
                                .apply(myOptions)
                                .into(mapImageView);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }catch (JSONException e) {
                e.printStackTrace();

            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home id is the up arrow enabled in onCreate, and it behaves like the back key.
        if (id == android.R.id.home) {
            Log.v(TAG, "Calling back press next");
            onBackPressed();
            return true;
        }

        // Any other menu item is passed to the default handling.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Click handler bound from the layout. The progress dialog is shown before the connectivity
     * check; when offline it is dismissed again and a toast appears.
     */
    public void CheckPayment(View view) {
        // The user's stored "email" goes into the request payload.
        DataObjects.DataObject_User currUser = myCommonClass.fetchCurrentUser(TAG);
        progressDialog.show();
        // Post the data
        if(connDetector.isConnectedToInternet()) {
            // The payload carries the shown transaction code, a "clientPrompt" flag, app version,
            // IMEI, email, app type and a 5-character random UUID field. Keys come from
            // CommunicationConfig where defined.
            JSONObject data = new JSONObject();
            try {
                data.put("transId", transCodeView.getText().toString());
                data.put("transType", "check-mpesa-payment");
                data.put(CommunicationConfig.TAG_APP_VERSION, myCommonClass.getAppVersionName());
                data.put("clientPrompt", "true");

                data.put(CommunicationConfig.TAG_IMEI, myCommonClass.getImeinumber());
                data.put(CommunicationConfig.TAG_EMAIL, currUser.getValue("email"));
                data.put(CommunicationConfig.TAG_APP_TYPE, "driver");
                data.put(CommunicationConfig.TAG_UUID, Utility_DataLoader.randomString(5));
            } catch (Exception e) {
                e.printStackTrace();
            }

            Map<String, String> querryMap = new HashMap<>();
            querryMap.put(CommunicationConfig.COMM_REQUESTDATA, data.toString());

            // Send request with dataset
            HTTPUtility theRequest = HTTPUtility.getInstance();
            // The reply arrives later through getResult; this method returns right after issuing
            // the request.
            theRequest.openConnection(
                    "check-mpesa-payment",
                    CommunicationConfig.getUrl("pureHTTPUrl"),
                    CommunicationConfig.COMM_METHOD_POST,
                    CommunicationConfig.COMM_RETURN_STRING,
                    querryMap,
                    new Common.ResponseListener<String>() {
                        @Override
                        public void getResult(String result) {
                            Log.v(TAG,"Process the response: " + result);
                            // Dismissed before parsing so the spinner closes even when the reply
                            // is not valid JSON.
                            progressDialog.dismiss();

                            try {

                                JSONObject response = new JSONObject(result);


                                // The reply must hold a "data" object with transId, amount, pickup
                                // and destination. Any missing key throws JSONException, which is
                                // caught below, and no navigation happens.
                                JSONObject responseObject = response.getJSONObject("data");
                                Log.v(TAG,"Process the response: " + response);
                                Log.v(TAG,"Process the response: " + responseObject);

                                String transId = responseObject.getString("transId");
                                Log.e(TAG,"Payment Notification Transid: " + transId);
                                payment_notification.setTransId(transId);
                                String paymentAmount = responseObject.getString("amount");
                                Log.e(TAG,"Payment Notification Amount: " + paymentAmount);
                                payment_notification.setAmount(paymentAmount);

                                String pickup = responseObject.getString("pickup");
                                Log.e(TAG,"Payment Notification Pickup: " + pickup);
                                payment_notification.setPiclup(pickup);

                                String destination = responseObject.getString("destination");
                                Log.e(TAG,"Payment Notification Dropoff: " + destination);
                                payment_notification.setDestination(destination);

                                // A transId whose text is the literal "null" skips the dashboard
                                // step.
                                if (!transId.equals(null) && !transId.equals("null")) {

                                    // Navigation happens only when the dashboard is not already
                                    // visible and the background polling service flag is set;
                                    // otherwise the parsed values just stay in
                                    // payment_notification.
                                    boolean dashboardVisible = myCommonClass.isDashboardVisible();
                                    if (!dashboardVisible) {
                                        if (Service_BackgroundPolls.bgServiceRunning) {

                                            // Bring up the dashboard and notify it of the payment
                                            Intent visibleIntent = new Intent(getApplicationContext(), Activity_Dashboard.class);
                                            visibleIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            // The broadcast is sent before the dashboard is
                                            // started.
                                            sendReassignedViewBroadCast();
                                            // FLAG_ACTIVITY_NEW_TASK is required because the
                                            // intent is started from the application context
                                            // rather than an activity.
                                            visibleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(visibleIntent);

                                        }
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    }
            );
            // Logged after the request is issued, so it does not show whether it succeeded.
            Log.e(TAG, "Checking mpesa payment: " + querryMap);
        } else {
            // Closes the dialog opened a few lines earlier, since no request will dismiss it.
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), "No internet Connection", Toast.LENGTH_LONG).show();
        }


    }
    /**
     * Sends a local in-process broadcast with action "broadcastDashboardActions" and extra filter
     * "paymentnotification". Only receivers registered through LocalBroadcastManager get it.
     */
    private void sendReassignedViewBroadCast() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent mIntent = new Intent("broadcastDashboardActions");
        mIntent.putExtra("filter", "paymentnotification");
        broadcastManager.sendBroadcast(mIntent);
    }

    /**
     * Layout click handler that asks for confirmation, then posts a "mark-trip-paid" request for
     * the shown transaction code.
     */
    public void setaspaid(View view) {

        // setCancelable(false) means back or an outside touch cannot dismiss the dialog; only Yes
        // or No closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Ride Driver")
                .setMessage("Are you sure you want to mark this trip as paid ?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Shown before the connectivity check; when offline it is dismissed again.
                        progressDialog.show();


                        // Declared final so the anonymous listener below can capture it.
                        final DataObjects.DataObject_User currUser = myCommonClass.fetchCurrentUser(TAG);

                        // Post the data
                        if (connDetector.isConnectedToInternet()) {
                            JSONObject data = new JSONObject();
                            try {
                                // Same payload as CheckPayment except for the transType, and there
                                // is no "clientPrompt" field.
                                data.put("transId", transCodeView.getText().toString());
                                data.put("transType", "mark-trip-paid");
                                data.put(CommunicationConfig.TAG_APP_VERSION, myCommonClass.getAppVersionName());
                                data.put(CommunicationConfig.TAG_IMEI, myCommonClass.getImeinumber());
                                data.put(CommunicationConfig.TAG_EMAIL, currUser.getValue("email"));
                                data.put(CommunicationConfig.TAG_APP_TYPE, "driver");
                                data.put(CommunicationConfig.TAG_UUID, Utility_DataLoader.randomString(5));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Map<String, String> querryMap = new HashMap<>();
                            querryMap.put(CommunicationConfig.COMM_REQUESTDATA, data.toString());

                            // Send request with data
                            HTTPUtility theRequest = HTTPUtility.getInstance();
                            theRequest.openConnection(
                                    "check-mpesa-payment",
                                    CommunicationConfig.getUrl("pureHTTPUrl"),
                                    CommunicationConfig.COMM_METHOD_POST,
                                    CommunicationConfig.COMM_RETURN_STRING,
                                    querryMap,
                                    new Common.ResponseListener<String>() {
                                        @Override
                                        public void getResult(String result) {

                                            progressDialog.dismiss();
                                            Log.v(TAG, "Process the response: " + result);
                                            try {
                                                JSONObject response = new JSONObject(result);

                                                // Only a top-level status of "00" counts as success.
                                                // It shows the prepared toast and hides both payment
                                                // buttons; any other status changes nothing on
                                                // screen.
                                                final String respstatus = response.getString("status");
                                                if (respstatus.equals("00")) {
                                                    toast.show();
                                                    Button mpesa_button =( Button)findViewById(R.id.mpesabutton);
                                                    Button confirm_payment_button =( Button)findViewById(R.id.confirmpayment);
                                                    mpesa_button.setVisibility(View.GONE);
                                                    confirm_payment_button.setVisibility(View.GONE);

                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }



                                        }
                                    }
                            );
                            Log.e(TAG, "Setting Trip As Paid: " + querryMap);
                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "No internet Connection", Toast.LENGTH_LONG).show();
                        }

                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Closes the confirmation without sending anything.
                        dialog.cancel();
                    }
                });
        // Creates the dialog from the builder and displays it.
        builder.show();


    }
    }
