/*
 * Requests a password reset for a driver. The reset button reads the entry field and the checked
 * radio option, giving "phone" when its label is "Phone number" and "email" otherwise. It then
 * requires non-empty text that passes Common.isEmailValid plus a connection, and attemptReset
 * posts a JSON request through HTTPUtility. The callback sends status "00" replies to
 * processServerResponse: for the email type it toasts that a link was sent and goes back, and for
 * the phone type it opens Change_Password with the entered text as an extra. Other replies show
 * the server's message.body or a generic retry toast, and showProgress manages a single lazily
 * built ProgressDialog.
 */
package com.rb.teke_driver.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.CommunicationConfig;
import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.communication.Utility_DataLoader;
import com.rb.teke_driver.communication.libraries.ConnectionDetector;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.storage.assets_prefs.MySharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Forgot_Password extends Fragment {

    Context appContext;
    TextInputEditText fieldEmail;
    Button buttonReset;
    /**
     * Null until the first showProgress(true) call, then reused for every later request.
     */
    ProgressDialog displayDialogue;
    ConnectionDetector netDetector;
    MySharedPreferences MSPreferences;
    SharedPreferences sPreferences;
    SharedPreferences.Editor mainEditor;
    private final static String TAG = "Fragment_Reset";
    private Common myCommonClass;
    private RadioButton selectedType;
    private RadioGroup typeRadioGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Declared final because the click listener looks up the radio group through this view
        // each time the button is tapped.
        final View rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        Log.v(TAG, "Start of Fragment_Reset");

        appContext = getActivity();
        myCommonClass =  (Common) getActivity().getApplication();
        MSPreferences = new MySharedPreferences(appContext);
        sPreferences = MSPreferences.getSharedPreferences();
        mainEditor = MSPreferences.getMainEditor();
        netDetector = new ConnectionDetector(appContext);
        fieldEmail = (TextInputEditText) rootView.findViewById(R.id.email);
        buttonReset = (Button) rootView.findViewById(R.id.buttonReset);

        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read untrimmed. The emptiness test below runs on this raw text, so "  " passes
                // it and is trimmed to "" before validation.
                final String email = fieldEmail.getText().toString();
                Log.v(TAG, "Email from user: " + email);

                // The group and its checked button are looked up on every click, so the selection
                // at tap time is the one used.
                typeRadioGroup = (RadioGroup) rootView.findViewById(R.id.radiotype);
                int selectedId = typeRadioGroup.getCheckedRadioButtonId();
                selectedType = (RadioButton) rootView.findViewById(selectedId);

                String typetoUse = "email";
                // The type depends on the checked button's displayed text rather than its id. Any
                // label other than "Phone number" leaves "email".
                if(selectedType.getText().equals("Phone number")) {
                    typetoUse = "phone";
                }

                // An empty field sets an error on the field. An entry that fails validation
                // instead shows a toast, and no request is made in either case.
                if (!TextUtils.isEmpty(email)) {
                    final String emailTextAsString = email.trim();

                    if (myCommonClass.isEmailValid(emailTextAsString)) {
                        if (netDetector.isConnectedToInternet()) {
                            attemptReset(emailTextAsString, typetoUse);
                        }
                        else {
                            Toast.makeText(appContext, "No Internet connection!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Toast.makeText(appContext, "Please enter valid email address", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    fieldEmail.setError("Please enter email address");
                }
            }
        });
        return rootView;
    }

    /**
     * Shows the progress dialog before building the request. Each exit path below, except the
     * hand-off to processServerResponse, dismisses it again.
     */
    private void attemptReset(final String email, final String  typetoUse) {

        Log.v(TAG, "Attempt to reset password for: " + email+"type to use: " + typetoUse);
        showProgress(true);

        JSONObject postData = new JSONObject();
        try {
            // Same envelope as the change-password request, with TAG_PASS_RESET_TYPE carrying
            // "email" or "phone" and TAG_EMAIL carrying the trimmed entry. A failing put leaves
            // the partial body, which is still sent.
            postData.put(CommunicationConfig.TAG_UUID, Utility_DataLoader.randomString(5))
                    .put(CommunicationConfig.TAG_APP_TYPE, "driver")
                    .put(CommunicationConfig.TAG_TRANS_TYPE, "driver-forgot-password")
                    .put(CommunicationConfig.TAG_IMEI, myCommonClass.getImeinumber())
                    .put(CommunicationConfig.TAG_APP_TYPE, "driver")
                    .put(CommunicationConfig.TAG_APP_VERSION, myCommonClass.getAppVersionName())
                    .put(CommunicationConfig.TAG_PASS_RESET_TYPE, typetoUse)
                    .put(CommunicationConfig.TAG_EMAIL, email);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, " Attempt Password Reset: Connection data " + postData);
        // Connectivity is checked again. Offline here dismisses the dialog and shows the
        // no_internet string.
        if (netDetector.isConnectedToInternet()) {
              Map<String,String> params = new HashMap<>();
               params.put(CommunicationConfig.COMM_REQUESTDATA, postData.toString());
                HTTPUtility.getInstance().openConnection("sourceForgotPassword", CommunicationConfig.getUrl("pureHTTPUrl"),CommunicationConfig.COMM_METHOD_POST,
                    CommunicationConfig.COMM_RETURN_STRING, params, new Common.ResponseListener<String>() {
                @Override
                public void getResult(final String response) {

                    // Stays "" if parsing fails before the status is read, and is logged with that
                    // value.
                    String passStatus = "";

                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        passStatus = jsonRootObject.getString("status");

                        // Only "00" reaches processServerResponse. Any other status is handled
                        // here with the server's message.body or a fallback toast naming the
                        // status.
                        if (passStatus != null && passStatus.equals("00")) { //Populate with data from server
                            processServerResponse("sourceForgotPassword", response, typetoUse, email);
                        } else { //Something went wrong

                            showProgress(false);
                            Log.e(TAG, "Generic error with status: " + passStatus);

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
                        showProgress(false);
                        Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "Error occurred with status: " + passStatus + ", use fallback");
                    }
                }
            });
        } else {
            showProgress(false);
            Toast.makeText(appContext, appContext.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing unless source is "sourceForgotPassword"; with any other source the progress
     * dialog would stay up.
     */
    private void processServerResponse(String source, String rawResponse, String typetoUse, final String email){
        Log.d(TAG, "Process Server Response from: " + source + " : Raw Response Log In Request: \n " + rawResponse);
        if(source.equals("sourceForgotPassword")) {
            if (rawResponse != null && !rawResponse.equals("") && !TextUtils.isEmpty(rawResponse) && !rawResponse.equals(CommunicationConfig.ERROR_GENERIC)) {
                try {
                    JSONObject response = new JSONObject(rawResponse);
                    String status = response.getString("status");
                    if (status.equals("00")) {
                        // Both branches show the same email-type toast. In the first, a "message"
                        // without a string "body" makes getString throw, which sends a "00" reply
                        // into the JSONException catch with a generic toast.
                        if (response.has("message")) {
                            JSONObject messageObj = response.getJSONObject("message");
                            String banner = messageObj.getString("body");
                            if(typetoUse.equals("email")) {
                                Toast.makeText(appContext, "A password rest link has been sent to your email address. ", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            if(typetoUse.equals("email")) {
                                Toast.makeText(appContext, "A password rest link has been sent to your email address. ", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The dialog is dismissed before navigating, so it does not stay over the
                        // next screen.
                        showProgress(false);
                        if(typetoUse.equals("phone")) {
                            // Phone path: opens the Change_Password activity with the trimmed
                            // entry under the "email" extra, and this fragment stays in place
                            // behind it.
                            Intent intent = new Intent(appContext, Change_Password.class);
                            intent.putExtra("email", email);
                            startActivity(intent);
                        }
                        else {
                            // Email path: asks the host activity to go back. A failing cast or
                            // call is printed and the fragment stays.
                            try {
                                ((AppCompatActivity) appContext).onBackPressed();
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // getString throws here when "message" is absent, so the has check below
                        // is only reached when the key exists.
                        Log.e(TAG, "onResponse: " + response.getString("message"));
                        if (response.has("message")) {
                            JSONObject messageObj = response.getJSONObject("message");
                            String banner = messageObj.getString("body");
                            Toast.makeText(appContext, banner, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(appContext, "Error! Please retry. ", Toast.LENGTH_SHORT).show();
                        }
                        showProgress(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(appContext, "Error! Please retry. ", Toast.LENGTH_SHORT).show();
                    showProgress(false);
                }
            } else {
                // Null, empty or ERROR_GENERIC text arrives here. The dialog is dismissed after
                // the toast.
                try {
                    Log.e(TAG, "onResponse: Reset Failed: Possible network connection error.");
                    Toast.makeText(appContext, "Error! Please retry. ", Toast.LENGTH_SHORT).show();
                    showProgress(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * true builds the dialog once as indeterminate and non-cancellable, then shows it only if it
     * is not already showing, so repeated calls do not stack. Exceptions from show() are swallowed
     * and an OutOfMemoryError is printed.
     */
    private void showProgress(boolean show) {
        if (show) {
            if (displayDialogue == null) {
                displayDialogue = new ProgressDialog(appContext);
                displayDialogue.setIndeterminate(true);
                displayDialogue.setCancelable(false);
                displayDialogue.setCanceledOnTouchOutside(false);
            }
            displayDialogue.setMessage("Please wait...");
            try {
                if (!displayDialogue.isShowing()) {
                    try {
                        displayDialogue.show();
                    } catch (Exception e) {
                    }
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        else {
            // A false call before any true call, or while the dialog is hidden, does nothing.
            if (displayDialogue != null) {
                if (displayDialogue.isShowing()) {
                    displayDialogue.dismiss();
                }
            }
        }
    }
}
