/*
 * Lets a driver replace the account password. onCreate shows a spinner for up to four seconds and
 * registers an SMS listener that copies the old password from an incoming message into the
 * current-password field. It also wires the save button, which checks connectivity and the three
 * fields, then sends a "driver-change-password" JSON payload by POST through HTTPUtility. A "00"
 * status goes on to processServerResponse, which returns to the dashboard on success.
 * alterProgressDialogue swaps the form for a progress view while a request is pending and back
 * again when any outcome arrives.
 */
package com.rb.teke_driver.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.CommunicationConfig;
import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.communication.SmsListener;
import com.rb.teke_driver.communication.SmsReceiver;
import com.rb.teke_driver.communication.Utility_DataLoader;
import com.rb.teke_driver.communication.libraries.ConnectionDetector;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.storage.assets_prefs.MySharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Change_Password extends AppCompatActivity {


    // Initializing
    private String TAG = "Change password";
    private TextInputEditText currentPasswordField, newPasswordField, confirmPasswordField;
    private Context context;
    private View snackBarView;
    private LinearLayout progressWrapper, passDetailWrapper;
    ConnectionDetector netDetector;
    MySharedPreferences MSPreferences;
    SharedPreferences sPreferences;
    SharedPreferences.Editor mainEditor;
    Context appContext;
    private Common myCommonClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change__password);
        context = getApplicationContext();

       // This spinner covers the wait for the SMS; it closes either when a message arrives or when
       // the delayed runnable below cancels it.
       final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Processing please wait...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        // To dismiss the dialog
        final Runnable progressRunnable = new Runnable() {

            @Override
            public void run() {
                progress.cancel();
            }
        };

        Handler pdHandler = new Handler();
        // 4000 ms is the longest the spinner stays up when no message comes.
        pdHandler.postDelayed(progressRunnable, 4000L);

        //Binding that listener to the SMS Receiver
        SmsReceiver.bindListener(new SmsListener() {

            @Override

            public void messageReceived(String messageText) {
                progress.dismiss();
                Log.d("Text gotton", "message received");
                String spacer = " ";
                // Everything after the last space is taken as the password: in "your code is ab12"
                // the last space is at index 12, so substring(13) gives "ab12". With no space,
                // lastIndexOf returns -1 and substring(0) keeps the whole text.
                int position = messageText.lastIndexOf(spacer);
                String oldpass = messageText.substring(position+1);

                Log.e(TAG, "old password received");
                // The view is looked up again here rather than taken from the field that onCreate
                // assigns further down.
                currentPasswordField = (TextInputEditText) findViewById(R.id.currentPassword);
                currentPasswordField.setText(oldpass);
            }

        });



        Log.v(TAG, "Start of " + TAG);
        appContext = getApplicationContext();
        snackBarView = findViewById(R.id.relativeLayout1);
        // The cast succeeds only when the application object is a Common; its current user, IMEI
        // and version name feed the request payload.
        myCommonClass = (Common) getApplication();
        MSPreferences = new MySharedPreferences(appContext);
        sPreferences = MSPreferences.getSharedPreferences();
        mainEditor = MSPreferences.getMainEditor();
        netDetector = new ConnectionDetector(appContext);
        progressWrapper = (LinearLayout) findViewById(R.id.progressWrapper);
        passDetailWrapper = (LinearLayout) findViewById(R.id.passDetailWrapper);
        currentPasswordField = (TextInputEditText) findViewById(R.id.currentPassword);
        newPasswordField = (TextInputEditText) findViewById(R.id.newPassword);
        confirmPasswordField = (TextInputEditText) findViewById(R.id.confirmPassword);
        Button saveButton = (Button) findViewById(R.id.savePassword);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked on every tap; an offline tap only shows the snackbar at
                // the end of this handler.
                if (netDetector.isConnectedToInternet()) {

                    myCommonClass.fetchCurrentUser(TAG);
                    String oldPass = currentPasswordField.getText().toString();
                    String newPass = newPasswordField.getText().toString();
                    String conPass = confirmPasswordField.getText().toString();

                    // Check again that all input controls are valid before using the entered data.
                    if (TextUtils.isEmpty(oldPass)) {
                        currentPasswordField.setError(getString(R.string.please_enter));
                    } else if (TextUtils.isEmpty(newPass)) {
                        newPasswordField.setError(getString(R.string.please_enter));
                    } else if (TextUtils.isEmpty(conPass)) {
                        confirmPasswordField.setError(getString(R.string.please_enter));
                    } else {
                        // Trimming happens after the empty checks, so the comparisons below ignore
                        // surrounding spaces: " abc" and "abc " count as equal.
                        oldPass = oldPass.trim();
                        newPass = newPass.trim();
                        conPass = conPass.trim();


                        // Mismatch is tested before sameness, so when the confirmation differs,
                        // that message is the one shown.
                        if (!newPass.equals(conPass)) {
                            Snackbar snackbar = Snackbar.make(snackBarView, "The new passwords entered do not match", Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.whiteSmoke));
                            snackbar.show();
                        } else if (newPass.equals(oldPass)) {
                            Snackbar snackbar = Snackbar.make(snackBarView, "The new password is similar to the old one", Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.whiteSmoke));
                            snackbar.show();
                        } else {
                            // Show progress dialog
                            alterProgressDialogue(true);

                            JSONObject changePwdPayload = new JSONObject();
                            try {
                                // Each put can throw JSONException; if one does, the catch only
                                // logs it and the request still goes out with the keys added so
                                // far. The email comes from the "email" intent extra.
                                changePwdPayload
                                        .put(CommunicationConfig.TAG_UUID, Utility_DataLoader.randomString(5))
                                        .put(CommunicationConfig.TAG_APP_TYPE, "driver")
                                        .put(CommunicationConfig.TAG_TRANS_TYPE, "driver-change-password")
                                        .put(CommunicationConfig.TAG_IMEI, myCommonClass.getImeinumber())
                                        .put(CommunicationConfig.TAG_APP_TYPE, "driver")
                                        .put(CommunicationConfig.TAG_APP_VERSION, myCommonClass.getAppVersionName())
                                        .put(CommunicationConfig.TAG_OLD_PASSWORD, oldPass)
                                        .put(CommunicationConfig.TAG_NEW_PASSWORD, newPass)
                                        .put(CommunicationConfig.TAG_EMAIL, getIntent().getStringExtra("email"));


                            }catch (Exception e) {
                                e.printStackTrace();
                            }

                            /**
                             * REQUEST DATA - THROUGH NETWORKMANAGER
                             */
                            if (netDetector.isConnectedToInternet()) {
                                Map<String, String> requestParam = new HashMap<>();
                                HTTPUtility networkManager = HTTPUtility.getInstance();

                                // The whole payload travels as one string under the
                                // COMM_REQUESTDATA parameter.
                                requestParam.put(CommunicationConfig.COMM_REQUESTDATA, changePwdPayload.toString());

                                // The source tag "sourceChangePassword" also goes to
                                // processServerResponse, which uses it only in its log line.
                                networkManager.openConnection("sourceChangePassword", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, requestParam,
                                        new Common.ResponseListener<String>() {
                                            @Override
                                            public void getResult(String responseStr) {

                                                Log.v(TAG, "Response is: " + responseStr);
                                                String status = "";
                                                try {
                                                    JSONObject responseObj = new JSONObject(responseStr);
                                                    // getString throws when "status" is absent; that
                                                    // lands in the outer catch, which restores the form
                                                    // and shows the generic retry toast.
                                                    status = responseObj.getString("status");

                                                    // Only "00" counts as success, and
                                                    // processServerResponse parses the raw string a
                                                    // second time and repeats the status check itself.
                                                    if (status != null && status.equals("00")) {
                                                        processServerResponse("sourceChangePassword", responseStr);
                                                    } else {

                                                        alterProgressDialogue(false);

                                                        Log.e(TAG, "Generic error with status: " + status);
                                                        try {

                                                            // Prefers the server's message.body text; if that
                                                            // object or key is absent, the toast falls back to
                                                            // quoting the status.
                                                            String message = responseObj.getJSONObject("message").getString("body");
                                                            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                                                        } catch (Exception e) {

                                                            Toast.makeText(appContext, "Error occurred with status" + status + " Please retry.", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();

                                                    // Dismiss progress dialog
                                                    alterProgressDialogue(false);

                                                    Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                                                    Log.e(TAG, "Error occurred with status: " + status + ", use fallback");

                                                }

                                            }

                                        });
                            }
                        }
                    }
                } else {
                    Snackbar snackbar = Snackbar.make(snackBarView, R.string.no_internet, Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
                    snackbar.show();
                }
            }
        });

    }


    /**
     * Empty, null or ERROR_GENERIC strings are treated as a connection failure. With status "00"
     * it shows message.body when a "message" key exists, or a default success text otherwise, then
     * restores the form and opens the dashboard. Any other status or a JSON parse error shows an
     * error toast and restores the form, so the progress view never stays up on these paths.
     */
    private void processServerResponse(String requestSource, String responseStr) {

        Log.d(TAG, "Process Server Response from: " + requestSource + " : Raw Response Log In Request: \n " + responseStr);

        if (responseStr == null || responseStr.equals("") || TextUtils.isEmpty(responseStr) || responseStr.equals(CommunicationConfig.ERROR_GENERIC)) {

            try {
                Log.e(TAG, "onResponse: change Failed: Possible connection error.");

                Toast.makeText(appContext, "Error! Please retry. ", Toast.LENGTH_SHORT).show();
                alterProgressDialogue(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                JSONObject responseObj = new JSONObject(responseStr);

                if (responseObj.getString("status").equals("00")) {

                    //check if the message tag is available, use it instead else, use a generic response
                    if (responseObj.has("message")) {
                        String message = responseObj.getJSONObject("message").getString("body");

                        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(appContext, "Your password has been successfully changed.", Toast.LENGTH_LONG).show();
                    }


                    // Dismiss progress bar
                    alterProgressDialogue(false);

                    Log.w(TAG, "Next, go to dashboard");
                    Intent dashboardIntent = new Intent(appContext, Activity_Dashboard.class);
                    // CLEAR_TOP brings an existing dashboard forward and removes the activities
                    // above it instead of stacking a new copy; NEW_TASK goes with the intent built
                    // on the application context.
                    dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(dashboardIntent);

                } else {

                    Log.e(TAG, "onResponse: " + responseObj.getString("message"));

                    //check if the message tag is available, use it instead else, use a generic response
                    if (responseObj.has("message")) {
                        String message = responseObj.getJSONObject("message").getString("body");

                        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(appContext, "Error! Please retry. ", Toast.LENGTH_SHORT).show();

                    }

                    // Dismiss progress dialog
                    alterProgressDialogue(false);
                }

            } catch (JSONException e) {
                e.printStackTrace();

                Toast.makeText(appContext, "Error! Please retry. ", Toast.LENGTH_SHORT).show();

                // Dismiss progress dialog
                alterProgressDialogue(false);
            }
        }
    }


    /**
     * After each call exactly one of the progress view and the password form is visible: true
     * shows progress, false shows the form.
     */
    private void alterProgressDialogue(boolean start) {
        if (start) {
            progressWrapper.setVisibility(View.VISIBLE);
            passDetailWrapper.setVisibility(View.GONE);

        } else {
            progressWrapper.setVisibility(View.GONE);
            passDetailWrapper.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try{
            // Activity_Profile.appBar is a static reference; when it has not been set, the
            // NullPointerException is caught and only logged, so this screen still starts.
            Activity_Profile.appBar.setExpanded(false);
        }catch (NullPointerException n){
            n.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
