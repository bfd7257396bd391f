/*
 * Builds the request payloads sent to the server: positional JSON arrays for socket messages and a
 * keyed JSONObject for API calls. One shared instance is created by getInstance(Common) and later
 * fetched by the no-argument getInstance, which throws until the first call has run. Each builder
 * starts from a fresh random tag from randomString, the fixed app type "driver", the device IMEI
 * and the cached user's email, then adds its own fields. The user record is cached in oneUserObj
 * and reloaded lazily when null, and resetUserObject clears it so the next build reads the current
 * user again.
 */
package com.rb.teke_driver.communication;

import android.util.Log;

import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.storage.DataObjects;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the singleton class that
 * loads all the parameters required by the parameters to communicate
 * with the socket
 */
public class Utility_DataLoader {

    /**
     * Set once by getInstance(Common) and never replaced, so later calls to that overload ignore
     * their Common argument and return the first instance.
     */
    private static Utility_DataLoader instance = null;
    private static final String TAG = "Utility_DataLoader";
    private Common myCommonClass;

    private Utility_DataLoader(Common common) {
        Log.d(TAG, "Start of Utility_DataLoader: ");
        myCommonClass = common;

        // The user is loaded eagerly here. If this yields null, each builder repeats the lookup on
        // its next call instead of keeping the null.
        oneUserObj = myCommonClass.fetchCurrentUser(TAG);
    }

    /**
     * Synchronized so two threads racing on first use cannot each construct an instance.
     */
    public static synchronized Utility_DataLoader getInstance(Common common) {
        if (null == instance) {
            Log.e(TAG, "Instance is null. Recreate...");
            instance = new Utility_DataLoader(common);
        } else {
            Log.v(TAG, "Instance is defined.");
        }
        return instance;
    }

    /**
     * Meant for callers that run after initialization. It throws IllegalStateException rather than
     * handing back a null instance.
     */
    public static synchronized Utility_DataLoader getInstance() {
        if (null == instance) {
            throw new IllegalStateException(Utility_DataLoader.class.getSimpleName()
                    + " is not initialized, call getInstance(...) first");
        }
        return instance;
    }

    /**
     * 62 symbols: 10 digits, 26 upper-case and 26 lower-case letters. Each character of a tag is
     * drawn uniformly with nextInt(62).
     */
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static SecureRandom rnd = new SecureRandom();

    /**
     * Length is exactly len, so len 4 yields a string like "a9Zq", and len 0 yields an empty
     * string.
     */
    public static String randomString( int len ){
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( ALPHABET.charAt( rnd.nextInt(ALPHABET.length()) ) );
        return sb.toString();
    }
    private DataObjects.DataObject_User oneUserObj;

    /**
     * Element order is fixed: [tag, "driver", transactionType, IMEI, email, password], then each
     * carried object in array order. Reordering changes what every index holds for the receiver. A
     * null carriedObjs gives just those six header elements.
     */
    public JSONArray processDataForSocket(Object[] carriedObjs, String transactionType){
        if(oneUserObj == null){
            oneUserObj = this.myCommonClass.fetchCurrentUser(TAG);
        }

        JSONArray objToSend = new JSONArray();

        objToSend.put(randomString(CommunicationConfig.TAG_UUID_LENGTH))
                .put("driver")
                .put(transactionType)
                .put(myCommonClass.getImeinumber())
                .put(oneUserObj.getValue("email"))
                .put(oneUserObj.getValue("password"));

        if(carriedObjs != null){
            for(Object obj : carriedObjs){
                objToSend.put(obj);
            }
        }

        // the payload carries the user's credentials, so only the transaction type is logged
        Log.e(TAG, "Prepared socket data for: " + transactionType);

        return objToSend;
    }

    /**
     * Same six-element header as processDataForSocket, but the extra items come from a JSONArray
     * and are copied element by element.
     */
    public JSONArray processDataForSocketIteration(JSONArray carretItem, String transactionType) {
        if (oneUserObj == null) oneUserObj = myCommonClass.fetchCurrentUser(TAG);

        JSONArray oneArray = new JSONArray();

        oneArray.put(randomString(CommunicationConfig.TAG_UUID_LENGTH))
                .put("driver")
                .put(transactionType)
                .put(myCommonClass.getImeinumber())
                .put(oneUserObj.getValue("email"))
                .put(oneUserObj.getValue("password"));

        if (carretItem != null) {
            // A JSONException stops the copy part-way, and the array built so far is still
            // returned.
            try {
                for (int e = 0; e < carretItem.length(); e++) {
                    oneArray.put(carretItem.get(e));
                }


            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // the payload carries the user's credentials, so only the transaction type is logged
        Log.e(TAG, "Prepared socket data for: " + transactionType);

        return oneArray;
    }

    /**
     * Differs from processDataForSocketIteration only by a second "driver" at index 6. The rating
     * items therefore start at index 7, not 6.
     */
    public JSONArray processDataForRating(JSONArray carretItem, String transactionType) {
        if (oneUserObj == null) oneUserObj = myCommonClass.fetchCurrentUser(TAG);

        JSONArray oneArray = new JSONArray();

        oneArray.put(randomString(CommunicationConfig.TAG_UUID_LENGTH))
                .put("driver")
                .put(transactionType)
                .put(myCommonClass.getImeinumber())
                .put(oneUserObj.getValue("email"))
                .put(oneUserObj.getValue("password"))
                .put("driver");


        if (carretItem != null) {
            try {
                for (int e = 0; e < carretItem.length(); e++) {
                    oneArray.put(carretItem.get(e));
                }


            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // the payload carries the user's credentials, so only the transaction type is logged
        Log.e(TAG, "Prepared socket data for: " + transactionType);

        return oneArray;
    }

    //used to preload commonly required data into the JSONObject that will be sent to the api
    public JSONObject populateCommonData(String transactionType) {

        // Unlike the array builders, values are keyed by CommunicationConfig names, the app
        // version is added and the password is left out. If a put throws JSONException, the keys
        // after it are missing from the returned object.
        JSONObject jsonObject = new JSONObject();

        if (oneUserObj == null) oneUserObj = myCommonClass.fetchCurrentUser(TAG);
        try {
            jsonObject.put(CommunicationConfig.TAG_UUID, randomString(CommunicationConfig.TAG_UUID_LENGTH));
            jsonObject.put(CommunicationConfig.TAG_APP_TYPE, "driver");
            jsonObject.put(CommunicationConfig.TAG_IMEI, myCommonClass.getImeinumber());
            jsonObject.put(CommunicationConfig.TAG_APP_VERSION, myCommonClass.getAppVersionName());
            jsonObject.put(CommunicationConfig.TAG_EMAIL, oneUserObj.getValue("email"));
            jsonObject.put(CommunicationConfig.TAG_TRANS_TYPE, transactionType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Drops the cached user so the next builder call fetches it again from Common.
     */
    public void resetUserObject(){
        oneUserObj = null;
    }
}
