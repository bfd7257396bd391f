/*
 * Lets the driver describe an error across two text fields and send it together with the recent
 * log records. submit checks the input and connectivity and then starts an AsyncTask. Its
 * background step reads log rows from the Common database whose timestamp is at or after a cutoff
 * of the current day. onPostExecute packs the message and logs into a JSON array, processes it
 * under the event "driver-report-bug", and POSTs it through HTTPUtility. The response listener
 * closes the progress dialog and shows a confirmation dialog whose button clears both fields.
 */
package com.rb.teke_driver.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.CommunicationConfig;
import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.communication.Utility_DataLoader;
import com.rb.teke_driver.communication.libraries.ConnectionDetector;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.ui.components.SimpleDialogue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activity_Feedback extends AppCompatActivity
{
    private Context appContext;
    private ProgressDialog pd;
    private Common myCommonClass;
    private View snackBarView;
    /**
     * Checked once per submit, before the background task starts.
     */
    ConnectionDetector netDetector;
    private ViewGroup parentItem;
    private LayoutInflater globalLayoutInflater;

    String TAG = "Activity feedback";

    /**
     * The two parts are trimmed and joined with one space to form the message that is sent.
     */
    EditText errorMessage, errorMessage2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__feedback);

        errorMessage = (EditText)findViewById(R.id.errorMessage);
        errorMessage2 = (EditText)findViewById(R.id.errorMessage2);
        snackBarView = findViewById(R.id.feedback);

        errorMessage.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count)
            {
                // This check runs before every edit, deletions included. Focus jumps to the second
                // field whenever the first holds exactly 40 characters at the moment an edit
                // begins.
                if (errorMessage.getText().toString().length() == 40)
                {
                    errorMessage2.requestFocus();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });


        // Shown in onPreExecute and dismissed only inside the HTTP response listener.
        pd = new ProgressDialog(this);
        pd.setMessage("Sending your error report");

        globalLayoutInflater = getLayoutInflater();

        netDetector = new ConnectionDetector(Activity_Feedback.this);

        myCommonClass = (Common) getApplication();
        appContext = Activity_Feedback.this;

        // Used only as the parent when the confirmation layout is inflated with attachToRoot
        // false, so its layout params resolve without attaching it.
        parentItem = (ViewGroup) findViewById(R.id.feedback);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbarHuge);
        // Sub title of expanded appBar
        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // An empty title hides the text in the expanded app bar.
        collapsingToolbarLayout.setTitle("");

        setupToolBar(toolbar);
    }


    public void setupToolBar(Toolbar toolbar)
    {
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        getSupportActionBar().setTitle("");
    }

    public void submit(View view) {
        // Trimming means fields holding only spaces count as empty in the check below.
        final String ErrorMessagePart1 = errorMessage.getText().toString().trim();
        final String ErrorMessagePart2 = errorMessage2.getText().toString().trim();
        // For example, "Brakes" and "" give "Brakes " with a trailing space, and "A" and "B" give
        // "A B".
        final String ErrorMessage = ErrorMessagePart1.concat(" ").concat(ErrorMessagePart2);
        Log.e(TAG, "Error message sent is: " + ErrorMessage);

        // The warning appears only when both parts are empty, so either part alone is enough to
        // send.
        if (TextUtils.isEmpty(ErrorMessagePart1) && TextUtils.isEmpty(ErrorMessagePart2))
        {
            Snackbar mySnackbar = Snackbar.make(snackBarView, "Please describe the error.", Snackbar.LENGTH_LONG);
            mySnackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
            mySnackbar.show();
        }
        else
        {
            if (netDetector.isConnectedToInternet())
            {
                // The anonymous task reads the activity's fields and the final message string
                // captured from submit.
                new AsyncTask<Void, Void, ArrayList<JSONObject>>()
                {
                    @Override
                    protected ArrayList<JSONObject> doInBackground(Void... arg0) {
                        final ArrayList<JSONObject> allSaved = new ArrayList<JSONObject>();
                        JSONObject jsonObj;

                        // If the date steps below throw, the cutoff stays 0 and every row with a
                        // non-negative timestamp is included.
                        long currentTime = 0;

                        // First calculate the current date to get the now time
                        try
                        {
                            Calendar cal = Calendar.getInstance();
                            long timeInMilliSeconds = System.currentTimeMillis();
                            cal.setTimeInMillis(timeInMilliSeconds);

                            int year = cal.get(Calendar.YEAR);
                            int month = cal.get(Calendar.MONTH);
                            int day = cal.get(Calendar.DAY_OF_MONTH);

                            // Calendar.MONTH counts from 0, so 1 is added. A single digit is then
                            // padded, turning 3 into "03", and a day of 7 becomes "07".
                            String monthText = String.valueOf(month + 1);
                            if (monthText.length() == 1)
                            {
                                monthText = "0" + monthText;
                            }

                            String dayText = String.valueOf(day);
                            if (dayText.length() == 1)
                            {
                                dayText = "0" + dayText;
                            }

                            String formattedDate = year + "-" + monthText + "-" + dayText;

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            // The local calendar date is parsed as GMT midnight. On a device at
                            // UTC+3 the cutoff therefore falls three hours after local midnight,
                            // and logs from those first hours are left out.
                            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                            Date dateVal = null;

                            dateVal = sdf.parse(formattedDate);
                            // Epoch milliseconds, compared directly with each stored logTimestamp
                            // below.
                            currentTime = dateVal.getTime();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        //First read the entire records
                        try
                        {
                            myCommonClass.getDB().open();
                            Cursor dbCursor = myCommonClass.getDB().getLogs(0);

                            if (dbCursor.moveToFirst())
                            {
                                do
                                {
                                    // A failure on one row, such as a timestamp that
                                    // Long.parseLong cannot read, skips only that row and the loop
                                    // goes on.
                                    try
                                    {
                                        final String logTime = dbCursor.getString(dbCursor.getColumnIndex("logTimestamp"));

                                        if(Long.parseLong(logTime) >= currentTime)
                                        {
                                            // Columns are looked up by name, so their order in the
                                            // log table does not matter.
                                            final String itemID = dbCursor.getString(dbCursor.getColumnIndex("_id"));
                                            final String itemSource = dbCursor.getString(dbCursor.getColumnIndex("logSource"));
                                            final String itemContent = dbCursor.getString(dbCursor.getColumnIndex("logContent"));

                                            jsonObj = new JSONObject();
                                            jsonObj.put("itemId", itemID);
                                            jsonObj.put("itemSource", itemSource);
                                            jsonObj.put("itemContent", itemContent);
                                            jsonObj.put("time", myCommonClass.getMySQLDate(Long.parseLong(logTime), true));

                                            allSaved.add(jsonObj);
                                        }
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                while (dbCursor.moveToNext());
                            }
                            else
                            {
                                Log.e(TAG, "No logs available");
                            }
                            dbCursor.close();
                            myCommonClass.getDB().close();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.e(TAG, "Error exporting db!");
                        }

                        // An empty list is returned when no rows match or the read fails.
                        return allSaved;
                    }
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        pd.show();
                    }

                    @Override
                    protected void onPostExecute(final ArrayList<JSONObject> allSavedForPost) {
                        try {
                            if (allSavedForPost != null)
                            {
                                Log.w(TAG, "Sending total of: " + allSavedForPost.size() + " log records ");
                            }
                            final JSONArray secondbody = new JSONArray();
                            // The body has the shape [message, [log objects...]], with the log
                            // objects in cursor order.
                            secondbody.put(ErrorMessage).put(new JSONArray(allSavedForPost));
                            // The processed array that the data loader returns for
                            // "driver-report-bug" is what gets sent, not secondbody itself.
                            final JSONArray theFinalRequestBody = Utility_DataLoader.getInstance().processDataForSocketIteration(secondbody, "driver-report-bug");

                            Map<String, String> postParamsHashMap = new HashMap<String, String>();
                            // The whole request travels as one form field named by
                            // COMM_REQUESTDATA.
                            postParamsHashMap.put(CommunicationConfig.COMM_REQUESTDATA, theFinalRequestBody.toString());

                            // POSTs to the URL configured under "pureHTTPUrl" and passes the
                            // response as a string to the listener below.
                            HTTPUtility.getInstance().openConnection("sendErrorReport", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, postParamsHashMap, new Common.ResponseListener<String>()
                            {
                                @Override
                                public void getResult(String theRequestResponse) {
                                    // Every response string is handled the same way, because its
                                    // content is only logged and not inspected.
                                    Log.w(TAG, "Post error report response is: " + theRequestResponse);

                                    final SimpleDialogue overlayCancelDialog = new SimpleDialogue(appContext);
                                    overlayCancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    // Because the dialog cannot be cancelled by touching outside
                                    // it, only the okGotIt button closes it, and that button also
                                    // clears both fields.
                                    overlayCancelDialog.setCancelable(false);
                                    overlayCancelDialog.setCanceledOnTouchOutside(false);

                                    final View overlayView = globalLayoutInflater.inflate(R.layout.template_feedback, parentItem, false);

                                    final TextView gotitErrorReport = (TextView) overlayView.findViewById(R.id.okGotIt);
                                    gotitErrorReport.setOnClickListener(new View.OnClickListener()
                                    {
                                        public void onClick(View v)
                                        {
                                            overlayCancelDialog.dismiss();
                                            errorMessage.setText("");
                                            errorMessage2.setText("");
                                        }
                                    });

                                    overlayCancelDialog.setContentView(overlayView);
                                    // getWindow can return null, so the transparent background is
                                    // set only when a window exists.
                                    if (overlayCancelDialog.getWindow() != null)
                                    {
                                        overlayCancelDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                                    }
                                    //Notify user
                                    pd.dismiss();
                                    overlayCancelDialog.show();
                                }
                            });
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                    }

                }.execute(null, null, null);
            }
            else
            {
                Snackbar mySnackbar = Snackbar.make(snackBarView, R.string.no_internet, Snackbar.LENGTH_LONG);
                mySnackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
                mySnackbar.show();
            }
        }
    }
}
