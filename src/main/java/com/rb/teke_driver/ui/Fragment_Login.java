/*
 * Checks the login form, sends the entered credentials as one JSON "login" request, and on a
 * successful reply stores the returned driver and opens the dashboard. onCreateView wires the
 * sign-in button, which validates the fields in a fixed order and calls attemptLogin only if every
 * check passes. attemptLogin shows a blocking progress dialog, posts the request through
 * HTTPUtility and hands the raw reply, with the typed password, to processServerResponse. On
 * success that method saves the user to the database and resets the user object held by Common,
 * Utility_DataLoader and Service_BackgroundPolls before starting Activity_Dashboard.
 */
package com.rb.teke_driver.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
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

import org.json.JSONObject;

/**
 * Login form: email and password are sent as a "login" request; the driver the server returns is
 * saved as the logged-in user and the dashboard opens.
 */
public class Fragment_Login extends Fragment {

    private final static String TAG = "Fragment_Login";
    Context appContext;
    TextInputEditText fieldEmail, fieldPassword;
    /**
     * Created on first use by showProgress and reused for later attempts.
     */
    ProgressDialog displayDialogue;
    ConnectionDetector netDetector;
    SharedPreferences sPreferences;
    private Common myCommonClass;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // These fields are set once here and read later by the click handlers and the request
        // callback.
        appContext = getActivity();
        myCommonClass = (Common) getActivity().getApplication();
        sPreferences = new MySharedPreferences(appContext).getSharedPreferences();
        netDetector = new ConnectionDetector(appContext);
        fieldEmail = (TextInputEditText) rootView.findViewById(R.id.loginEmail);
        fieldPassword = (TextInputEditText) rootView.findViewById(R.id.loginPassword);

        Button signIn = (Button) rootView.findViewById(R.id.buttonSignIn);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email is trimmed, so leading or trailing spaces count as part of the
                // password.
                String email = fieldEmail.getText().toString().trim();
                String password = fieldPassword.getText().toString();
                // The checks run in order and only the first failure is reported; an empty email
                // with an empty password flags just the email field.
                if (TextUtils.isEmpty(email)) {
                    fieldEmail.setError("Please enter email address");
                } else if (!myCommonClass.isEmailValid(email)) {
                    fieldEmail.setError("Please enter valid email address");
                } else if (TextUtils.isEmpty(password)) {
                    fieldPassword.setError("Please enter password");
                } else if (!netDetector.isConnectedToInternet()) {
                    Toast.makeText(appContext, appContext.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                } else {
                    attemptLogin(email, password);
                }
            }
        });

        TextView forgotPassword = (TextView) rootView.findViewById(R.id.forgotPassword);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Added to the back stack so Back returns to this login form.
                getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new Fragment_Forgot_Password())
                        .addToBackStack(null)
                        .commit();
            }
        });
        return rootView;
    }

    /**
     * Both arguments are final for use in the callback; the password is passed on because the
     * saved user record stores it.
     */
    private void attemptLogin(final String email, final String password) {
        // The dialog cannot be cancelled and stays up until the callback hides it.
        showProgress(true);
        JSONObject postData = new JSONObject();
        try {
            // Each request carries a new random string of TAG_UUID_LENGTH characters. For
            // firebaseToken the stored registration token is preferred, but
            // FirebaseInstanceId.getInstance().getToken() is always evaluated as the default
            // argument, even when a stored token exists.
            postData.put(CommunicationConfig.TAG_UUID, Utility_DataLoader.randomString(CommunicationConfig.TAG_UUID_LENGTH))
                    .put(CommunicationConfig.TAG_APP_TYPE, "driver")
                    .put(CommunicationConfig.TAG_TRANS_TYPE, CommunicationConfig.ENDPOINT_LOGIN)
                    .put(CommunicationConfig.TAG_IMEI, myCommonClass.getImeinumber())
                    .put(CommunicationConfig.TAG_APP_VERSION, myCommonClass.getAppVersionName())
                    .put(CommunicationConfig.TAG_EMAIL, email)
                    .put(CommunicationConfig.TAG_PASSWORD, password)
                    .put("firebaseToken", sPreferences.getString(MySharedPreferences.REGISTRATION_TOKEN,
                            FirebaseInstanceId.getInstance().getToken()));
        } catch (Exception e) {
            // If a put throws, the fields added before it are still sent.
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        // The whole JSON body travels as a single string under the COMM_REQUESTDATA form
        // parameter.
        params.put(CommunicationConfig.COMM_REQUESTDATA, postData.toString());
        HTTPUtility.getInstance().openConnection(CommunicationConfig.COMM_SOURCE_LOGIN, CommunicationConfig.getUrl(CommunicationConfig.TYPE_PURE_HTTP_URL),
                CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, params, new Common.ResponseListener<String>() {
                    @Override
                    public void getResult(String response) {
                        // The dialog is hidden before the reply is parsed, so it closes on
                        // success, failure or a malformed reply.
                        showProgress(false);
                        processServerResponse(response, password);
                    }
                });
    }

    /**
     * On status "00" the driver in data.driver is saved as the logged-in user; otherwise the
     * server's message (or a generic one) is shown and the form stays.
     */
    private void processServerResponse(String rawResponse, String password) {
        // Shown if the status is not "00" and there is no usable message, or if parsing throws.
        String banner = "Error! Please retry.";
        try {
            JSONObject response = new JSONObject(rawResponse);
            // optString yields "" for a missing status, so a reply without one counts as a
            // failure.
            if ("00".equals(response.optString("status"))) {
                // getJSONObject and getString throw if data.driver, id or email is missing; the
                // catch then shows the generic banner and nothing is saved.
                JSONObject driver = response.getJSONObject("data").getJSONObject("driver");
                DataObjects.DataObject_User user = new DataObjects.DataObject_User(driver.getString("id"),
                        driver.optString("firstName"), driver.optString("middleName"), driver.optString("lastName"),
                        driver.optString("phoneNumber"), driver.getString("email"), driver.getString("email"), password,
                        driver.optString("image"), driver.optString("cabCompany"), driver.optString("plateNumber"), "1",
                        driver.optString("dateRegistered"), sPreferences.getString(MySharedPreferences.REGISTRATION_TOKEN, ""),
                        myCommonClass.getMySQLDate(System.currentTimeMillis(), true));
                // The database is opened before the save.
                myCommonClass.getDB().open();
                myCommonClass.getDB().saveUser(user);

                // The new user has just been written to the database, and the user object cached
                // in each of these three places is reset after that save.
                myCommonClass.resetUserObject();
                Utility_DataLoader.getInstance(myCommonClass).resetUserObject();
                Service_BackgroundPolls.resetUserObject();

                startActivity(new Intent(appContext, Activity_Dashboard.class));
                // Finishing the host activity stops Back on the dashboard from returning to this
                // form.
                getActivity().finish();
                // Returning here skips the failure toast below.
                return;
            }
            // If message exists but is not an object or has no body, the exception leaves the
            // generic banner in place.
            if (response.has("message"))
                banner = response.getJSONObject("message").getString("body");
        } catch (Exception e) {
            // The raw reply is logged with the exception to show what failed to parse.
            Log.e(TAG, "Login failed: " + rawResponse, e);
        }
        Toast.makeText(appContext, banner, Toast.LENGTH_LONG).show();
    }

    private void showProgress(boolean show) {
        if (show) {
            if (displayDialogue == null) {
                displayDialogue = new ProgressDialog(appContext);
                displayDialogue.setIndeterminate(true);
                displayDialogue.setCancelable(false);
                displayDialogue.setMessage(getString(R.string.please_wait));
            }
            displayDialogue.show();
        } else if (displayDialogue != null && displayDialogue.isShowing()) {
            displayDialogue.dismiss();
        }
    }
}
