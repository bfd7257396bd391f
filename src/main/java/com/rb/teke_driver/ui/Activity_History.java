/*
 * Loads the driver's trip history from the server one page at a time and shows it in a vertical
 * list, switching between separate loading, no-data and no-internet views. onCreate maps the
 * views, sets the end-date text and click handlers, then calls displayFromServer, which posts a
 * JSON request through HTTPUtility only when a connection is present. A response with status "00"
 * goes to processServerResponse. That method appends the records to the static tripObjects list,
 * creates Adapter_History_Server or notifies it, and adds a scroll listener that asks for the next
 * page when the last row comes into view. Failed requests pass through retryPageLater to undo the
 * page step. onDestroy resets the shared list, the adapter and the page counter.
 */
package com.rb.teke_driver.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.CommunicationConfig;
import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.communication.Utility_DataLoader;
import com.rb.teke_driver.communication.libraries.ConnectionDetector;
import com.rb.teke_driver.controllers.Adapter_History_Server;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.libraries.ExceptionHandler;
import com.rb.teke_driver.storage.DataObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
This is the Activity_History class for all history data
*/
public class Activity_History extends AppCompatActivity {
    public static final String ACCOUNT = "default_account";
    /**
     * Static and public, so collected trips outlive a single activity instance; onDestroy swaps in
     * an empty list so the next visit starts without stale rows.
     */
    static public ArrayList<JSONObject> tripObjects = new ArrayList<>();
    private static String TAG = "Activity_History";
    private static String startDate = "0";
    private static String endDate = "0";
    private static long filterStart = 0;
    private static long filterEnd = 0;
    //Recycler views and adapters
    Adapter_History_Server AD_Hist_Server;
    LinearLayoutManager mLayoutManager;
    RecyclerView dataList;
    LinearLayout progressWrapper;
    LinearLayout noDataWrapper;
    LinearLayout noInternetWrapper;
    TextView viewNotices;
    private Button startDateBtn;
    private Button endDateBtn;
    Context appContext;
    private View snackBarView;
    /**
     * Zero-based page index sent as TAG_PAGE; each page asks for limitToLoad rows.
     */
    private int pageToLoad = 0;
    private int limitToLoad = 10;
    /**
     * Set by the scroll listener when it asks for a page and cleared once that response is
     * handled. It blocks a second page request while one is pending, and tells retryPageLater
     * whether a page step must be undone.
     */
    private boolean loadingUnderway = false;
    private ConnectionDetector connDetector;
    DataObjects.DataObject_Trip oneTripObject;

    private Common myCommonClass;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_history);

        //Mapping to layout elements
        appContext = this;
        snackBarView = findViewById(R.id.history);

        // The cast throws ClassCastException unless the running Application object is a Common.
        myCommonClass = (Common)getApplication();
        connDetector = new ConnectionDetector(appContext);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        progressWrapper = (LinearLayout) findViewById(R.id.progressWrapper);
        noDataWrapper = (LinearLayout) findViewById(R.id.noDataWrapper);
        noInternetWrapper = (LinearLayout) findViewById(R.id.noInternetWrapper);
        dataList = (RecyclerView) findViewById(R.id.tripsList);
        viewNotices = (TextView) findViewById(R.id.viewNotices);
        startDateBtn = (Button) findViewById(R.id.startDateView);
        endDateBtn = (Button) findViewById(R.id.endDateView);
        //Ideal objects for the list view
        dataList.setHasFixedSize(false);
        //Setup the layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        //Setup the layout manager
        mLayoutManager.setAutoMeasureEnabled(true);
        dataList.setLayoutManager(mLayoutManager);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        //Update the end fields:
        endDate = myCommonClass.getMySQLDate((System.currentTimeMillis()+600000), false);
        endDateBtn.setText(endDate);

        //Attach the onClick listeners
        ViewClickHandler viewClickHandler = new ViewClickHandler();
        // The buttons and the panel get small numeric ids so ViewClickHandler can switch on
        // constants. After this, findViewById with their layout ids no longer finds these three
        // views.
        startDateBtn.setId(1);
        endDateBtn.setId(2);
        noInternetWrapper.setId(3);
        startDateBtn.setOnClickListener(viewClickHandler);
        endDateBtn.setOnClickListener(viewClickHandler);
        noInternetWrapper.setOnClickListener(viewClickHandler);

        displayFromServer();
    }

    /*
     * ---------------------
     * Layout Helper Functions
     * ---------------------
     */

    //Click listener class for all buttons
    private class ViewClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Log.e(TAG,"ButtonClickHandler.onClick() with button id " + v.getId());
            // Only id 3, the no-internet panel, acts on a tap: it retries displayFromServer with
            // the current page.
            switch (v.getId()) {
                case 3:
                    //This is a view that allows reloading of data.
                    displayFromServer();
                    break;
            }
        }
    }

    private void displayFromServer() {
        Log.v(TAG, "Start of displayFromServer method");
        // The offline branch further down sends no request and only updates the views.
        if (connDetector.isConnectedToInternet()) {
            progressWrapper.setVisibility(View.VISIBLE);
            JSONObject jsonRequestObject = new JSONObject();
            // A JSONException here is only printed, and the request still goes out with whatever
            // fields were added before the failure.
            try {
                jsonRequestObject.put(CommunicationConfig.TAG_EMAIL,
                        myCommonClass.fetchCurrentUser(TAG).getValue("email"));
                jsonRequestObject.put(CommunicationConfig.TAG_TRANS_TYPE, "driver-trip-history");
                jsonRequestObject.put(CommunicationConfig.TAG_PAGE, pageToLoad);
                jsonRequestObject.put(CommunicationConfig.TAG_LIMIT, limitToLoad);
                // Each request carries a fresh random string of TAG_UUID_LENGTH characters.
                jsonRequestObject.put(CommunicationConfig.TAG_UUID, Utility_DataLoader
                        .randomString(CommunicationConfig.TAG_UUID_LENGTH));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //The base used to send the data is this:
            Map<String, String> params = new HashMap<String, String>();
            // The whole JSON body travels as a single form field named by COMM_REQUESTDATA.
            params.put(CommunicationConfig.COMM_REQUESTDATA, jsonRequestObject.toString());
            HTTPUtility httpUtility = HTTPUtility.getInstance();
            httpUtility.openConnection("fetchHistory", CommunicationConfig.getUrl("pureHTTPUrl"),
                    CommunicationConfig.COMM_METHOD_POST,
                    CommunicationConfig.COMM_RETURN_STRING,
                    params, new Common.ResponseListener<String>() {
                        @Override
                        public void getResult(String result) {
                            Log.v(TAG, "Process the response: " + result);
                            String status = "";
                            try {
                                // nextValue inspects the response's top-level type, so a JSON
                                // array or bare string goes to the not-an-object branch instead of
                                // throwing in new JSONObject.
                                Object json = new JSONTokener(result).nextValue();
                                if (json instanceof JSONObject) {
                                    JSONObject responseJSON = new JSONObject(result);
                                    // getString throws when "status" is missing, which lands in
                                    // the outer catch.
                                    status = responseJSON.getString("status");
                                    // Only "00" counts as success. Any other status keeps the rows
                                    // already loaded, shows the no-data view only when there are
                                    // none, and undoes the page step.
                                    if (status != null && status.equals("00")) {
                                        //Process the response
                                        processServerResponse(result);
                                    } else {
                                        progressWrapper.setVisibility(View.GONE);
                                        dataList.setVisibility(tripObjects.isEmpty() ? View.GONE : View.VISIBLE);
                                        noDataWrapper.setVisibility(tripObjects.isEmpty() ? View.VISIBLE : View.GONE);
                                        noInternetWrapper.setVisibility(View.GONE);
                                        retryPageLater();
                                        Log.e(TAG, "Generic error with status: " + status + " and message: " + result);
                                        try {
                                            // The server's message.body is preferred for the
                                            // toast; if it is absent, the fallback toast shows the
                                            // raw status instead.
                                            String message = responseJSON.getJSONObject("message").getString("body");
                                            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            Toast.makeText(appContext, "Error occurred with status" + status,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "Response is not an object: " + result);
                                    progressWrapper.setVisibility(View.GONE);
                                    dataList.setVisibility(tripObjects.isEmpty() ? View.GONE : View.VISIBLE);
                                    noDataWrapper.setVisibility(tripObjects.isEmpty() ? View.VISIBLE : View.GONE);
                                    noInternetWrapper.setVisibility(View.GONE);
                                    retryPageLater();
                                    Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                progressWrapper.setVisibility(View.GONE);
                                dataList.setVisibility(tripObjects.isEmpty() ? View.GONE : View.VISIBLE);
                                noDataWrapper.setVisibility(tripObjects.isEmpty() ? View.VISIBLE : View.GONE);
                                noInternetWrapper.setVisibility(View.GONE);
                                retryPageLater();
                                Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                                Log.e(TAG, "Error occurred with status: " + status + " and message: " +result);
                            }
                        }
                    });
        } else {
            //There is no Internet and so the device is not attempting to connect for data
            Log.e(TAG, getString(R.string.no_internet));
            // The snackbar is anchored to the root history view and tinted with the snackbar
            // color.
            Snackbar snackbar = Snackbar.make(snackBarView, R.string.no_internet, Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
            snackbar.show();
            viewNotices.setVisibility(View.GONE);
            dataList.setVisibility(tripObjects.isEmpty() ? View.GONE : View.VISIBLE);
            noDataWrapper.setVisibility(View.GONE);
            // The tappable no-internet panel appears only when nothing is loaded yet; with rows
            // already shown, the list stays and only the snackbar reports the problem.
            noInternetWrapper.setVisibility(tripObjects.isEmpty() ? View.VISIBLE : View.GONE);
            progressWrapper.setVisibility(View.GONE);
            retryPageLater();
        }
    }

    /** After a failed request, the next scroll asks for the same page again. */
    private void retryPageLater() {
        // Only a scroll-triggered load has moved the page forward, so only then is it undone.
        // Example: page 0 is shown, a scroll to the end sets pageToLoad to 1, the request fails,
        // and pageToLoad returns to 0; the next scroll to the end then asks for page 1 again.
        // Failed first loads and retry taps leave pageToLoad as it is.
        if (loadingUnderway) {
            pageToLoad = pageToLoad - 1;
            loadingUnderway = false;
        }
    }

    private void processServerResponse(String response) {
        Log.v(TAG, "Start of processServerResponse");
        JSONObject responseJSON;
        // An empty body, or one equal to CommunicationConfig.ERROR_GENERIC, counts as a failure
        // without being parsed.
        if(!TextUtils.isEmpty(response) && !response.equals(CommunicationConfig.ERROR_GENERIC)) {
            try {
                responseJSON = new JSONObject(response);
                String status = responseJSON.getString("status");
                if (status.equals("00")) {
                    if (responseJSON.has("data")) {
                        JSONArray dataElements = responseJSON.getJSONArray("data");
                        for(int i = 0; i < dataElements.length(); i++) {
                            // Each page is appended after the earlier ones rather than replacing
                            // them.
                            tripObjects.add(dataElements.getJSONObject(i));
                        }

                        //Display the data:
                        if (tripObjects.size() > 0) {
                            Log.v(TAG, "Next, display trips with custom adapter for server-sourced trips. Total: " + tripObjects.size());
                            // The adapter is created once per activity lifetime and only notified
                            // for later pages; onDestroy sets it back to null.
                            if (AD_Hist_Server == null) {
                                AD_Hist_Server = new Adapter_History_Server(this);
                                dataList.setAdapter(AD_Hist_Server);
                            } else {
                                //Invalidate the list view
                                synchronized (dataList.getAdapter()) {
                                    AD_Hist_Server.notifyDataSetChanged();
                                    Log.w(TAG, "Invalidate the recycle view to reflect changes");
                                    dataList.requestLayout();
                                }
                            }
                            viewNotices.setVisibility(View.GONE);
                            progressWrapper.setVisibility(View.GONE);
                            dataList.setVisibility(View.VISIBLE);
                            noDataWrapper.setVisibility(View.GONE);
                            noInternetWrapper.setVisibility(View.GONE);

                            dataList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                    // Only downward scrolls are checked. Example: with 10 rows
                                    // loaded, 4 visible and the first visible at position 6, 4 + 6
                                    // >= 10 triggers the next page.
                                    if (dy > 0) {
                                        int visibleItemCount = mLayoutManager.getChildCount();
                                        int totalItemCount = mLayoutManager.getItemCount();
                                        int pastItemsVisible = mLayoutManager.findFirstVisibleItemPosition();
                                        if (!loadingUnderway) {
                                            if (visibleItemCount + pastItemsVisible >= totalItemCount) {
                                                Log.w(TAG, "Last Item....load more");
                                                loadingUnderway = true;
                                                pageToLoad = pageToLoad + 1;
                                                displayFromServer();
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            Log.e(TAG, "No trips");
                            dataList.setVisibility(View.GONE);
                            noDataWrapper.setVisibility(View.VISIBLE);
                            noInternetWrapper.setVisibility(View.GONE);
                            progressWrapper.setVisibility(View.GONE);
                        }
                    } else {
                        // Success without a data array only hides the progress view.
                        progressWrapper.setVisibility(View.GONE);
                        Log.v(TAG, "Data not found");
                    }
                } else {
                    progressWrapper.setVisibility(View.GONE);
                    dataList.setVisibility(tripObjects.isEmpty() ? View.GONE : View.VISIBLE);
                    noDataWrapper.setVisibility(tripObjects.isEmpty() ? View.VISIBLE : View.GONE);
                    noInternetWrapper.setVisibility(View.GONE);
                    retryPageLater();
                    Toast.makeText(appContext, "Try again", Toast.LENGTH_SHORT).show();
                }
                // Logged on both status branches and read again with getString, so a missing
                // "status" here also ends in the catch below.
                Log.i("Received : ", responseJSON.getString("status"));
            } catch (JSONException e) {
                e.printStackTrace();
                progressWrapper.setVisibility(View.GONE);
                dataList.setVisibility(tripObjects.isEmpty() ? View.GONE : View.VISIBLE);
                noDataWrapper.setVisibility(tripObjects.isEmpty() ? View.VISIBLE : View.GONE);
                noInternetWrapper.setVisibility(View.GONE);
                retryPageLater();
                Log.e(TAG, "onResponse: Exception thrown connecting to Internet.");
                Toast.makeText(appContext, "Try again", Toast.LENGTH_SHORT).show();
            }
        } else {
            progressWrapper.setVisibility(View.GONE);
            dataList.setVisibility(tripObjects.isEmpty() ? View.GONE : View.VISIBLE);
            noDataWrapper.setVisibility(tripObjects.isEmpty() ? View.VISIBLE : View.GONE);
            noInternetWrapper.setVisibility(View.GONE);
            retryPageLater();
            Log.e(TAG, "onResponse: Error occurred: " + response);
            Toast.makeText(appContext, "Try again", Toast.LENGTH_SHORT).show();
        }
        // Cleared after every outcome, success included, so the scroll listener can ask for the
        // next page.
        loadingUnderway = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as the back button; any other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.v(TAG, "Calling back press next");
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because tripObjects and the page state would otherwise carry over into the next visit,
        // all three are reset when the activity is destroyed.
        tripObjects = new ArrayList<>();
        AD_Hist_Server = null;
        pageToLoad = 0;
    }
}
