/*
 * Sends HTTP requests through one shared Volley queue and hands each outcome to a
 * Common.ResponseListener, either as the server's reply or as a readable error message.
 * getInstance(Context) must create the single instance before the no-argument getInstance is used.
 * openConnection chooses plain-string or JSON handling from the requested response format, then
 * records the caller's source name so checkRequestInLine reports it as pending until a success or
 * error callback, or cancelRequestQueue, removes it. Both request paths turn HTTP status codes and
 * Volley error types into the same set of messages.
 */
package com.rb.teke_driver.communication;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.rb.teke_driver.R;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.statemachine.StateManager;
import com.rb.teke_driver.controllers.statemachine.UserState;
import com.rb.teke_driver.location.LocationService;
import com.rb.teke_driver.ui.components.Current_Place;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class HTTPUtility {

    private static final String TAG = HTTPUtility.class.getSimpleName();


    /**
     * Timeout in milliseconds (15 seconds) given to the string requests' retry policy.
     */
    public static final int DEFAULT_TIMEOUT = 15000;

    /**
     * Source names of requests sent but not yet answered; openConnection adds a name at most once,
     * and the callbacks and cancelRequestQueue remove it, so a name is dropped as soon as any one
     * of its requests finishes.
     */
    ArrayList<String> activeRequestSources = new ArrayList<>();

    private Context appContext;

    private static HTTPUtility instance = null;

    /**
     * Static so every instance uses the same queue; it is created on the first getRequestQueue
     * call.
     */
    private static RequestQueue requestQueue;

    private Common myCommonClass;

    /**
     * Read in the string success callback only to log the last captured location during a trip.
     */
    private Current_Place current_place;

    private LocationService mLocationService;

    private LocationService locationService = new LocationService();


    /**
     * Keeps the given context for string resources and queue creation, and builds the queue right
     * away so fetchString and fetchJSON can add to it without a null check.
     */
    private HTTPUtility(Context appCtext) throws UnsupportedEncodingException{
        appContext = appCtext;
        myCommonClass = Common.getApplication();

        mLocationService = new LocationService();
        current_place = new Current_Place();
        getRequestQueue();
    }

    /**
     * Lazily creates the single instance; if construction throws, the error is only printed,
     * instance stays null and null is returned, so the next call tries again. Synchronized so two
     * threads cannot build two instances.
     */
    public static synchronized HTTPUtility getInstance(Context tContext) {
        if(null == instance){


            try{
                instance = new HTTPUtility(tContext);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        return instance;
    }

    /**
     * For callers that cannot supply a context; it fails fast instead of returning null when the
     * context-taking overload has not yet run successfully.
     */
    public static synchronized HTTPUtility getInstance() {
        if (null == instance) {
            throw new IllegalStateException(HTTPUtility.class.getSimpleName() +
                    " is not initialized, call getInstance(...) first");
        }
        return instance;
    }

    public void init(){
    }

    /**
     * True between openConnection for this source and its callback or cancellation.
     */
    public boolean checkRequestInLine(String requestSource){
        return activeRequestSources.contains(requestSource);
    }

    private void removeRequestInLine(String requestSource){
        if(activeRequestSources.contains(requestSource)){
            activeRequestSources.remove(requestSource);
        }
    }


    /**
     * requestMethod is honored only for string responses; JSON responses are always sent as POST.
     * A format matching neither constant sends nothing.
     */
    public void openConnection(final String requestSource, final String urlString, String requestMethod,
                               String responseDataFormat, final Map postData,
                               final Common.ResponseListener rListener)
    {
        //Check with response type
        if (responseDataFormat.equals(CommunicationConfig.COMM_RETURN_STRING)){
            fetchString(requestSource,urlString,requestMethod,postData,rListener);
        }else if(responseDataFormat.equals(CommunicationConfig.COMM_RETURN_JSON)){
            fetchJSON(requestSource,urlString,requestMethod,postData,rListener);
        }

        // The guard keeps the list free of duplicates, so one removal clears the source.
        if(!activeRequestSources.contains(requestSource)){
            activeRequestSources.add(requestSource);
        }

    }

    private void fetchString(final String requestSource, String urlString, final String requestMethod,
                             final Map postData, final Common.ResponseListener rListener)
    {
        // Captured when the request is built, so the log shows the send time rather than the reply
        // time.
        final String reqTime = myCommonClass.getMySQLDate(System.currentTimeMillis(), true);

        // POST only when requestMethod equals COMM_METHOD_POST; any other value becomes GET.
        StringRequest stringRequest = new StringRequest(
                (requestMethod.equals(CommunicationConfig.COMM_METHOD_POST) ?  Request.Method.POST : Request.Method.GET),
                urlString,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        // Cleared first so checkRequestInLine is already false when the listener
                        // runs and may send a follow-up from the same source.
                        removeRequestInLine(requestSource);

                        try{
                            Log.w(TAG,"REQUEST at time: "+reqTime+" with data: "+postData+ " RESPONSE data: "+response);
                        }catch (Exception ex){
                            ex.printStackTrace();
                            Log.w(TAG,"REQUEST data: "+postData);
                        }

                        // The location is fetched only for the log below; it does not change what
                        // the listener receives.
                        Location lastCapturedLocation = current_place.getCurrentPlace();

                        if(tripIsOngoing()){
                            current_place.getCurrentPlace();
                            Log.e(TAG,"Test last location "+lastCapturedLocation);
                        }


                        try{
                            // Parsing only checks that the body is JSON and reads "status" for
                            // logging; the listener still gets the raw string. If the body is not
                            // valid JSON, the listener gets the exception's text instead of the
                            // body.
                            JSONObject jObjectResponse = new JSONObject(response);
                            // A missing "status" key is logged and ignored; the response is still
                            // delivered.
                            try{
                                Log.i("Response status : ",jObjectResponse.getString("status"));
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                            rListener.getResult(response);
                        }catch (Exception ex){
                            ex.printStackTrace();

                            rListener.getResult(ex.toString());
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        removeRequestInLine(requestSource);

                        String returnMessage;

                        // networkResponse is present when the server answered with a status;
                        // timeouts and lost connections arrive without one and go straight to
                        // genericErrorChecks.
                        if (error.networkResponse != null) {
                            Log.e(TAG, "Network error with code: " + error.networkResponse.statusCode);
                            // Only these five codes get a fixed message; for example 503 falls to
                            // default, where the error's Volley type decides the text.
                            switch (error.networkResponse.statusCode) {
                                case 404:
                                    returnMessage = "Error! Resource not found!";
                                    break;
                                case 500:
                                    returnMessage = "Internal Server Error!";
                                    break;
                                case 502:
                                    returnMessage = "Bad Gateway!";
                                    break;
                                case 408:
                                    returnMessage = "Client Timeout! Please retry";
                                    break;
                                case 504:
                                    returnMessage = "Gateway Timeout! Please retry";
                                    break;
                                default:
                                    returnMessage = genericErrorChecks(error);
                                    break;
                            }

                        } else {
                            returnMessage = genericErrorChecks(error);
                        }


                        rListener.getResult(returnMessage);

                    }
                }
        ) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Only the string stored under COMM_REQUESTDATA is sent, as UTF-8; other map
                // entries are ignored. A null or empty map, or no such key, returns null, so the
                // request goes without a body. The value must be a String, since it is cast.
                byte[] returnBytes = null;

                try {
                    if(postData != null && postData.size()>0) {
                        String stringData = (String) postData.get(CommunicationConfig.COMM_REQUESTDATA);

                        if(stringData != null) {
                            returnBytes = stringData.getBytes("utf-8");
                        }
                    }
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }


                return returnBytes;

            }

            @Override
            public String getBodyContentType() {
                // The body is labeled JSON, so the string under COMM_REQUESTDATA is expected to be
                // already serialized JSON.
                return "application/json";
            }


        };



        //Set the request timeout; no retries
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                DEFAULT_TIMEOUT,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        //Tag the request to allow cancellation if needed
        stringRequest.setTag(requestSource);
        // Volley runs the request off the main thread and delivers both listeners on the main
        // thread.
        requestQueue.add(stringRequest);
    }

    /**This method is for obtaining
     * the data as a JSON Object,
     * the map with JSON data is
     * converted to a json obj
     */

    private void fetchJSON(final String requestSource, String urlString, final String requestMethod,
                           final Map postData, final Common.ResponseListener rListener)
    {
        // Unlike fetchString, this request sets no retry policy or tag, so Volley's default
        // timeout and retries apply and cancelRequestQueue(requestSource) does not match it.
        // requestMethod appears only in the log.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST,
                urlString,
                new JSONObject(postData),
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {

                        removeRequestInLine(requestSource);

                        Log.d("HTTPUtility: ", "REQUEST source: "+requestSource+" of Type: "+requestMethod+". Response : " + response.toString());

                        // The listener receives a JSONObject here but a String on every error
                        // path.
                        rListener.getResult(response);

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        removeRequestInLine(requestSource);

                        String returnMessage;

                        if (error.networkResponse != null) {

                            Log.e(TAG, "Network error with code: " + error.networkResponse.statusCode);
                            switch (error.networkResponse.statusCode) {
                                case 404:
                                    returnMessage = "Error! Resource not found!";
                                    break;
                                case 500:
                                    returnMessage = "Internal Server Error!";
                                    break;
                                case 502:
                                    returnMessage = "Bad Gateway!";
                                    break;
                                case 408:
                                    returnMessage = "Client Timeout! Please retry";
                                    break;
                                case 504:
                                    returnMessage = "Gateway Timeout! Please retry";
                                    break;
                                default:
                                    returnMessage = genericErrorChecks(error);
                            }

                        } else {
                            returnMessage = genericErrorChecks(error);
                        }


                        rListener.getResult(returnMessage);
                    }
                }
        );

        requestQueue.add(jsObjRequest);
    }

    /**
     * Checks run in order and the first matching type wins; in Volley NoConnectionError is a
     * subclass of NetworkError, so it must be tested first to get its own, localized message. Any
     * type not listed, such as a plain VolleyError, gets the generic text.
     */
    private String genericErrorChecks(VolleyError volleyError){
        String errorReturnMessage;

        if(volleyError instanceof TimeoutError)
            errorReturnMessage = "Timeout! Please retry";
        else if(volleyError instanceof NoConnectionError)
            errorReturnMessage = appContext.getString(R.string.no_connection);
        else if(volleyError instanceof AuthFailureError)
            errorReturnMessage = "Authentication Error! Please retry!";
        else if(volleyError instanceof ServerError)
            errorReturnMessage = "Server Error! Please retry!";
        else if(volleyError instanceof NetworkError)
            errorReturnMessage = "Network Error! Please retry!";
        else if(volleyError instanceof ParseError)
            errorReturnMessage = "Parse Error! Please retry!";
        else
            errorReturnMessage="Error! Please retry";

        return errorReturnMessage;
    }

    /**
     * Creates the queue only once for the process; later calls, from any instance, return the same
     * object.
     */
    public RequestQueue getRequestQueue(){
        if (requestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }

        return requestQueue;
    }

    /**
     * Static so callers can cancel without holding an instance; it does nothing when no queue
     * exists yet. cancelAll matches requests whose tag equals this string, which fetchString sets
     * to the request source.
     */
    public static void cancelRequestQueue(String tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
            // Cancelled requests get no callback, so their source is dropped here.
            if (instance != null) {
                instance.removeRequestInLine(tag);
            }
        }
    }

    /**
     * True only in stateEngaged; every other state gives false.
     */
    public static boolean tripIsOngoing(){
        UserState userState = StateManager.getInstance().getState();

        return (userState==UserState.stateEngaged) ? true : false;
    }

}
