/*
 * Lets the user choose a trip's pickup and drop-off places and returns them to the calling
 * activity. Typing in either AutoCompleteTextView makes a Utility_Place_WebService fill one shared
 * ListView of suggestions. Tapping a suggestion asks the Places Geo Data API for that place's
 * details, and the matching callback stores its "lat, lng" string, its id and a place object. When
 * both places are known, the activity sets result code 2 with six extras and finishes. On start it
 * also reverse-geocodes the current location into the pickup field, and a connected
 * GoogleApiClient leads to binding LocationService and then checking the device's location
 * settings.
 */
package com.rb.teke_driver.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.libraries.ConnectionDetector;
import com.rb.teke_driver.controllers.Utility_Place_WebService;
import com.rb.teke_driver.controllers.Utility_Trips_Management;
import com.rb.teke_driver.location.LocationService;
import com.rb.teke_driver.storage.DataObjects;
import com.rb.teke_driver.storage.assets_prefs.MyAssetsManager;
import com.rb.teke_driver.storage.assets_prefs.MySharedPreferences;
import com.rb.teke_driver.ui.components.Current_Place;
import com.rb.teke_driver.ui.components.CustomDialog;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * CustomDialog.NoticeListener, OnMapReadyCallback and NavigationView's listener are implemented
 * with empty bodies or a false return. The callbacks that do work are the GoogleApiClient
 * connection callbacks and the location settings result.
 */
public class Activity_Places extends AppCompatActivity
        implements CustomDialog.NoticeListener,
        OnMapReadyCallback,
        ResultCallback<LocationSettingsResult>,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        NavigationView.OnNavigationItemSelectedListener {
    /**
     * These are static, but onCreate clears them, so only places resolved on this screen count in
     * the "both places known" checks that finish the activity.
     */
    private static DataObjects.DataObject_Place manualPickupPlace;
    private static DataObjects.DataObject_Place manualDropOffPlace;
    public SharedPreferences sPreferences;
    public SharedPreferences.Editor mainEditor;
    /**
     * Id of the resolved drop-off place, sent as the "dId" extra. switchValues swaps it with pId.
     */
    public String dId;
    /**
     * Last trimmed destination text that was either searched or set by code. onTextChanged
     * searches only when the trimmed text differs from it. Being static, it keeps its value across
     * instances, since onCreate does not clear it.
     */
    static String earlierDestination = "";
    /**
     * Pickup position as "latitude, longitude", for example "-1.29, 36.82". It is built from the
     * chosen Places result or from the current location.
     */
    public String platLong;
    public Current_Place current_place;
    /**
     * Request code passed to startResolutionForResult when the location settings need the user's
     * change.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    public static final int REQUEST_SHOW_RECEIPT = 73;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Set true in onCreate once a LocationService object exists and again in onServiceConnected,
     * and false on disconnect. It gates updateValuesFromBundle, buildLocationSettingsRequest and
     * onResult. Being static, it is shared by every instance.
     */
    private static boolean mServiceBound = false;
    private final String TAG = "Activity_Places";
    private View snackBarView;
    private LocationSettingsRequest mLocationSettingsRequest;
    private GoogleApiClient mGoogleApiClient;
    private MyAssetsManager myAManager;
    /**
     * Same role as earlierDestination for the pickup field. It is also set to the geocoded current
     * address, so filling the field with that address starts no search.
     */
    static String earlierPickup = "";
    ConnectionDetector netDetector;
    private Context appContext;
    private LocationService mLocationService;
    /**
     * Holds the ServiceConnection and, once onServiceConnected has run, the service binder.
     * getLocationBinder returns null before that.
     */
    private LocationBinder myLocBinder;
    /**
     * One suggestion list is shared by both fields. It is hidden after a pick, together with both
     * arrow images.
     */
    private ListView itemsDropDown;
    private ImageView arrowUpViewLeft;
    private ImageView arrowUpViewRight;
    String currentLocationName;
    /**
     * Pickup place id, or "0" when the pickup came from the device location rather than from
     * Places.
     */
    public String pId;
    /**
     * Drop-off position as "latitude, longitude", filled by dropOffPlaceDetailsCallback.
     */
    public String dlatLong;
    private AutoCompleteTextView clientPickupField;
    private AutoCompleteTextView clientDestinationField;
    private Utility_Trips_Management tripsManager;

    // Handles taps on the place suggestions drop down
    private AdapterView.OnItemClickListener placesClickListener;

    // Callbacks for getting the details of the places selected from drop down
    // namely the pickup and dropoff place selected by the client
    private ResultCallback<PlaceBuffer> dropOffPlaceDetailsCallback;
    private ResultCallback<PlaceBuffer> pickupPlaceDetailsCallback;

    /**
     * The three callbacks are built at construction. They read the views and the GoogleApiClient
     * only when invoked, which happens after onCreate has set those fields.
     */
    public Activity_Places() {
        placesClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Retrieve the place ID of the selected item from the Adapter.
                    // The adapter stores each Place suggestion in a HashMap row/array
                    // this method gets the hashmap row using the position of the item and retrieves
                    // the value at the key "place_id" in that hashmap thus retrieving the place id of the selected place

                    HashMap<String, String> item = (HashMap<String, String>) itemsDropDown.getAdapter().getItem(position);

                    // Only the "main_text" entry is shown in the field.
                    String display_name = item.get("main_text");
                    String placeID = item.get("place_id"); // Getting the placeID

                    Log.d(TAG, "Autocomplete item selected: " + item.get("main_text"));

                /*
                 * Issue a request to the Places Geo Data Client using the place ID of the
                 * selected item, to get details of the item.
                 */
                    if (((int) view.getTag() == R.id.text_pickup_manual)) {
                        // The tapped row's tag decides which field the pick goes to: it is
                        // compared with the pickup field's id, and any other tag counts as
                        // destination. earlierPickup is set before setText, so the text change
                        // that setText fires equals it and starts no new search.
                        earlierPickup = display_name.trim();
                        clientPickupField.setText(display_name.trim());
                        // Moves focus on to the destination field, so the next typing fills it.
                        clientDestinationField.requestFocus();
                        // Hides the keyboard early when a destination is already resolved. The
                        // result is returned only once this pickup's details arrive.
                        if(!TextUtils.isEmpty(clientDestinationField.getText()) &&  manualDropOffPlace != null){
                            keyboardEstimateManipulation(true);
                        }

                        // Details arrive asynchronously in pickupPlaceDetailsCallback, which
                        // stores the coordinates and may finish the activity.
                        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeID);
                        placeResult.setResultCallback(pickupPlaceDetailsCallback);
                        Log.i(TAG, "Called getPlaceById to get Place details for " + placeID);
                    } else {
                        // Same as the pickup branch, but focus stays where it is, and details go
                        // to dropOffPlaceDetailsCallback.
                        earlierDestination = display_name.trim();
                        clientDestinationField.setText(display_name.trim());
                        if(!TextUtils.isEmpty(clientPickupField.getText()) &&  manualPickupPlace != null) {
                            keyboardEstimateManipulation(true);
                        }

                        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeID);
                        placeResult.setResultCallback(dropOffPlaceDetailsCallback);
                    }

                    // The dropdown is hidden right away, before any details arrive.
                    itemsDropDown.setVisibility(View.GONE);
                    arrowUpViewLeft.setVisibility(View.GONE);
                    arrowUpViewRight.setVisibility(View.GONE);

                } catch (Exception e) {
                    // Any failure, such as a row that is not a HashMap or a null name, is only
                    // printed. The dropdown then stays visible, because the hiding steps above are
                    // skipped.
                    e.printStackTrace();
                }
            }
        };

        // Pickup Places callback
        pickupPlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult(@NonNull PlaceBuffer places) {
                // On failure the buffer is released and nothing is stored. The pickup therefore
                // stays unresolved, and this pick cannot finish the activity.
                if (!places.getStatus().isSuccess()) {
                    // Request did not complete successfully
                    places.release();
                    keyboardEstimateManipulation(false);
                    return;
                }
                // Get the Place object from the buffer.
                final Place place = places.get(0);

                // Built only for the debug log further down.
                Spanned _placeDetailsAttribution = formatPlaceDetails(appContext.getResources(), place.getName(),
                        place.getId(), place.getAddress(), place.getPhoneNumber(),
                        place.getWebsiteUri());

                try {
                    // Joined as text, for example latitude 1.5 and longitude 36.8 give "1.5,
                    // 36.8".
                    platLong = place.getLatLng().latitude + ", " + place.getLatLng().longitude;
                    pId = place.getId();
                    // The place object keeps the field's text rather than the Places name.
                    manualPickupPlace = new DataObjects.DataObject_Place(place.getId(), clientPickupField.getText().toString(), platLong);
                    Log.e(TAG, "Mamual Pickup:" + String.valueOf(manualPickupPlace));
                    itemsDropDown.setVisibility(View.GONE);
                    arrowUpViewLeft.setVisibility(View.GONE);
                    arrowUpViewRight.setVisibility(View.GONE);
                    // Both places are known: the drop-off text is filled and its details arrived
                    // earlier. Result code 2 carries both texts, both "lat, lng" strings and both
                    // ids.
                    if (!TextUtils.isEmpty(clientDestinationField.getText()) && manualDropOffPlace != null) {
                        keyboardEstimateManipulation(true);

                        Intent intent = new Intent();
                        intent.putExtra("pickup", clientPickupField.getText().toString());
                        intent.putExtra("dropoff", clientDestinationField.getText().toString());
                        intent.putExtra("pLat", platLong);
                        intent.putExtra("pId", pId);
                        intent.putExtra("dLat", dlatLong);
                        intent.putExtra("dId", dId);
                        // setResult must come before finish so the caller receives these extras.
                        setResult(2, intent);
                        finish();
                        Log.e(TAG, "Manual4 pick up: " + String.valueOf(manualPickupPlace) + " " + dlatLong);
                        Log.e(TAG, "Manual4 dropoff: " + String.valueOf(manualDropOffPlace) + " " + platLong);
                    }
                } catch (Exception e) {
                    // A failure here, such as a place without coordinates, skips storing and
                    // finishing. The buffer is still released below.
                    e.printStackTrace();
                }

                Log.d(TAG, "PLACE DETAIL: " + String.valueOf(_placeDetailsAttribution));

                Log.i(TAG, "Place details received: " + place.getName());
                // Releases the Places data; place must not be read after this.
                places.release();
            }
        };

        // Mirror of the pickup callback for the drop-off. It fills dlatLong, dId and
        // manualDropOffPlace, and finishes only when the pickup is already known.
        dropOffPlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult(@NonNull PlaceBuffer places) {
                if (!places.getStatus().isSuccess()) {
                    // Request did not complete successfully
                    Log.e(TAG, "Place query did not complete. Error: " +
                            places.getStatus().toString());
                    places.release();
                    keyboardEstimateManipulation(false);
                    return;
                }
                // Get the Place object from the buffer.
                final Place place = places.get(0);

                Spanned _placeDetailsAttribution = formatPlaceDetails(appContext.getResources(), place.getName(),
                        place.getId(), place.getAddress(), place.getPhoneNumber(),
                        place.getWebsiteUri());

                Log.d(TAG, "PLACE DETAIL: " + String.valueOf(_placeDetailsAttribution));
                Log.i(TAG, "Place details received: " + place.getName());

                try {
                    Log.v(TAG, "Save dropoff place object with lat long: " + place.getLatLng());
                    // Same "latitude, longitude" form as platLong.
                    dlatLong = place.getLatLng().latitude + ", " + place.getLatLng().longitude;
                    dId = place.getId();
                    manualDropOffPlace = new DataObjects.DataObject_Place(place.getId(), clientDestinationField.getText().toString(), dlatLong);
                    Log.e(TAG, "Mamual Dropoff:" + String.valueOf(manualDropOffPlace));
                    itemsDropDown.setVisibility(View.GONE);
                    arrowUpViewLeft.setVisibility(View.GONE);
                    arrowUpViewRight.setVisibility(View.GONE);
                    // Finishes only when the pickup text is filled and a pickup place object
                    // exists. That object comes either from a Places pick or from the geocoded
                    // current location.
                    if (!TextUtils.isEmpty(clientPickupField.getText()) && manualPickupPlace != null) {
                        keyboardEstimateManipulation(true);
                        Intent intent = new Intent();
                        intent.putExtra("pickup", clientPickupField.getText().toString());
                        intent.putExtra("dropoff", clientDestinationField.getText().toString());
                        intent.putExtra("pLat", platLong);
                        intent.putExtra("pId", pId);
                        intent.putExtra("dLat", dlatLong);
                        intent.putExtra("dId", dId);
                        setResult(2, intent);
                        finish();
                        Log.e(TAG, "Manual4 pick up: " + String.valueOf(manualPickupPlace) + " " + dlatLong);
                        Log.e(TAG, "Manual4 dropoff: " + String.valueOf(manualDropOffPlace) + " " + platLong);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The buffer is released on every path after the success check, including when
                // storing failed.
                places.release();
            }
        };

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity__places);
        // Blocking spinner. The handler closes it after 3500 ms, or it closes earlier when the
        // current address is filled in or a text change finds no internet.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        final Runnable r = new Runnable() {
            public void run() {
                pDialog.cancel();
            }
        };
        new Handler().postDelayed(r,3500);
        pDialog.show();

        snackBarView = findViewById(R.id.places);
        appContext = this;
        manualPickupPlace = null;
        manualDropOffPlace = null;

        // The client must be built before connect. onConnected then drives the service binding.
        buildGoogleApiClient();
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }

        // A plain service object, not the bound one; onServiceConnected replaces it.
        mLocationService = new LocationService();
        current_place = new Current_Place();
        netDetector = new ConnectionDetector(this);
        if (!netDetector.isConnectedToInternet()) {
            Snackbar sn = Snackbar.make(snackBarView, R.string.no_internet, Snackbar.LENGTH_LONG);
            View snackBarTxtView = sn.getView();
            snackBarTxtView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
            sn.show();
        }

        MySharedPreferences mPreferences = new MySharedPreferences(appContext);
        myAManager = new MyAssetsManager(appContext);
        myLocBinder = new LocationBinder();
        sPreferences = mPreferences.getSharedPreferences();
        mainEditor = mPreferences.getMainEditor();

        tripsManager = new Utility_Trips_Management(appContext, mPreferences);
        // The object was just created, so the flag is set here. This must come before
        // updateValuesFromBundle, which does nothing while mServiceBound is false.
        if (mLocationService != null) {
            mServiceBound = true;
        }
        updateValuesFromBundle(savedInstanceState);

        clientPickupField = (AutoCompleteTextView) findViewById(R.id.text_pickup_manual);
        // Each field carries its own view id as its tag.
        clientPickupField.setTag(R.id.text_pickup_manual);
        clientPickupField.setThreshold(1);
        clientDestinationField = (AutoCompleteTextView) findViewById(R.id.text_destination_manual);
        clientDestinationField.setTag(R.id.text_destination_manual);
        clientDestinationField.setThreshold(1);
        itemsDropDown = (ListView) findViewById(R.id.itemsDropDown);
        arrowUpViewLeft = (ImageView) findViewById(R.id.arrowUpViewLeft);
        arrowUpViewRight = (ImageView) findViewById(R.id.arrowUpViewRight);

        String countryCode = "";
        // The country code comes from the bound service when it has a last location. Otherwise
        // "ke" is used.
        if (myLocBinder.getLocationBinder() != null) {
            if(myLocBinder.getLocationBinder().getService().getLastLocation() != null)
            countryCode = myLocBinder.getLocationBinder().getService().getCountryCode();
        }
        countryCode = TextUtils.isEmpty(countryCode)?"ke":countryCode;

        // The two searchers share the dropdown list and arrows, but each watches its own field.
        final Utility_Place_WebService UPW_Pickup = new Utility_Place_WebService(appContext, clientPickupField, itemsDropDown,
                arrowUpViewLeft, arrowUpViewRight, countryCode);
        final Utility_Place_WebService UPW_Destination = new Utility_Place_WebService(appContext, clientDestinationField, itemsDropDown,
                arrowUpViewLeft, arrowUpViewRight,countryCode);

        // A single listener serves the suggestions of both fields.
        itemsDropDown.setOnItemClickListener(placesClickListener);

        clientPickupField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // With no network, warn and close the progress dialog so the user is not held up.
                // The search below still runs.
                if (!netDetector.isConnectedToInternet()) {
                    Snackbar sn = Snackbar.make(snackBarView, R.string.no_internet, Snackbar.LENGTH_LONG);
                    View snackBarTxtView = sn.getView();
                    snackBarTxtView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
                    sn.show();
                    pDialog.dismiss();
                }

                // this code pieces removes duplicate request from firing from getText changed event
                if (TextUtils.isEmpty(earlierPickup)) earlierPickup = s.toString().trim();
                // Worked trace: with earlierPickup empty, typing "N" only records "N". Typing "Na"
                // then differs, so "Na" is searched. A setText of the same trimmed text starts
                // nothing.
                if (!s.toString().trim().equals(earlierPickup)) {
                    earlierPickup = s.toString().trim();
                    UPW_Pickup.findPlace(s.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clientDestinationField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                if (!netDetector.isConnectedToInternet()) {
                    Snackbar sn = Snackbar.make(snackBarView, R.string.no_internet, Snackbar.LENGTH_LONG);
                    View snackBarTxtView = sn.getView();
                    snackBarTxtView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.snackbar));
                    sn.show();
                    pDialog.dismiss();
                }
                // this code pieces removes duplicate request from firing from getText changed event
                if (TextUtils.isEmpty(earlierDestination)) earlierDestination = s.toString().trim();
                // Same rule as the pickup watcher, kept separately through earlierDestination.
                if (!s.toString().trim().equals(earlierDestination)){
                    earlierDestination = s.toString().trim();
                    UPW_Destination.findPlace(s.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Begin pick up location details for pick up field text  automatically added before the user taps the pickup field text
        if ((mGoogleApiClient != null) && (mLocationService != null) && mServiceBound) {
            // Without fine location permission, the user is asked and the pickup stays empty. With
            // it, the current location is reverse-geocoded.
            if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
            } else {

                // When this is null no prefill happens, and the dialog closes at its timeout or on
                // a text change.
                final Location myCurrentLoc = current_place.getCurrentPlace();
                if (myCurrentLoc != null) {
                    final Geocoder geocoder = new Geocoder(appContext, Locale.getDefault());
                    try {
                        // Geocoder lookups can block, so the lookup runs off the main thread.
                        // Views are touched only in onPostExecute, which runs on the main thread.
                        new AsyncTask<String, Void, String>() {
                            @Override
                            protected String doInBackground(String... params) {
                                List<Address> addresses = null;
                                String locality = null;
                                try {
                                    // Asks for at most one address; its first address line becomes
                                    // the pickup text.
                                    addresses = geocoder.getFromLocation(myCurrentLoc.getLatitude(), myCurrentLoc.getLongitude(), 1);
                                    if(addresses != null && addresses.size() > 0 ) {
                                        locality = addresses.get(0).getAddressLine(0);
                                    }
                                } catch (Exception e) {
                                    // A failure leaves locality null, which onPostExecute ignores.
                                    e.printStackTrace();
                                }
                                return locality;
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected void onPostExecute(final String currentLocationName) {
                                super.onPostExecute(currentLocationName);
                                if(!TextUtils.isEmpty(currentLocationName)) {
                                    Activity_Places.this.currentLocationName = currentLocationName;
                                    // Set before setText so the change it fires starts no search.
                                    earlierPickup = currentLocationName;
                                    clientPickupField.setText(Activity_Places.this.currentLocationName);
                                    pDialog.dismiss();
                                    clientDestinationField.requestFocus();
                                    try {
                                        // this manager toggles the soft keyboard
                                        InputMethodManager imm =  (InputMethodManager)appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null) {
                                            // Forces the keyboard up so the destination can be
                                            // typed.
                                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                        }
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    platLong = myCurrentLoc.getLatitude() + ", " + myCurrentLoc.getLongitude();
                                    // Id "0" marks a pickup taken from the device location rather
                                    // than from Places.
                                    manualPickupPlace = new DataObjects.DataObject_Place("0", currentLocationName, platLong);
                                    pId = "0";
                                }

                            }

                        }.execute();
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs when the result of checking the device's location settings is available.
     * Asks the user to resolve the settings when a resolution is possible.
     *
     * @param locationSettingsResult The result returned when checking the device's current location settings.
     */
    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        final com.google.android.gms.common.api.Status status = locationSettingsResult.getStatus();
        // Ignored unless the service is bound. SUCCESS does nothing, SETTINGS_CHANGE_UNAVAILABLE
        // only logs, and RESOLUTION_REQUIRED shows the system dialog.
        if (mServiceBound) {
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                            "upgrade location settings ");
                    try {
                        // Show the dialog by calling startResolutionForResult(), and check the result
                        // in onActivityResult().
                        status.startResolutionForResult(Activity_Places.this, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException e) {
                        Log.i(TAG, "PendingIntent unable to execute request.");

                        // If the dialog cannot start, the user is only told by a toast.
                        Toast.makeText(appContext, "Please enable location settings", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                    break;
            }
        }
    }

    /**
     * Restores LocationService.mCurrentLocation and mLastUpdateTime from their keys when those
     * keys are present. It does nothing on a fresh start or while mServiceBound is false.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        Log.i(TAG, "Updating values from bundle");
        if ((savedInstanceState != null) && (mServiceBound)) {
            // Update the value of mCurrentLocation from the Bundle
            if (savedInstanceState.keySet().contains("location-key")) {
                mLocationService.mCurrentLocation = savedInstanceState.getParcelable("location-key");
            }

            // Update the value of mLastUpdateTime from the Bundle
            if (savedInstanceState.keySet().contains("last-updated-time-string-key")
                    && mLocationService != null) {
                mLocationService.mLastUpdateTime = savedInstanceState.getString(
                        "last-updated-time-string-key");
            }
        }
    }

    /**
     * Runs when the GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        Log.i(TAG, "Connected to GoogleApiClient");

        // Without a last known location, make sure the location permission is granted
        // before recording the update time or binding the location service.
        if ((mLocationService != null) && (mLocationService.getLastLocation() == null)) {
            if ((ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                // Only fine location is requested, although holding either permission lets the
                // else branch run.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_PERMISSION_REQUEST_CODE);

            } else {
                // When already bound, only the update time is recorded, formatted with the default
                // locale's time style. Otherwise the service is bound. mServiceBound alone is set
                // by onCreate before any binding, so the binder is checked too.
                if (mServiceBound && myLocBinder.getLocationBinder() != null) {
                    if (mGoogleApiClient != null) {
                        String currentDate = DateFormat.getTimeInstance().format(new Date());
                        mLocationService.mLastUpdateTime = currentDate;
                    }
                } else {
                    // BIND_AUTO_CREATE starts the service if needed; sConnection then receives the
                    // binder.
                    Intent locBindIntent = new Intent(this, LocationService.class);
                    bindService(locBindIntent, myLocBinder.sConnection, BIND_AUTO_CREATE);
                }
            }
        } else {
            // Binding goes ahead directly when a last location exists or there is no service
            // object.
            Intent locBindIntent = new Intent(this, LocationService.class);
            bindService(locBindIntent, myLocBinder.sConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

    }

    /**
     * Runs when the client is temporarily in a disconnected state.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason. We call connect() to
        // attempt to re-establish the connection.
        Log.i(TAG, "Connection suspended");
        mGoogleApiClient.connect();
    }

    /**
     * Runs when the connection to Google Play services fails.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        // Only logged; no reconnect is tried here.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    /**
     * Uses a {@link LocationSettingsRequest.Builder} to build
     * a {@link LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    private void buildLocationSettingsRequest() {
        // Needs the bound service's location request, so it does nothing until the service is
        // bound.
        if (mServiceBound) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationService.getLocRequest());
            mLocationSettingsRequest = builder.build();
        }
    }

    /**
     * Check if the device's location settings are adequate for the app's needs, with the
     * results provided through a {@code PendingResult}.
     */
    protected void checkLocationSettings() {
        // Does nothing until buildLocationSettingsRequest has run. The answer arrives in this
        // activity's onResult.
        if ((mLocationSettingsRequest != null) && (mGoogleApiClient != null)) {
            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
            result.setResultCallback(this);
        }
    }

    /**
     * Builds a GoogleApiClient with the LocationServices and Places APIs.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        // The Geo Data API backs getPlaceById, and the activity receives both kinds of connection
        // callback.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();
    }

    /**
     * Formats the place details into a display-ready string.
     *
     * @param res        The Activity's Resources.
     * @param name       The name of the location.
     * @param id         The ID of the location in the Google Places database.
     * @param address    The address of the location.
     * @param phoneNumber     The place's phone number.
     * @param websiteUri The place's website.
     * @return The display-ready formatted place details.
     */
    private Spanned formatPlaceDetails(Resources res, CharSequence name, String id,
                                       CharSequence address, CharSequence phoneNumber, Uri websiteUri) {
        // Fills R.string.place_details with the five values in order and parses the result as
        // HTML. Its only use here is logging.
        return Html.fromHtml(res.getString(R.string.place_details, name, id, address, phoneNumber,
                websiteUri));

    }

    public void requestLocationPermission() {
        // Permission has not been granted and must be requested.
        Log.i(TAG, "Location permission has NOT been granted. Requesting permission.");

        // If the user has refused before, an indefinite snackbar explains why and requests the
        // permission on OK. Otherwise the system prompt shows right away.
        if (ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) appContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Snackbar.make(snackBarView, R.string.permission_rationale_location, Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request the permission
                    ActivityCompat.requestPermissions(Activity_Places.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
                }
            }).show();

        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    public void setupToolBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        // Shows the up arrow when an action bar exists, then clears the title.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        getSupportActionBar().setTitle("");
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Returning false leaves the item unselected.
        return false;
    }


    @Override
    protected void onDestroy() {
        // Unbinds only after onServiceConnected has provided a binder.
        if (myLocBinder.getLocationBinder() != null) {
            unbindService(myLocBinder.sConnection);
        }
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    //This method runs when the user hits the back button
    @Override
    public void onBackPressed() {

        // No result is set here, so unless a pick already set one, the caller sees
        // RESULT_CANCELED.
        super.onBackPressed();

    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {

    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    /**
     * The two texts, the two lat-long strings, the two place ids and the two stored place objects
     * are swapped. Destination text is set first, and each setText can start a
     * search, because the earlier values differ.
     */
    public void switchValues(View view) {
        String strPickup = clientPickupField.getText().toString();
        String strDestination = clientDestinationField.getText().toString();

        clientDestinationField.setText(strPickup);
        String previousPickupLatLong = platLong;
        platLong = dlatLong;
        dlatLong = previousPickupLatLong;
        String previousPickupId = pId;
        pId = dId;
        dId = previousPickupId;
        // The stored place objects swap too, so a later pick on either field still sees the other
        // side as known.
        DataObjects.DataObject_Place previousPickupPlace = manualPickupPlace;
        manualPickupPlace = manualDropOffPlace;
        manualDropOffPlace = previousPickupPlace;
        clientPickupField.setText(strDestination);
    }

    /**
     * Owns the ServiceConnection used by bindService and keeps the binder it receives.
     */
    public class LocationBinder {
        private static final String TAG = "LocationBinder";
        private LocationService.TekeLocationBinder myBinder = null;

        LocationBinder() {

        }

        public ServiceConnection sConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; myBinder and mLocationService keep their old values.
                mServiceBound = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "BINDING LOCATION SERVICE ON ServiceConnection method");
                myBinder = (LocationService.TekeLocationBinder) service;
                // Read back through myLocBinder, the outer field that owns this connection, so it
                // returns the binder just stored.
                mLocationService = myLocBinder.getLocationBinder().getService();
                // The flag is set before buildLocationSettingsRequest, which returns early while
                // it is false. The settings check then reports to onResult.
                mServiceBound = true;
                // Build the location settings request and check it
                buildLocationSettingsRequest();
                checkLocationSettings();
            }
        };

        public LocationService.TekeLocationBinder getLocationBinder() {
            return myBinder;
        }

    }

    /**
     * With true, hides the soft keyboard from the focused view; with false, does nothing.
     */
    private void keyboardEstimateManipulation (boolean intention) {
        if (intention) {
            try {
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) appContext.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
