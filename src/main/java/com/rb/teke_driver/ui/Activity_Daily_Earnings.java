/*
 * Shows a driver's earnings: a header and four totals for one day, plus a bar chart that switches
 * between the seven days of a week and the twelve months of a year. Each view posts a
 * "driver-daily-summary" request to the "fetchearnings" connection with the user's email, a date
 * and a type of "daily", "weekly" or "yearly". Each response callback either fills the summary
 * text views or sets the day and month fields, which the data-set builders turn into chart
 * entries. The views, the shared progress dialog and the request date are held in static fields so
 * the static date picker fragment and the static daily loader can reach them, so onCreate must run
 * before either is used. Picking a date replaces the daily date and reloads only the daily totals,
 * while the weekly and yearly handlers reload the chart.
 */
package com.rb.teke_driver.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.CommunicationConfig;
import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.communication.Utility_DataLoader;
import com.rb.teke_driver.communication.libraries.ConnectionDetector;
import com.rb.teke_driver.controllers.Common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Activity_Daily_Earnings extends AppCompatActivity{
    /**
     * Holds the most recent picker created from the calendar menu item; each tap replaces it with
     * a new fragment.
     */
    public  static DatePickerFragment mDatePicker;
    /**
     * The picked date with the current time in GMT+1:00 appended after a T; onDateSet copies it
     * into datetoSend.
     */
    public static String finalDate;
    private static BarChart chart;
    /**
     * Date sent by the daily and yearly requests. It starts as the current moment formatted in
     * onCreate and is replaced by each picked date. The daily reply is looked up by this exact
     * string, so it has to be the same when the reply is read as when the request was built.
     */
    private static String datetoSend;
    private static View snackBarView;
    private static Common myCommonClass;
    private static ConnectionDetector connDetector;
    private static TextView todayText;
    private static TextView totaltrips;
    private static TextView totaltime;
    private static TextView totalamount;
    private static TextView totalmileage;
    /**
     * Monday of the current week, keeping the current time of day, in the same format as
     * datetoSend. It is set only in onCreate, so the weekly chart covers the week the screen was
     * opened in, whatever date is picked later.
     */
    private static String firstDay;

    /**
     * One spinner shared by every request. It is not cancelable, so every path, including the
     * offline branches and every callback, dismisses it to give control back to the user.
     */
    static ProgressDialog progressDialog;


    /**
     * The activity itself, kept for the static code that builds snackbar colours and toasts.
     */
    public static Context appContext;
    public static String TAG = Activity_Daily_Earnings.class.getSimpleName();

    /**
     * Latest weekly totals, read by getDataSet from Monday to Sunday; they stay 0 until a weekly
     * reply succeeds.
     */
    public double monday=0,tuesday=0,wednesday=0,thursday=0,friday=0,saturday=0,sunday=0;
    /**
     * Latest monthly totals, read by getWDataSet; each successful yearly reply overwrites them.
     */
    public double jan=0,feb=0,mar=0,apr=0,may=0,jun=0,jul=0,aug=0,sep=0,oct=0,nov=0,dec=0;

    double mondayTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__daily__earnings);

        chart = (BarChart)findViewById(R.id.chart);

        //show time
        final Calendar c = Calendar.getInstance();
        System.out.println("Current time => "+c.getTime());
        // Header format: short weekday name, day of month without padding, short month name and
        // four-digit year.
        SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy");
        String day = df.format(c.getTime());
        Log.e(TAG,"Day to show"+day);
        // Request format with a numeric zone offset, so a local time of 14:05:09 at UTC+1 is
        // written as T14:05:09+0100. Both datetoSend and firstDay use it.
        final SimpleDateFormat dataFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String currentDateTime = dataFormatter.format(c.getTime());
        System.out.println(TAG+" Date found: "+currentDateTime);
        datetoSend = currentDateTime;
        appContext = Activity_Daily_Earnings.this;

        progressDialog = new ProgressDialog(Activity_Daily_Earnings.this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();


        totalamount = (TextView)findViewById(R.id.totalamount);
        totalmileage = (TextView)findViewById(R.id.totalmileage);
        totaltime = (TextView)findViewById(R.id.totaltime);
        totaltrips = (TextView)findViewById(R.id.totaltrips);
        snackBarView = findViewById(R.id.dailyearnings);
        // The application object is cast to Common, which supplies the signed-in user whose email
        // goes into every request.
        myCommonClass = (Common) getApplication();
        connDetector = new ConnectionDetector(appContext);
        Toolbar toolbar = (Toolbar)findViewById(R.id.appToolbarHuge);
        todayText = (TextView)findViewById(R.id.myday);
        todayText.setText(day+"  Transactions");
        setupToolBar(toolbar);
        // Runs before firstDay is computed, which does no harm because only weekData reads
        // firstDay.
        displayFromServer();
        Calendar today = Calendar.getInstance();
        // Setting DAY_OF_WEEK keeps the calendar's current week, so that week is made to start on
        // Monday whatever the locale; a Sunday then gives the Monday before it. The time of day
        // is kept, not reset to midnight.
        today.setFirstDayOfWeek(Calendar.MONDAY);
        today.set(Calendar.DAY_OF_WEEK,  Calendar.MONDAY);
        firstDay = dataFormatter.format(today.getTime());

        Log.v(TAG,"Today "+firstDay);
        weekData();
    }

    /**
     * Loads the seven day totals for the week starting at firstDay and redraws the chart as a
     * weekly bar graph. Online, it posts a "weekly" request and does all further work in the
     * callback. Offline, it hides the spinner and shows the no-internet snackbar.
     */
    public void weekData(){
        progressDialog.show();
        if (connDetector.isConnectedToInternet()) {

            JSONObject requestData = new JSONObject();
            try {

                requestData.put(CommunicationConfig.TAG_EMAIL, myCommonClass.fetchCurrentUser(TAG).getValue("email"));
                requestData.put(CommunicationConfig.TAG_TRANS_TYPE, "driver-daily-summary");
                requestData.put("date", firstDay);
                requestData.put("type", "weekly");
                // Each request gets a new random identifier of CommunicationConfig.TAG_UUID_LENGTH
                // characters.
                requestData.put(CommunicationConfig.TAG_UUID, Utility_DataLoader.randomString(CommunicationConfig.TAG_UUID_LENGTH));
            } catch (JSONException e) {
                // A failed put is only logged; the request is still sent with whatever fields were
                // added before the failure.
                e.printStackTrace();

            }
            Map<String, String> myCommData = new HashMap<>();
            // The whole JSON body travels as one string value under COMM_REQUESTDATA in the form
            // map.
            myCommData.put(CommunicationConfig.COMM_REQUESTDATA, requestData.toString());

            HTTPUtility.getInstance().openConnection("fetchearnings", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, myCommData, new Common.ResponseListener<String>() {
                @Override
                public void getResult(String returnedStringValue) {
                    progressDialog.dismiss();
                    try {
                        // The tokener reads the first value so that a reply that is valid JSON but
                        // not an object falls to the generic retry snackbar. An empty or malformed
                        // reply makes nextValue throw, which ends in the toast.
                        Object json = new JSONTokener(returnedStringValue).nextValue();
                        if (json instanceof JSONObject) {
                            JSONObject respJson = new JSONObject(returnedStringValue);

                            String status = respJson.getString("status");
                            // "00" is the only success status; any other value takes the message
                            // branch. If status is missing, getString throws and the toast is
                            // shown.
                            if (status != null && status.equals("00")) {

                                JSONObject data = respJson.getJSONObject("data");
                                Log.e(TAG,"Weekely Trip info: "+data);

                                // Every day key from Mon to Sun must be present with a
                                // totalAmount. A missing one throws, so the chart keeps its old
                                // data while the days parsed before it already hold new values.
                                JSONObject monData = data.getJSONObject("Mon");
                                // Thousands separators are removed before parsing, so "1,250.50"
                                // becomes 1250.5. Any other non-numeric text throws
                                // NumberFormatException and ends in the toast.
                                monday = Double.parseDouble(monData.getString("totalAmount").replace(",",""));

                                JSONObject tueData = data.getJSONObject("Tue");
                                tuesday = Double.parseDouble(tueData.getString("totalAmount").replace(",",""));

                                JSONObject wedData = data.getJSONObject("Wed");
                                wednesday = Double.parseDouble(wedData.getString("totalAmount").replace(",",""));

                                JSONObject thurData = data.getJSONObject("Thu");
                                thursday = Double.parseDouble(thurData.getString("totalAmount").replace(",",""));

                                JSONObject friData = data.getJSONObject("Fri");
                                friday = Double.parseDouble(friData.getString("totalAmount").replace(",",""));

                                JSONObject satData = data.getJSONObject("Sat");
                                saturday = Double.parseDouble(satData.getString("totalAmount").replace(",",""));

                                JSONObject sunData = data.getJSONObject("Sun");
                                sunday = Double.parseDouble(sunData.getString("totalAmount").replace(",",""));

                                // Labels and entries are paired by index, so getXAxisValues and
                                // getDataSet must keep the same Monday-to-Sunday order and the
                                // same length of seven.
                                BarData data1 = new BarData(getXAxisValues(), getDataSet());
                                chart.setData(data1);
                                // Both axes animate over 2000 ms each time the data is replaced.
                                chart.animateXY(2000, 2000);
                                chart.getXAxis().setTextColor(getResources().getColor(R.color.signInBtn));
                                chart.getAxisLeft().setTextColor(getResources().getColor(R.color.signInBtn));
                                chart.getAxisRight().setEnabled(false);
                                chart.setBorderColor(getResources().getColor(R.color.signInBtn));
                                chart.setGridBackgroundColor(getResources().getColor(R.color.graph_background));
                                chart.getXAxis().setDrawGridLines(false);
                                chart.getXAxis().setAxisLineColor(getResources().getColor(R.color.graphlines));
                                chart.getAxisLeft().setAxisLineColor(getResources().getColor(R.color.graphlines));
                                chart.getAxisRight().setAxisLineColor(getResources().getColor(R.color.graphlines));

                                chart.setDrawBarShadow(false);
                                chart.setDescription("");
                                chart.setClickable(false);
                                // The chart is display-only: touch, click, double-tap zoom and
                                // pinch zoom are all turned off.
                                chart.setTouchEnabled(false);
                                chart.setDoubleTapToZoomEnabled(false);
                                chart.setPinchZoom(false);
                                chart.getXAxis().setTextSize(7f);
                                chart.getAxisLeft().setTextSize(7f);
                                // Value labels above the bars are drawn in the transparent colour,
                                // which hides the amounts while the left axis still shows the
                                // scale.
                                data1.setValueTextColor(getResources().getColor(R.color.transparent));
                                chart.getLegend().setEnabled(false);

                                chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                                // Forces a redraw so the new data and styling appear.
                                chart.invalidate();
                            }
                            else{
                                //show the server's message
                                try{
                                    // A failed reply is expected to carry message.body. If it is
                                    // missing or not an object, the catch falls back to a text
                                    // that shows the raw status code.
                                    String msgFromServer = respJson.getJSONObject("message").getString("body");
                                    Snackbar snackbar = Snackbar
                                            .make(snackBarView, msgFromServer, Snackbar.LENGTH_LONG);
                                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
                                    snackbar.show();
                                }catch (Exception e){
                                    Snackbar snackbar = Snackbar
                                            .make(snackBarView, "Error occurred with status"+status, Snackbar.LENGTH_LONG);
                                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
                                    snackbar.show();
                                }
                            }

                        } else {
                            Snackbar snackbar = Snackbar
                                    .make(snackBarView, "Error! Please retry.", Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
                            snackbar.show();
                        }
                    } catch (Exception e) {
                        // Catches parse errors, missing keys, bad numbers and any failure during
                        // chart setup. The user sees only a short toast and the stack trace goes
                        // to the log.
                        e.printStackTrace();
                        Toast.makeText(appContext,"Error! Please retry.",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            progressDialog.dismiss();
            showNetworkError();
        }
    }

    /**
     * Builds the single yearly data set: twelve entries at x indices 0 to 11, one per month field.
     * Bar spacing is 60 percent, lower than the weekly chart's 75. The doubles are cast to float,
     * so amounts with more than about seven significant digits lose precision in the bars. The
     * "Brand 1" label is never shown because both chart setups turn the legend off.
     */
    ArrayList<BarDataSet> getWDataSet() {
        ArrayList<BarDataSet> dataSets = null;

        ArrayList<BarEntry> valueSet1 = new ArrayList<>();
        BarEntry v1e1 = new BarEntry((float)jan, 0); // Jan
        valueSet1.add(v1e1);
        BarEntry v1e2 = new BarEntry((float)feb, 1); // Feb
        valueSet1.add(v1e2);
        BarEntry v1e3 = new BarEntry((float)mar, 2); // Mar
        valueSet1.add(v1e3);
        BarEntry v1e4 = new BarEntry((float)apr, 3); // Apr
        valueSet1.add(v1e4);
        BarEntry v1e5 = new BarEntry((float)may, 4); // May
        valueSet1.add(v1e5);
        BarEntry v1e6 = new BarEntry((float)jun, 5); // Jun
        valueSet1.add(v1e6);
        BarEntry v1e7 = new BarEntry((float)jul, 6); // Jul
        valueSet1.add(v1e7);
        BarEntry v1e8 = new BarEntry((float)aug, 7); // Aug
        valueSet1.add(v1e8);
        BarEntry v1e9 = new BarEntry((float)sep, 8); // Sep
        valueSet1.add(v1e9);
        BarEntry v1e10 = new BarEntry((float)oct, 9); // Oct
        valueSet1.add(v1e10);
        BarEntry v1e11 = new BarEntry((float)nov, 10); // Nov
        valueSet1.add(v1e11);
        BarEntry v1e12 = new BarEntry((float)dec, 11); // Dec
        valueSet1.add(v1e12);

        BarDataSet barDataSet1 = new BarDataSet(valueSet1, "Brand 1");
        barDataSet1.setColor(Color.rgb(73, 189, 202));
        barDataSet1.setBarSpacePercent(60f);

        dataSets = new ArrayList<>();
        dataSets.add(barDataSet1);
        return dataSets;
    }

    /**
     * Month initials in calendar order. Repeated letters such as J, M and A cause no clash because
     * each label is tied to its entry by position, not by text.
     */
    private ArrayList<String> getYXAxisValues() {
        ArrayList<String> xAxis = new ArrayList<>();
        xAxis.add("J");
        xAxis.add("F");
        xAxis.add("M");
        xAxis.add("A");
        xAxis.add("M");
        xAxis.add("J");
        xAxis.add("J");
        xAxis.add("A");
        xAxis.add("S");
        xAxis.add("O");
        xAxis.add("N");
        xAxis.add("D");
        return xAxis;
    }

    /**
     * Makes the toolbar the action bar, with an up arrow and an empty title.
     */
    public void setupToolBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            // Back key on ActionBar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // set the toolbar's title.
        getSupportActionBar().setTitle("");
    }


    /**
     * Builds the weekly data set from the seven day fields, Monday at index 0 through Sunday at 6,
     * matching the order of getXAxisValues. Amounts are cast to float as in the yearly set.
     */
    ArrayList<BarDataSet> getDataSet() {
        ArrayList<BarDataSet> dataSets = null;

        ArrayList<BarEntry> valueSet1 = new ArrayList<>();
        BarEntry v1e1 = new BarEntry((float)monday, 0); // Mon
        valueSet1.add(v1e1);
        BarEntry v1e2 = new BarEntry((float)tuesday, 1); // Tue
        valueSet1.add(v1e2);
        BarEntry v1e3 = new BarEntry((float)wednesday, 2); // Wed
        valueSet1.add(v1e3);
        BarEntry v1e4 = new BarEntry((float)thursday, 3); // Thu
        valueSet1.add(v1e4);
        BarEntry v1e5 = new BarEntry((float)friday, 4); // Fri
        valueSet1.add(v1e5);
        BarEntry v1e6 = new BarEntry((float)saturday, 5); // Sat
        valueSet1.add(v1e6);
        BarEntry v1e7 = new BarEntry((float)sunday, 6); // Sun
        valueSet1.add(v1e7);

        BarDataSet barDataSet1 = new BarDataSet(valueSet1, "Brand 1");
        barDataSet1.setColor(Color.rgb(73, 189, 202));
        barDataSet1.setBarSpacePercent(75f);

        dataSets = new ArrayList<>();
        dataSets.add(barDataSet1);
        return dataSets;
    }

    /**
     * Weekday labels for the weekly chart, one for each entry of getDataSet.
     */
    private ArrayList<String> getXAxisValues() {
        ArrayList<String> xAxis = new ArrayList<>();
        xAxis.add("MON");
        xAxis.add("TUE");
        xAxis.add("WED");
        xAxis.add("THU");
        xAxis.add("FRI");
        xAxis.add("SAT");
        xAxis.add("SUN");
        return xAxis;
    }
    /**
     * Reloads the weekly chart, highlights the weekly label in the accent colour and resets the
     * yearly label to white. The unused View parameter fits the signature of a layout click
     * handler. The highlight changes at once, before the reply arrives.
     */
    public void checkWeek(View view){
        weekData();
        TextView week = (TextView)findViewById(R.id.weekly);
        TextView year = (TextView)findViewById(R.id.yearly);

        week.setTextColor(getResources().getColor(R.color.signInBtn));
        year.setTextColor(getResources().getColor(R.color.white));
    }
    /**
     * Mirror of checkWeek for the yearly chart. The yearly request sends datetoSend as its date,
     * so a date picked earlier is what the server receives.
     */
    public void checkYear(View view){
        displayYearly();
        TextView week = (TextView)findViewById(R.id.weekly);
        TextView year = (TextView)findViewById(R.id.yearly);

        year.setTextColor(getResources().getColor(R.color.signInBtn));
        week.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mymenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // the calendar item opens the date picker
        if (id == R.id.cal) {
            // A new fragment is made on each tap and kept in mDatePicker. Its callback works
            // through the activity's static fields, not through this instance.
            mDatePicker = new DatePickerFragment();
            mDatePicker.show(getFragmentManager(), "Select date");
            return true;
        }
        // Other items, such as the up arrow, are left to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Date picker dialog whose callback formats the chosen day, updates the header and reloads the
     * daily totals. As a static nested class, it reaches the screen only through the static fields
     * set in onCreate.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener{
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), R.style.PickerTheme, this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker's month is zero-based, so 1 is added before the date is logged and
            // formatted.
            Log.e(TAG,"Selected date: "+String.valueOf(year)+"-"+String.valueOf(month+1)+"-"+String.valueOf(day));
            String fYear = String.valueOf(year);
            String fMonth = String.valueOf(month+1);
            String fDay = String.valueOf(day);

            // Pads month and day to two digits, so month index 2 and day 5 become "03" and "05",
            // giving the yyyy-MM-dd shape the header parser below expects.
            if(fMonth.length()==1){
                fMonth = "0"+fMonth;
            }
            if(fDay.length()==1){
                fDay = "0"+fDay;
            }

            Log.e(TAG,"Final Date is: "+fYear+"-"+fMonth+"-"+fDay);
            String dateformatter = fYear + "-" + fMonth + "-" + fDay;//'yyyy-MM-dd' format
            // getTime returns the same instant whatever zone the Calendar uses; the zone that
            // shapes the text is the one set on the formatter.
            Date date = Calendar.getInstance(TimeZone.getTimeZone("+1:00")).getTime();//today's date and time
            DateFormat time = new SimpleDateFormat("HH:mm:ssZ");
            // The time is written in GMT+1:00, so a moment at 13:05:09 UTC becomes
            // "14:05:09+0100". It is then joined to the picked date after a T to match the request
            // format.
            time.setTimeZone(TimeZone.getTimeZone("GMT+1:00"));
            finalDate = dateformatter +"T"+time.format(date);
            Log.e(TAG,"Time is: "+finalDate);
            // The padded date is parsed back only to rebuild the header in the same style onCreate
            // uses; if parsing fails, the old header stays.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date dates = sdf.parse(dateformatter);
                SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy");
                String dayToView = df.format(dates);
                todayText.setText(dayToView+"  Transactions");
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if(!finalDate.equals(null)) {

                // displayFromServer does not show the spinner, so it is shown here first. Only the
                // daily totals reload; the chart keeps its weekly or yearly data.
                progressDialog.show();
                datetoSend = finalDate;
                displayFromServer();
            }
        }
    }
    /**
     * Fetches the totals for the single day in datetoSend and writes them into the four summary
     * views. It is static so the picker fragment can call it. It relies on connDetector,
     * myCommonClass, the views and the spinner having been set in onCreate, and callers must show
     * the spinner before calling it.
     */
    private static void displayFromServer(){

        if (connDetector.isConnectedToInternet()) {


        /*populate the data object here*/
            JSONObject requestData = new JSONObject();
            try {
                requestData.put(CommunicationConfig.TAG_EMAIL, myCommonClass.fetchCurrentUser(TAG).getValue("email"));
                requestData.put(CommunicationConfig.TAG_TRANS_TYPE, "driver-daily-summary");
                requestData.put("date", datetoSend);
                requestData.put("type", "daily");
                requestData.put(CommunicationConfig.TAG_UUID, Utility_DataLoader.randomString(CommunicationConfig.TAG_UUID_LENGTH));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e(TAG,"Data to send: "+requestData);
            Map<String, String> myCommData = new HashMap<>();
            myCommData.put(CommunicationConfig.COMM_REQUESTDATA, requestData.toString());

            HTTPUtility.getInstance().openConnection("fetchearnings", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, myCommData, new Common.ResponseListener<String>() {
                @Override
                public void getResult(String returnedStringValue) {

                    progressDialog.dismiss();

                    try {
                        Object json = new JSONTokener(returnedStringValue).nextValue();
                        if (json instanceof JSONObject) {
                            JSONObject respJson = new JSONObject(returnedStringValue);

                            String status = respJson.getString("status");
                            if (status != null && status.equals("00")) {
                                //successful
                                JSONObject tripInfo = respJson.getJSONObject("data");
                                // The day's figures sit under a key equal to the exact datetoSend
                                // string that was sent, time and offset included. If datetoSend
                                // changes before the reply is read, or the reply keys the day
                                // differently, getJSONObject throws and the toast is shown.
                                JSONObject dateInfo = tripInfo.getJSONObject(datetoSend);

                                // The four values are shown as sent, with no number parsing, so
                                // any formatting such as thousands separators comes from the
                                // reply. Only the trip count gets a suffix.
                                String totalamnt = dateInfo.getString("totalAmount");
                                String totaltrip = dateInfo.getString("totalTrips");
                                String totalmil = dateInfo.getString("totalMileage");
                                String totaltim = dateInfo.getString("totalTripTime");

                                totaltime.setText(totaltim);
                                totalmileage.setText(totalmil);
                                totalamount.setText(totalamnt);
                                totaltrips.setText(totaltrip + " Trips");

                            } else {
                                //show the server's message
                                try {
                                    String msgFromServer = respJson.getJSONObject("message").getString("body");
                                    Snackbar snackbar = Snackbar
                                            .make(snackBarView, msgFromServer, Snackbar.LENGTH_LONG);
                                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
                                    snackbar.show();
                                } catch (Exception e) {
                                    Snackbar snackbar = Snackbar
                                            .make(snackBarView, "Error occurred with status" + status, Snackbar.LENGTH_LONG);
                                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
                                    snackbar.show();
                                }
                            }

                        } else {
                            Snackbar snackbar = Snackbar
                                    .make(snackBarView, "Error! Please retry.", Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
                            snackbar.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(appContext,"Error! Please retry.",Toast.LENGTH_SHORT).show();
                    }
                }
            });




        } else {

            progressDialog.dismiss();
            showNetworkError();
        }
    }

    /**
     * Shows the no-internet message in the screen's snackbar colour. It is static so the static
     * daily loader can use it, and it needs snackBarView and appContext from onCreate.
     */
    public static void showNetworkError() {
        Snackbar snackbar = Snackbar
                .make(snackBarView, R.string.no_internet, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
        snackbar.show();
    }

    /**
     * Loads twelve monthly totals and redraws the chart as a yearly bar graph, using datetoSend as
     * the date and the same reply rules as weekData. Unlike displayFromServer, it shows the
     * spinner itself.
     */
    private void displayYearly() {

        Log.v(TAG,"Start of displayFromServer method");

        progressDialog.show();

        if (connDetector.isConnectedToInternet()) {

        /*populate the data object here*/
            JSONObject requestData = new JSONObject();
            try {
                requestData.put(CommunicationConfig.TAG_EMAIL, myCommonClass.fetchCurrentUser(TAG).getValue("email"));
                requestData.put(CommunicationConfig.TAG_TRANS_TYPE, "driver-daily-summary");
                requestData.put("date", datetoSend);
                requestData.put("type", "yearly");
                requestData.put(CommunicationConfig.TAG_UUID, Utility_DataLoader.randomString(CommunicationConfig.TAG_UUID_LENGTH));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Map<String, String> myCommData = new HashMap<>();
            myCommData.put(CommunicationConfig.COMM_REQUESTDATA, requestData.toString());

            HTTPUtility.getInstance().openConnection("fetchearnings", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, myCommData, new Common.ResponseListener<String>() {
                @Override
                public void getResult(String returnedStringValue) {

                    progressDialog.dismiss();

                    try {
                        Object json = new JSONTokener(returnedStringValue).nextValue();
                        if (json instanceof JSONObject) {
                            JSONObject respJson = new JSONObject(returnedStringValue);

                            String status = respJson.getString("status");
                            if (status != null && status.equals("00")) {
                                JSONObject data = respJson.getJSONObject("data");
                               
                                // All twelve month keys from Jan to Dec must be present. The first
                                // missing one throws, which leaves the earlier months updated and
                                // the chart on its previous data.
                                JSONObject janData = data.getJSONObject("Jan");
                                jan = Double.parseDouble(janData.getString("totalAmount").replace(",",""));

                                JSONObject febData = data.getJSONObject("Feb");
                                feb = Double.parseDouble(febData.getString("totalAmount").replace(",",""));

                                JSONObject marData = data.getJSONObject("Mar");
                                mar = Double.parseDouble(marData.getString("totalAmount").replace(",",""));

                                JSONObject aprData = data.getJSONObject("Apr");
                                apr = Double.parseDouble(aprData.getString("totalAmount").replace(",",""));

                                JSONObject mayData = data.getJSONObject("May");
                                may = Double.parseDouble(mayData.getString("totalAmount").replace(",",""));

                                JSONObject junData = data.getJSONObject("Jun");
                                jun = Double.parseDouble(junData.getString("totalAmount").replace(",",""));

                                JSONObject julData = data.getJSONObject("Jul");
                                jul = Double.parseDouble(julData.getString("totalAmount").replace(",",""));

                                JSONObject augData = data.getJSONObject("Aug");
                                aug = Double.parseDouble(augData.getString("totalAmount").replace(",",""));

                                JSONObject sepData = data.getJSONObject("Sep");
                                sep = Double.parseDouble(sepData.getString("totalAmount").replace(",",""));

                                JSONObject octData = data.getJSONObject("Oct");
                                oct = Double.parseDouble(octData.getString("totalAmount").replace(",",""));

                                JSONObject novData = data.getJSONObject("Nov");
                                nov = Double.parseDouble(novData.getString("totalAmount").replace(",",""));

                                JSONObject decData = data.getJSONObject("Dec");
                                dec = Double.parseDouble(decData.getString("totalAmount").replace(",",""));

                                // Month labels and monthly entries are paired by index, both
                                // running from January to December.
                                BarData data1 = new BarData(getYXAxisValues(), getWDataSet());
                                chart.setData(data1);
                                chart.animateXY(2000, 2000);
                                chart.getXAxis().setTextColor(getResources().getColor(R.color.signInBtn));
                                chart.getAxisLeft().setTextColor(getResources().getColor(R.color.signInBtn));
                                chart.getAxisRight().setEnabled(false);
                                chart.setBorderColor(getResources().getColor(R.color.signInBtn));
                                chart.setGridBackgroundColor(getResources().getColor(R.color.graph_background));
                                chart.getXAxis().setDrawGridLines(false);
                                chart.getXAxis().setAxisLineColor(getResources().getColor(R.color.graphlines));
                                chart.getAxisLeft().setAxisLineColor(getResources().getColor(R.color.graphlines));
                                chart.getAxisRight().setAxisLineColor(getResources().getColor(R.color.graphlines));

                                chart.setDrawBarShadow(false);
                                chart.setDescription("");
                                chart.setTouchEnabled(false);
                                chart.setClickable(false);
                                chart.setDoubleTapToZoomEnabled(false);
                                chart.setPinchZoom(false);
                                chart.getXAxis().setTextSize(7f);
                                chart.getAxisLeft().setTextSize(7f);
                                data1.setValueTextColor(getResources().getColor(R.color.transparent));
                                chart.getLegend().setEnabled(false);

                                chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                                chart.invalidate();


                            } else {
                                //show the server's message
                                try {
                                    String msgFromServer = respJson.getJSONObject("message").getString("body");
                                    Snackbar snackbar = Snackbar
                                            .make(snackBarView, msgFromServer, Snackbar.LENGTH_LONG);
                                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
                                    snackbar.show();
                                } catch (Exception e) {
                                    Snackbar snackbar = Snackbar
                                            .make(snackBarView, "Error occurred with status" + status, Snackbar.LENGTH_LONG);
                                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
                                    snackbar.show();
                                }
                            }

                        } else {
                            Snackbar snackbar = Snackbar
                                    .make(snackBarView, "Error! Please retry.", Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
                            snackbar.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(appContext,"Error! Please retry.",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // The offline branch builds the same snackbar as showNetworkError inline and also logs
            // the message.
            Log.e(TAG,getString(R.string.no_internet));
            progressDialog.dismiss();
            Snackbar snackbar = Snackbar
                    .make(snackBarView, R.string.no_internet, Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
            snackbar.show();
        }
    }
}
