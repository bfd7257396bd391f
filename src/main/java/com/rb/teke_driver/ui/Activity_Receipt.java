/*
 * Shows the fare receipt for one finished trip and lets the driver rate the passenger. onCreate
 * looks up the trip by the "tripIdToUse" extra through the application's Common object, fills the
 * views from its values and resets the driver state to available. A change on the rating bar opens
 * showDialog, whose OK button hands the comment and stars to submitReview, which posts them when
 * online and closes the screen. Each close path here (the OK button, the up arrow, back, a submit
 * or a dialog failure) finishes with RESULT_OK and an intent that carries no extras.
 */
package com.rb.teke_driver.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.CommunicationConfig;
import com.rb.teke_driver.communication.FcmListenerService;
import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.communication.Utility_DataLoader;
import com.rb.teke_driver.communication.libraries.ConnectionDetector;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.Utility_Trips_Management;
import com.rb.teke_driver.controllers.libraries.ExceptionHandler;
import com.rb.teke_driver.controllers.statemachine.StateManager;
import com.rb.teke_driver.controllers.statemachine.UserState;
import com.rb.teke_driver.storage.DataObjects;
import com.rb.teke_driver.storage.assets_prefs.MySharedPreferences;
import com.rb.teke_driver.ui.components.SimpleDialogue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Activity_Receipt extends AppCompatActivity {

    private static final String TAG = "Activity_Receipt";
    TextView mClientView;
    TextView mDropoffView;
    TextView mPickupView;
    TextView mReceiptDateView;
    TextView mAmountTextView;
    DataObjects.DataObject_Trip tripObj;
    TextView mTripModeView;
    TextView mWaitingTime;
    TextView mTotalTime;
    RatingBar rateBar;
    /**
     * Read from preferences in onCreate; when true the rating bar and its row are hidden, so no
     * review can be started.
     */
    boolean manuallyBookedTrip = false;
    private ConnectionDetector connDetector;
    MySharedPreferences mySPreferencesManager;
    /**
     * Key under which onCreate stores false in the main preferences each time the receipt opens.
     */
    private static final String PREF_START_ON_RESUME = "r1";
    FcmListenerService fcmListenerService;
    public LinearLayout linearLayout;
    public SharedPreferences sPreferences;
    /**
     * Last star value taken from the receipt's rating bar; showDialog copies it into the dialog's
     * own bar when it is nonzero.
     */
    float userRating = 0;
    Activity_Main activity_main;
    /**
     * Becomes true once the review dialog is shown and false again when its OK button accepts a
     * rating; the rating listener checks it before opening a dialog.
     */
    private boolean overlayDialogShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set as the default handler for uncaught exceptions before the rest of onCreate runs, so
        // failures during setup also reach ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_receipt);
        fcmListenerService = new FcmListenerService();
        activity_main = new Activity_Main();
        Common myCommonClass = (Common) getApplication();

        connDetector = new ConnectionDetector(this);
        Log.v(TAG, "Start of: Activity_Receipt");
        Toolbar myToolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(myToolbar);

        // The try keeps a failure in action-bar setup from stopping the receipt from loading; the
        // title is hidden so the toolbar shows only the up arrow.
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mySPreferencesManager = new MySharedPreferences(this);
        manuallyBookedTrip = mySPreferencesManager.getSharedPreferences().getBoolean("manuallyBookedTrip", false);
        mySPreferencesManager.getMainEditor().putBoolean(PREF_START_ON_RESUME, false).apply();

        // The driver is put back into the available state as soon as the receipt opens, unless
        // already there, whatever way the trip ended.
        if(StateManager.getInstance().getState() != UserState.stateAvailable) {
            StateManager.getInstance().setState("Activity_Receipt on activity result",UserState.stateAvailable, false);
        }

        String tripId = getIntent().getStringExtra("tripIdToUse");
        Log.v(TAG, "Fetch trip with id received: " + tripId);

        // fetchTrip receives a caller label and the id; every value shown below is read from the
        // returned object.
        tripObj = myCommonClass.fetchTrip("Activity_Receipt", tripId);

        // Short day name, day, short month, year and 24-hour time; the US locale keeps day and
        // month names in English on any device.
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm", Locale.US);
        mAmountTextView = (TextView) findViewById(R.id.receipt_amnt);
        mReceiptDateView = (TextView) findViewById(R.id.receipt_date);
        mPickupView = (TextView) findViewById(R.id.receipt_pickup);
        mDropoffView = (TextView) findViewById(R.id.receipt_destination);
        mClientView = (TextView) findViewById(R.id.receipt_client);
        mTripModeView = (TextView) findViewById(R.id.receipt_trip_mode);
        mTotalTime = (TextView) findViewById(R.id.receipt_trip_total_time);
        mWaitingTime = (TextView) findViewById(R.id.receipt_trip_waiting_time);

        ((TextView) findViewById(R.id.okGotIt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        LinearLayout rateLinear = (LinearLayout) findViewById(R.id.rateView);
        rateBar = (RatingBar) findViewById(R.id.ratingBar);
        Log.d(TAG, "Manually booked trip id: " + manuallyBookedTrip);
        // Manually booked trips get no rating row; every other trip shows both the bar and its
        // container.
        if (!manuallyBookedTrip) {
            rateBar.setVisibility(View.VISIBLE);
            rateLinear.setVisibility(View.VISIBLE);
        } else {
            rateBar.setVisibility(View.GONE);
            rateLinear.setVisibility(View.GONE);
        }

        // Cost is shown with a KSH prefix; a missing or empty totalcost shows as KSH 0 and is
        // logged as an error.
        if(!TextUtils.isEmpty(tripObj.getValue("totalcost"))) {
            String tripCost = "KSH " + tripObj.getValue("totalcost");
            mAmountTextView.setText(tripCost);
        } else {
            Log.e(TAG, "Trip cost is empty for trip id: " + tripId);
            mAmountTextView.setText("KSH 0");
        }

        mPickupView.setText(tripObj.getValue("pickup"));
        mDropoffView.setText(tripObj.getValue("destination"));

        // The name field of the passengerDetails JSON wins; when that string is empty, is not
        // valid JSON or lacks name, the employeename value is used instead.
        String passengerDetails = tripObj.getValue("passengerDetails");
        String passengerName;
        if(!TextUtils.isEmpty(passengerDetails)) {
            JSONObject passObj;
            try {
                passObj = new JSONObject(passengerDetails);
                if(passObj.has("name")) {
                    passengerName = passObj.getString("name");
                } else {
                    passengerName = tripObj.getValue("employeename");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                passengerName = tripObj.getValue("employeename");
            }
        } else {
            passengerName = tripObj.getValue("employeename");
        }

        Log.e(TAG, "Client name: " + passengerName);

        // Placeholder values such as the text "null" or "0" are treated like an empty name, so the
        // receipt then shows Guest.
        if(TextUtils.isEmpty(passengerName) || passengerName.equals("null") || passengerName.equals("0") || passengerName.length() < 1) {
            passengerName = "Guest";
        }

        mClientView.setText(passengerName);

        Log.w(TAG, "Set trip mode as: " + tripObj.getValue("tripMode"));
        Log.e(TAG, "Details: " + tripObj.getValue("details"));

        // Only corporate trips reveal the corporate-name row, with a fallback label when the name
        // is empty; for other modes the row keeps its layout visibility.
        if(tripObj.getValue("tripMode").equals("corporate")) {
            LinearLayout showCorporateName = (LinearLayout) findViewById(R.id.showcoporate);
            showCorporateName.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.corporatename)).setText(TextUtils.isEmpty(tripObj.getValue("corporateName")) ? "No corporate name" : tripObj.getValue("corporateName"));
        }

        // An empty tripMode falls back to a label from the string resources.
        if(!TextUtils.isEmpty(tripObj.getValue("tripMode"))) {
            mTripModeView.setText(tripObj.getValue("tripMode"));
        } else {
            mTripModeView.setText(getString(R.string.pers_or_corporate));
        }

        // The receipt date is the moment the screen opens, not a time stored with the trip.
        mReceiptDateView.setText(fmt.format(new Date()));

        // Both times are whole seconds held as strings. Under 60 they print raw, so "45" gives "45
        // s"; from 60 up properSecondsDisplay splits them, so 125 gives "2 m 5 s"; an empty value
        // shows "0".
        String totalTime = tripObj.getValue("totalTime");
        String theWaitingTime = tripObj.getValue("waitingTime");

        if(!TextUtils.isEmpty(totalTime)) {
            if(Long.parseLong(totalTime) >= 60) {
                mTotalTime.setText(Activity_Receipt.properSecondsDisplay(Long.parseLong(totalTime)));
            } else {
                mTotalTime.setText(totalTime + " s");
            }
        } else {
            mTotalTime.setText("0");
        }

        Log.v(TAG, "TOTAL Waiting time: " + theWaitingTime);

        // Writes both raw time values to the app's local log table; the database is opened and
        // closed around this single write, and any failure is only printed.
        try {
            myCommonClass.getDB().open();
            myCommonClass.getDB().saveALog(TAG + " DISPLAY", "TOTAL TIME: " + totalTime + " and waiting: " + theWaitingTime, String.valueOf(System.currentTimeMillis()));
            myCommonClass.getDB().close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if(!TextUtils.isEmpty(theWaitingTime)) {
            if(Long.parseLong(theWaitingTime) >= 60) {
                mWaitingTime.setText(Activity_Receipt.properSecondsDisplay(Long.parseLong(theWaitingTime)));
            } else {
                mWaitingTime.setText(theWaitingTime + " s");
            }

        } else {
            mWaitingTime.setText("0");
        }

        // The first change on the receipt's bar stores the stars, removes this listener and locks
        // the bar to indicator-only, so later touches cannot reopen the dialog; the review itself
        // is finished inside showDialog.
        rateBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                userRating = ratingBar.getRating();
                if(!overlayDialogShowing) {
                    rateBar.setOnRatingBarChangeListener(null);
                    rateBar.setIsIndicator(true);
                    showDialog();
                }
            }
        });

        // 1.5 seconds after creation the shared Utility_Trips_Management.receiptLoaded flag is
        // cleared; the Handler is bound to the thread running onCreate, so the flag is written on
        // the UI thread.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    Utility_Trips_Management.receiptLoaded = false;
                } catch (Exception ne) {
                    ne.printStackTrace();
                }
            }

        };

        handler.postDelayed(runnable, (long) (1.5 * 1000));
    }

    /**
     * Turns a second count into hour, minute and second text, dropping leading zero units. Any
     * value from 1 to 59 returns "1 m". Otherwise the variable named seconds first holds whole
     * minutes and secs the leftover seconds, then minutes holds whole hours and seconds the
     * leftover minutes. Example 3725: seconds=62, secs=5, then minutes=1, seconds=2, giving "1 h 2
     * m 5 s". Zero gives "0 s".
     */
    public static String properSecondsDisplay(long secs) {
        long seconds = 0;

        if(secs > 0 && secs < 60) {
            return "1 m";
        } else {
            // minutes
            seconds = secs / 60;
            secs = secs - (seconds*60);

            // hours
            long minutes = (seconds / 60);
            seconds = seconds - (minutes*60);
            if(minutes == 0 && seconds == 0) {
                return secs + " s";
            } else if(minutes == 0) {
                return seconds + " m " + secs + " s";
            } else {
                return minutes + " h " + seconds + " m " + secs + " s";
            }
        }
    }

    /**
     * Returns true without inflating any menu, so the toolbar carries no items apart from the up
     * arrow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar up arrow closes the receipt the same way as the back key.
        if (id == android.R.id.home) {

            Log.v(TAG, "Calling back press next");

            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Overrides the default so closing always reports RESULT_OK to the caller; the OK button and
     * the up arrow both route here.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "OnBackPressed");
        Intent backIntent = new Intent();
        setResult(Activity.RESULT_OK, backIntent);
        finish();
    }

    /**
     * Builds the review dialog from template_review_client inside a SimpleDialogue. Inflation uses
     * the receipt's root only for layout parameters and does not attach the view. Any exception
     * while building or showing the dialog closes the receipt with RESULT_OK, so no review is sent
     * in that case.
     */
    private void showDialog() {
        Log.v(TAG, "In show dialog method");

        final EditText description;
        final RatingBar ratingBar;
        TextView mOkBtn;
        try {
            final SimpleDialogue dialogue = new SimpleDialogue(Activity_Receipt.this);
            dialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogue.setCancelable(true);
            final ViewGroup rootView = (ViewGroup) findViewById(R.id.receiptView);
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.template_review_client, rootView, false);
            description = (EditText) row.findViewById(R.id.description);
            description.setHintTextColor(Color.GRAY);
            ratingBar = (RatingBar) row.findViewById(R.id.ratingBar);
            // Carries over the stars the driver picked on the receipt; zero leaves the dialog bar
            // at its layout default.
            if(userRating != 0) {
                ratingBar.setRating(userRating);
            }
            mOkBtn = (TextView) row.findViewById(R.id.ok_click);

            Log.v(TAG, "Next, set on click listener");
            mOkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.v(TAG, "Next, collect and submit review");

                    String comment = "";
                    if(description.getText() != null) {
                        comment = description.getText().toString();
                    }

                    String rating = String.valueOf(ratingBar.getRating());

                    Log.v(TAG, "Provided rating is: " + rating + " and review is: " + comment);

                    // The rating comes from a float, so "0.0" means no stars. With no rating the
                    // dialog stays open beside the toast.
                    if(!TextUtils.isEmpty(rating) && !rating.equals("0.0")) {
                        // On a valid rating the dialog is dismissed before submitting, because
                        // submitReview finishes the activity.
                        dialogue.dismiss();
                        overlayDialogShowing = false;
                        submitReview(comment, rating);
                    } else {
                        Toast.makeText(Activity_Receipt.this, "Please provide a rating", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // A view that already has a parent cannot be set as dialog content, so row is detached
            // from any parent; when it has none, the null parent throws and the exception is
            // ignored.
            try {
                ViewGroup parentView = (ViewGroup) row.getParent();
                parentView.removeView(row);
            } catch (Exception npe) {/* Do nothing */}

            Log.v(TAG, "Next, show the dialogue");

            dialogue.setContentView(row);
            dialogue.show();

            // Set only after show returns, so a failure above leaves the flag false.
            overlayDialogShowing = true;
        } catch (Exception ne) {
            ne.printStackTrace();
            Intent backIntent = new Intent();
            setResult(Activity.RESULT_OK, backIntent);
            finish();
        }
    }

    /**
     * Sends the driver's comment and star value for the current trip. The three values go into a
     * JSON array in the order comment, rating, trip _id, and processDataForRating reshapes them
     * for the "rate" action. The "Review sent" toast appears before any network call and whether
     * or not one is made; when offline, no request is made here.
     */
    public void submitReview(String review, String rating) {
        Log.v(TAG, "In start of submitting review method");
        JSONArray jsonReviewKeys = new JSONArray();
        jsonReviewKeys.put(review);
        jsonReviewKeys.put(rating);
        jsonReviewKeys.put(tripObj.getValue("_id"));
        JSONArray objReview = Utility_DataLoader.getInstance().processDataForRating(jsonReviewKeys, "rate");

        Toast.makeText(Activity_Receipt.this, "Review sent", Toast.LENGTH_SHORT).show();

        if (connDetector.isConnectedToInternet()) {
            //send review to server
                Map<String , String> sendInfo = new HashMap<>();
            sendInfo.put(CommunicationConfig.COMM_REQUESTDATA, objReview.toString());

            // Posts the array under the request-data key to the configured pureHTTPUrl and expects
            // a string reply; a JSON object with status "00" counts as success, anything else is
            // only logged.
            HTTPUtility.getInstance().openConnection("tripsUtilityGoUnavailable",CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING,sendInfo, new Common.ResponseListener<String>(){
                @Override public void getResult(String returnedData) {
                    //handle the returned data
                    Log.d(TAG, "Response from rate is in. Going to process");
                    try {
                        Object json = new JSONTokener(returnedData).nextValue();
                        if (json instanceof JSONObject) {
                            JSONObject jsonResult = new JSONObject(returnedData);
                            String status = jsonResult.getString("status");
                            if (status != null && status.equals("00")) {
                                Log.v(TAG, "Process was successful");

                                Toast.makeText(Activity_Receipt.this, "Rating successful", Toast.LENGTH_SHORT).show();

                            } else {
                                Log.e(TAG, "Generic error with status: " + status);
                            }
                        } else {
                            Log.e(TAG, "Response is not an object: " + returnedData);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        // The activity finishes right after starting the request, without waiting for its reply.
        Intent backIntent = new Intent();
        setResult(Activity.RESULT_OK, backIntent);
        finish();
    }
}
