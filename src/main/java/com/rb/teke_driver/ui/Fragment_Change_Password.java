/*
 * Lets a signed-in driver change their password. The save button's listener first checks
 * connectivity and then requires all three fields to be non-blank after trimming. It also requires
 * the new and confirmation entries to match each other and to differ from the current password,
 * and only then posts a JSON request through HTTPUtility. The response callback treats status "00"
 * as success: it stores the new password on the current user, resets the user objects held by
 * Common, Utility_DataLoader and Service_BackgroundPolls, and passes the raw text to
 * processServerResponse, which shows a toast and opens the dashboard. alterProgressDialogue swaps
 * the form for a progress view while a request is outstanding, and every failure path switches it
 * back.
 */
package com.rb.teke_driver.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.CommunicationConfig;
import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.communication.Utility_DataLoader;
import com.rb.teke_driver.communication.libraries.ConnectionDetector;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.Service_BackgroundPolls;
import com.rb.teke_driver.storage.DataObjects;
import com.rb.teke_driver.storage.assets_prefs.MySharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted inside Activity_Profile, whose static appBar and activeFragment this fragment writes in
 * onStart. The cast there also requires the host to be an AppCompatActivity.
 */
public class Fragment_Change_Password extends Fragment {

    /**
     * The hosting activity, set in onCreateView. Toasts, snackbar colours and the dashboard intent
     * all use it, so none of them work before the view has been created.
     */
    Context appContext;
    private Common myCommonClass;
    private final static String TAG = "Fragment_Change_Pass";
    private LinearLayout progressWrapper, passDetailWrapper;
    /**
     * The anchor view for every Snackbar shown here. The local variables of the same name inside
     * the click listener shadow this field and refer to each snackbar's own view instead.
     */
    private View snackBarView;
    private TextInputEditText currentPasswordField, newPasswordField, confirmPasswordField;

    ConnectionDetector netDetector;
    MySharedPreferences MSPreferences;
    SharedPreferences sPreferences;
    SharedPreferences.Editor mainEditor;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false, so the container only supplies layout parameters and the fragment
        // manager attaches the returned view.
        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        Log.v(TAG, "Start of Fragment_Change_Pass");
        appContext = getActivity();

        snackBarView = rootView.findViewById(R.id.relativeLayout1);
        // Requires the application object to be a Common, otherwise this cast throws before any
        // view is wired.
        myCommonClass = (Common) getActivity().getApplication();
        MSPreferences = new MySharedPreferences(appContext);
        sPreferences = MSPreferences.getSharedPreferences();
        mainEditor = MSPreferences.getMainEditor();
        netDetector = new ConnectionDetector(appContext);
        progressWrapper = rootView.findViewById(R.id.progressWrapper);
        passDetailWrapper = rootView.findViewById(R.id.passDetailWrapper);
        currentPasswordField = (TextInputEditText) rootView.findViewById(R.id.currentPassword);
        newPasswordField = (TextInputEditText) rootView.findViewById(R.id.newPassword);
        confirmPasswordField = (TextInputEditText) rootView.findViewById(R.id.confirmPassword);

        Button saveButton = (Button) rootView.findViewById(R.id.savePassword);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before any field validation, so an offline tap only
                // shows the no_internet snackbar.
                if (netDetector.isConnectedToInternet()) {
                    // Fetched before validation because the request needs its "email" value and
                    // the response callback later calls saveValue on the same object.
                    DataObjects.DataObject_User currentUser = myCommonClass.fetchCurrentUser(TAG);
                    String oldPassword = currentPasswordField.getText().toString();
                    String newPassword = newPasswordField.getText().toString();
                    String confirmPassword = confirmPasswordField.getText().toString();

                    // The checks run in field order and stop at the first blank field, so only one
                    // error is shown per tap. For example, a current password of "   " trims to
                    // empty and is flagged even when the other two fields are filled.
                    if (TextUtils.isEmpty(oldPassword.trim())) {
                        currentPasswordField.setError(getString(R.string.please_enter));
                        currentPasswordField.requestFocus();
                    } else if (TextUtils.isEmpty(newPassword.trim())) {
                        newPasswordField.setError(getString(R.string.please_enter));
                        newPasswordField.requestFocus();
                    } else if (TextUtils.isEmpty(confirmPassword.trim())) {
                        confirmPasswordField.setError(getString(R.string.please_enter));
                        confirmPasswordField.requestFocus();
                    } else {


                        // The emptiness checks above ran on the same trimmed text, so none of
                        // these is empty.
                        final String oldPass = oldPassword.trim();
                        final String nPass = newPassword.trim();
                        final String confirmPass = confirmPassword.trim();

                    // The comparisons use the trimmed values, so "abc " and "abc" count as
                    // matching. A new password that differs from the old one only by surrounding
                    // spaces counts as the same.
                    if (nPass.equals(confirmPass)){
                        if (!nPass.equals(oldPass)){

                        // The form is hidden before the request is built. Every later branch that
                        // does not reach the dashboard calls alterProgressDialogue(false) to bring
                        // it back.
                        alterProgressDialogue(true);
                        JSONObject postData = new JSONObject();
                        try {
                            // The UUID is a 5-character random string. JSONObject.put replaces an
                            // existing key, so the second TAG_APP_TYPE write leaves "driver". If
                            // any put throws, postData keeps the keys added before it and is still
                            // sent.
                            postData.put(CommunicationConfig.TAG_UUID, Utility_DataLoader.randomString(5))
                                    .put(CommunicationConfig.TAG_APP_TYPE, "driver")
                                    .put(CommunicationConfig.TAG_TRANS_TYPE, "driver-change-password")
                                    .put(CommunicationConfig.TAG_IMEI, myCommonClass.getImeinumber())
                                    .put(CommunicationConfig.TAG_APP_TYPE, "driver")
                                    .put(CommunicationConfig.TAG_APP_VERSION, myCommonClass.getAppVersionName())
                                    .put(CommunicationConfig.TAG_OLD_PASSWORD, oldPass)
                                    .put(CommunicationConfig.TAG_NEW_PASSWORD, nPass)
                                    .put(CommunicationConfig.TAG_EMAIL, currentUser.getValue("email"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // Connectivity is checked again after the body is built. If the connection
                        // dropped in between, the form is restored with no message.
                        if (netDetector.isConnectedToInternet()) {
                             Map<String,String> params = new HashMap<>();
                             params.put(CommunicationConfig.COMM_REQUESTDATA, postData.toString());
                              // "sourceChangePassword" labels the request for HTTPUtility and is
                              // reused as the source passed to processServerResponse. The reply
                              // arrives as a String through getResult.
                              HTTPUtility.getInstance().openConnection("sourceChangePassword", CommunicationConfig.getUrl("pureHTTPUrl"),CommunicationConfig.COMM_METHOD_POST,
                                    CommunicationConfig.COMM_RETURN_STRING, params, new Common.ResponseListener<String>() {
                                @Override
                                public void getResult(String response) {
                                    Log.v(TAG,"Response is: "+response);
                                    String passStatus = "";
                                    try {
                                        // A null or non-JSON response makes this constructor
                                        // throw, which lands in the outer catch: a generic toast
                                        // is shown and the form is restored.
                                        JSONObject jsonRootObject = new JSONObject(response);
                                        // getString throws when "status" is absent, so passStatus
                                        // stays "" in the outer catch's log line.
                                        passStatus = jsonRootObject.getString("status");

                                        // Only the exact string "00" counts as success. Any other
                                        // value, such as "01", takes the else branch.
                                        if (passStatus != null && passStatus.equals("00")) { //Populate with data from server
                                            // The stored driver takes the new password and the cached user objects
                                            // are dropped, so the next request carries it.
                                            currentUser.saveValue(myCommonClass, DataObjects.KEY_PASSWORD, nPass);
                                            myCommonClass.resetUserObject();
                                            Utility_DataLoader.getInstance(myCommonClass).resetUserObject();
                                            Service_BackgroundPolls.resetUserObject();
                                            // processServerResponse parses the same text again,
                                            // then shows a toast, restores the form and starts the
                                            // dashboard.
                                            processServerResponse("sourceChangePassword", response);
                                        } else { //Something went wrong
                                            alterProgressDialogue(false);
                                            Log.e(TAG, "Generic error with status: " + passStatus);


                                            // When "message" is missing, or is not an object with
                                            // a "body", the fallback toast names the status, e.g.
                                            // "Error occurred with status01 Please retry.".
                                            try {
                                                //Show the server's specific error message, if one is set
                                                JSONObject messageObj = jsonRootObject.getJSONObject("message");
                                                String banner = messageObj.getString("body");

                                                Toast.makeText(appContext, banner, Toast.LENGTH_SHORT).show();
                                            } catch(Exception e) {
                                                Toast.makeText(appContext, "Error occurred with status" + passStatus + " Please retry.",
                                                        Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                    } catch (Exception e){
                                        e.printStackTrace();
                                        alterProgressDialogue(false);
                                        Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                                        Log.e(TAG, "Error occurred with status: " + passStatus + ", use fallback");
                                    }

                                }
                            });

                        } else {
                            alterProgressDialogue(false);
                        }
                    }else {
                            // Reached when the trimmed new password equals the old one. The form
                            // stays visible because alterProgressDialogue(true) was never called.
                            Snackbar snackbar = Snackbar.make(snackBarView, "The new password is similar to the old one", Snackbar.LENGTH_LONG);
                            View snackBarView = snackbar.getView();
                            snackBarView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.whiteSmoke));
                            snackbar.show();
                        }
                    }else {
                        // Reached when the trimmed new and confirmation values differ. No request
                        // is sent.
                        Snackbar snackbar = Snackbar.make(snackBarView, "The new passwords entered do not match", Snackbar.LENGTH_LONG);
                        View snackBarView = snackbar.getView();
                        snackBarView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.whiteSmoke));
                        snackbar.show();
                    }
                      }
                }else{
                    // The offline snackbar uses the snackbar colour, while the validation
                    // snackbars above use whiteSmoke.
                    Snackbar snackbar = Snackbar.make(snackBarView, R.string.no_internet, Snackbar.LENGTH_LONG);
                    View snackBarView = snackbar.getView();
                    snackBarView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
                    snackbar.show();
                }
            }
        });

        return rootView;
    }



    /**
     * Called from the callback only after status "00" has been seen. It still re-checks the raw
     * text and the status, showing a toast and restoring the form on each non-success branch.
     */
    private void processServerResponse(String source, String rawResponse){
        Log.d(TAG, "Process Server Response from: " + source + " : Raw Response Log In Request: \n " + rawResponse);



        // Null, empty text, or text equal to CommunicationConfig.ERROR_GENERIC skips parsing and
        // goes to the generic retry toast.
        if (rawResponse != null && !rawResponse.equals("") && !TextUtils.isEmpty(rawResponse) &&
                !rawResponse.equals(CommunicationConfig.ERROR_GENERIC))  {
            try {

                JSONObject response = new JSONObject(rawResponse);
                String status = response.getString("status");


                // On success the server's message.body is shown if present. Otherwise a fixed
                // success text is shown with the long duration.
                if (status.equals("00")) {

                    if (response.has("message")) {
                        JSONObject messageObj = response.getJSONObject("message");
                        String banner = messageObj.getString("body");
                        Toast.makeText(appContext,banner, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        int pos = Toast.LENGTH_LONG;
                        Toast.makeText(appContext, "Your password has been successfully changed.", pos).show();
                    }
                    alterProgressDialogue(false);
                    Log.w(TAG, "Next, go to dashboard");
                    // CLEAR_TOP finishes any activities above an existing Activity_Dashboard in
                    // the task, which includes the host of this fragment when the dashboard sits
                    // below it.
                    Intent intent = new Intent(appContext, Activity_Dashboard.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                }
                else
                {
                    // getString renders the message value as text for the log. If "message" is
                    // absent this throws before the has check below runs, and the catch shows the
                    // generic toast.
                    Log.e(TAG, "onResponse: " + response.getString("message"));

                    if (response.has("message")) {
                        JSONObject messageObj = response.getJSONObject("message");
                        String banner = messageObj.getString("body");
                        Toast.makeText(appContext, banner, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(appContext, "Error! Please retry. ", Toast.LENGTH_SHORT).show();
                    }
                    alterProgressDialogue(false);
                }

            }
            catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(appContext, "Error! Please retry. ", Toast.LENGTH_SHORT).show();
                alterProgressDialogue(false);
            }
        }
        else {
            try {
                Log.e(TAG, "onResponse: change Failed: Possible connection error.");
                Toast.makeText(appContext, "Error! Please retry. ", Toast.LENGTH_SHORT).show();
                alterProgressDialogue(false);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Keeps exactly one of the two wrappers visible: true shows the progress view and hides the
     * form, and false does the reverse.
     */
    private void alterProgressDialogue(boolean show) {

        if (show) {
            progressWrapper.setVisibility(View.VISIBLE);
            passDetailWrapper.setVisibility(View.GONE);
        }
        else {
            progressWrapper.setVisibility(View.GONE);
            passDetailWrapper.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // appBar is a static field on Activity_Profile. If it is null, the exception is printed
        // and onStart carries on.
        try {
            Activity_Profile.appBar.setExpanded(false);
        } catch (NullPointerException ex){
            ex.printStackTrace();
        }
        // activeFragment is set before invalidateOptionsMenu, so any menu code that runs during
        // the rebuild reads "fragChangePasword".
        Activity_Profile.activeFragment = "fragChangePasword";
        ((AppCompatActivity) appContext).invalidateOptionsMenu();
    }

    /**
     * These lifecycle overrides only call through to the superclass.
     */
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
