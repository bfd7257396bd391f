/*
 * Handles a refreshed Firebase registration token. onTokenRefresh stores the token in a static
 * field and sets up the application object. sendRegistrationToServer then saves the token in
 * preferences when no user is logged in. processServerResponse reads a server reply and, on result
 * "00", marks the token as sent and writes it as the current user's fcmId. onTokenRefresh must run
 * first, because the other methods use the application object it sets.
 */
package com.rb.teke_driver.communication;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.rb.teke_driver.communication.libraries.ConnectionDetector;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.storage.DataObjects;
import com.rb.teke_driver.storage.assets_prefs.MySharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcmInstanceIDListenerService extends FirebaseInstanceIdService {

  private static final String TAG = "MyFirebaseIIDService";
  /**
   * Because this is static, processServerResponse saves the token from the latest refresh in any
   * instance. It is "" until the first refresh.
   */
  private static String refreshedToken = "";
  ConnectionDetector connDetector;

  private Common myCommonClass;

  @Override
  public void onTokenRefresh() {
    //Get updated (refreshed) InstanceID token
    refreshedToken = FirebaseInstanceId.getInstance().getToken();
    Log.e(TAG, "Refreshed token: " + refreshedToken);
    myCommonClass = (Common)getApplication();
    connDetector = new ConnectionDetector(this);
    //If you want to send messages to this application instance or manage this apps
    //subscriptions on the server side, send the InstanceID token to your app server
    sendRegistrationToServer(refreshedToken);
  }

  private void sendRegistrationToServer(String refreshedToken){
    Log.v(TAG,"Start of sendRegistrationToServer method");

    // Any Exception here, including a JSONException from getUserDetails, is printed and does not
    // propagate out of onTokenRefresh.
    try {
      getUserDetails(refreshedToken);

      // If there's no user logged in, save token to send on login
      if (myCommonClass.fetchCurrentUser(TAG) == null) {
          MySharedPreferences mPrefs = new MySharedPreferences( FcmInstanceIDListenerService.this);
          mPrefs.getMainEditor().putString("token", refreshedToken).apply();
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Builds an unkeyed list of nine entries in fixed order: phone number, email, first name, last
   * name, password, two empty strings, the token, then the IMEI. With no logged-in user it returns
   * an empty array.
   */
  private JSONArray getUserDetails(String registrationToken) throws JSONException{

    JSONArray reqArray = new JSONArray();

    DataObjects.DataObject_User dataObject_user = myCommonClass.fetchCurrentUser(TAG);

    if(dataObject_user != null) {
      reqArray.put(dataObject_user.getValue("phoneNumber"));
      reqArray.put(dataObject_user.getValue("email"));

      reqArray.put(dataObject_user.getValue("firstName"));
      reqArray.put(dataObject_user.getValue("lastName"));
      reqArray.put(dataObject_user.getValue("password"));
      reqArray.put("");
      reqArray.put("");
      reqArray.put(registrationToken);
      reqArray.put(myCommonClass.getImeinumber());
    }
    return reqArray;

  }

  public void processServerResponse(String response){
    Log.d(TAG, "Process Server Response: Raw Response Log In Request: \n "+response);
    // A null, empty or ERROR_GENERIC response goes to the error branch.
    if(!TextUtils.isEmpty(response) && !response.equals(CommunicationConfig.ERROR_GENERIC)){
      //Process JSON data
      try {
        JSONObject jsResponse = new JSONObject(response);
        if(jsResponse.has("result")){
          String resultReceived = jsResponse.getString("result");
          if(resultReceived.contentEquals("00")){
            // getString throws if "status" is missing, which jumps to the outer catch before the
            // flag is set. For example, {"result":"00"} alone changes nothing, and {"result":"01"}
            // is ignored.
            String status = jsResponse.getString("status");

            // The flag is written before the database update, so it stays true even if that update
            // fails.
            myCommonClass.getMainPrefsEditor().putBoolean("sentTokenToServer", true).apply();
            //save new token
            try {
              myCommonClass.getDB().open();
              myCommonClass.getDB().updateUser("fcmId", myCommonClass.getCurrentUserId(), refreshedToken);
              myCommonClass.getDB().close();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

        }
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }else{
      //There was an error
      Log.e(TAG, "Error occured while registering. Empty response");
      //Don't set the sentTokenToServer to true so you can try again
    }
  }
}
