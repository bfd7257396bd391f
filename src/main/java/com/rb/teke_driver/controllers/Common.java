/*
 * Sets up the app process at launch and then serves as a shared hub that other code reaches
 * through the static getApplication accessor. onCreate starts analytics, the HTTP helper, the
 * Smooch chat SDK, the database adapter, shared preferences, the state manager and the data
 * loader, then caches the device id and the logged-in user. The fetch methods read users, trips,
 * routes and the params table through DatabaseAdapter cursors and turn each row into DataObjects
 * values; trip rows whose driverId differs from the current user id are left out. Static fields
 * hold state that screens share: dashboard visibility, the cached IMEI and user, two saved
 * fragment bundles and two flags used elsewhere.
 */
package com.rb.teke_driver.controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.communication.Utility_DataLoader;
import com.rb.teke_driver.controllers.statemachine.StateManager;
import com.rb.teke_driver.controllers.status_constants.TRIP_STATUS;
import com.rb.teke_driver.storage.DataObjects;
import com.rb.teke_driver.storage.assets_prefs.MySharedPreferences;
import com.rb.teke_driver.storage.database.DatabaseAdapter;
import com.rb.teke_driver.ui.Activity_Dashboard;

import io.smooch.core.Settings;
import io.smooch.core.Smooch;
import io.smooch.core.SmoochCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Extends MultiDexApplication; onCreate stores this instance in applicationClass, so
 * getApplication returns null until onCreate has run.
 */
public class Common extends MultiDexApplication {

    private static final String TAG = "Common_Class";

    /**
     * Action names for broadcasts; a sender and a receiver only meet when they use the same string
     * value, so changing a value here changes both sides at once.
     */
    public static final String BROADCAST_ACTIONS_DASHBOARD = "broadcastDashboardActions";
    public static final String BROADCAST_ACTIONS_SETTINGS = "broadcastSettingsActions";
    public static final String BROADCAST_ALTER_PROGRESS_DIALOG = "alterProgressDialogue";
    public static final String BROADCAST_DRAW_ROUTE = "drawRoute";
    public static final String BROADCAST_LOCATION_PERM_CHECK = "checkLocationPermissions";
    public static final String BROADCAST_LOCATION_PERM_REQUEST = "requestLocationPermissions";
    public static final String BROADCAST_NEWTRIPREQUEST_DIALOG = "newTripRequest";
    public static final String BROADCAST_ON_LOCATION_CHANGED = "locationChangeActions";
    public static final String BROADCAST_PAYMENT_DIALOG = "paymentnotification";
    public static final String BROADCAST_PROFILE_PIC_SELECTED = "profPicSelected";
    public static final String BROADCAST_RECEIPT = "receipt";
    public static final String BROADCAST_SET_UP_AUX_VIEWS = "setUpAuxiliaryViewsDashboard";
    public static final String BROADCAST_SHOW_CANCEL_DIALOG = "showCancelDialogue";
    public static final String BROADCAST_SHOW_DRIVER_DEACTIVITED = "showdriverorcardeactivated";
    public static final String BROADCAST_SHOW_GPS_NOT_SUPPORTED = "showGpsNotSupported";
    public static final String BROADCAST_SHOW_INTERNET_DIALOG = "showNoInternetSnackbar";
    public static final String BROADCAST_SHOW_REASSIGNMENT_DIALOG = "showReassignmentDialogue";
    public static final String BROADCAST_SHOW_SHIFT_CHANGE_DIALOG = "showShiftChangeDialogue";
    public static final String BROADCAST_SHOW_SNACKBAR_DIALOG = "showSnackBarDialogue";
    public static final String BROADCAST_SHOW_UNSUPPORTED_APP_DIALOG = "showUnsupportedAppDialogue";
    public static final String BROADCAST_UPDATE_NAV_BAR = "updateNavBar";
    public static final String BROADCAST_UPDATE_PROFILE = "updateUserProfile";
    public static final String BROADCAST_UPDATE_TOOLBAR = "updateToolbarViews";

    /**
     * Permission request codes; each value is distinct, so a result callback can tell which
     * request it answers by comparing the code.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 125;
    public static final int READ_SMS = 126;
    public static final int READ_STATE_PERMISSION_REQUEST_CODE = 123;
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 124;

    /**
     * Keys for passing data between screens; DATA_SINGLE_CHAT and DATA_SINGLE_RESERVATION are also
     * the only two keys that saveBundleData and getBundleData accept.
     */
    public static final String DATA_SINGLE_CHAT = "singleChatData";
    public static final String DATA_SINGLE_RESERVATION = "singleReservationData";
    public static final String FILTER_VIEW_SINGLE_RESERVATION = "viewSingleReservation";
    public static final String KEY_JUMP_TO_LOGIN = "jumpToLogin";
    public static final String KEY_JUMP_TO_SINGLE_RESERVATION = "jumpToSingleReservation";
    public static final String RESUME_METHOD = "resumemethod";
    public static final String TAG_FILTER = "filter";
    public static final String TAG_ITEM_GENERAL_DATA = "itemGeneralData";
    public static final String TAG_ITEM_ID = "itemId";

    public static final String tekeRingtoneTitle = "deadpool_iphone.mp3";

    /**
     * Public, static and not final, so any class can change it at run time; this class never reads
     * it.
     */
    public static long timeToOffline = 300000L;

    /**
     * Set in onCreate before any device id read; getTelephonyDeviceId dereferences it, so a call
     * before onCreate throws NullPointerException.
     */
    private static TelephonyManager telephonyManager;
    /**
     * Cached device id, mirrored to the "imei" preference by setImeinumber; stays null when
     * neither the telephony read nor the saved preference supplies a value.
     */
    private static String imeinumber;

    /**
     * Cached logged-in user; null until fetchCurrentUser finds a row with loginStatus "1", and
     * cleared again by resetUserObject so that getCurrentUserId fetches afresh.
     */
    private static DataObjects.DataObject_User currentUserObj;


    /**
     * Both come from MySharedPreferences in onCreate; setImeinumber writes through mainEditor, so
     * the two must be assigned before the IMEI steps in onCreate.
     */
    private static SharedPreferences sPreferences;
    private static SharedPreferences.Editor mainEditor;

    /**
     * Toggled by activityResumed and activityPaused; while true, a missing user shows a "Please
     * login" toast and a missing IMEI permission is requested through the dashboard.
     */
    private static boolean Activity_DashboardVisible;

    /**
     * Static flag with only a getter and a setter here; this class never changes it itself.
     */
    private static boolean incrementCoordsIndex;


    /**
     * Points to the single running instance so static code can reach instance methods such as
     * getDB and isDashboardVisible.
     */
    private static Common applicationClass;


    /**
     * Application context captured in onCreate; used for permission checks, package lookups and
     * toasts.
     */
    private Context appContext;

    /**
     * Public mutable field that starts empty; this class never writes it.
     */
    public String currentServerTime = "";


    /**
     * Holds the caller's Bundle reference as given; saveBundleData replaces it and getBundleData
     * hands the same object back.
     */
    private static Bundle singleReservationFragBundle; // reservation data for the single reservation view
    private static Bundle singleChatFragBundle;


    /**
     * Filled on the first getAppVersionName call and reused afterwards for the life of the
     * process.
     */
    private static String appVersionName;


    /**
     * App id passed to the Smooch Settings constructor in onCreate.
     */
    private static final String smoochToken = "YOUR_SMOOCH_APP_ID";

    /**
     * Assigned once in onCreate and public, so other classes can log analytics events without
     * fetching the instance again.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;



    // ================================ CLASS INITIALIZATION STARTS HERE ========================


    @Override
    public void onCreate() {
        // The superclass hook runs first so the framework finishes its own setup before any
        // service is touched.
        super.onCreate();

        Log.v(TAG, "Start of common application class");

        appContext = getApplicationContext();

        // Published early so later steps in this method, and getImeinumber through getApplication,
        // can already reach this instance.
        applicationClass = this;


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        // The returned instance is not kept here; the call just hands the helper this application
        // at start-up.
        HTTPUtility.getInstance(this);


        Settings settings = new Settings(smoochToken);
        // The authority is the package name plus ".provider"; a package named a.b gives
        // a.b.provider.
        settings.setFileProviderAuthorities(appContext.getPackageName()  + ".provider");
        // The init callback body is empty, so the outcome of Smooch initialisation is not acted on
        // here.
        Smooch.init(this, settings, new SmoochCallback() {
            @Override
            public void run(final SmoochCallback.Response response) {
            }
        });


        // getDB later calls the no-argument getInstance; this is the only place in this class that
        // gives the adapter a context.
        DatabaseAdapter.getInstance(appContext);



        // Preferences are set up before the IMEI block below, because setImeinumber writes through
        // mainEditor.
        MySharedPreferences prefs = new MySharedPreferences(appContext);
        sPreferences = prefs.getSharedPreferences();
        mainEditor = prefs.getMainEditor();

        // Returned instance is not kept; the call passes the context to the state manager at
        // start-up.
        StateManager.getInstance(appContext);

        // Must be set before getTelephonyDeviceId is called below.
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

        // From Android M on, READ_PHONE_STATE is granted at run time, so it must be checked before
        // the device id is read; on older versions it is granted at install time and the id is
        // read directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (appContext.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "cannot read phone state due to permissions");

                // Without the permission, the id saved under "imei" by an earlier setImeinumber is
                // reused.
                String _imei = sPreferences.getString("imei", "");

                // An empty or missing saved value leaves imeinumber untouched, so it stays null in
                // a fresh process.
                if (!TextUtils.isEmpty(_imei)) {
                    // imei is already set, so load it

                    setImeinumber(_imei);
                }
            } else {
                // Permission is granted here, so getDeviceId can be called without a
                // SecurityException.
                String _imei = getTelephonyDeviceId();

                setImeinumber(_imei);
            }
        } else {
            String _imei = getTelephonyDeviceId();

            setImeinumber(_imei);
        }

        // Needs the database adapter set up above; the dashboard flag is still false at this
        // point, so no login toast can appear.
        currentUserObj = fetchCurrentUser(TAG);


        // Started last, after the database, preferences, device id and current user are in place.
        Utility_DataLoader.getInstance(this);

    }



    /**
     * Reads a static flag, so every caller sees the same value whatever instance it holds.
     */
    public boolean isDashboardVisible() {
        return Activity_DashboardVisible;
    }


    /**
     * Marks the dashboard as visible; getImeinumber, getCurrentUserId and fetchCurrentUser check
     * this before showing a toast or asking for permission.
     */
    public void activityResumed() {
        Activity_DashboardVisible = true;
    }


    /**
     * Clears the visibility flag so background lookups fall back to cached values and show no
     * toasts.
     */
    public void activityPaused() {
        Activity_DashboardVisible = false;
    }



    /**
     * getDeviceId needs READ_PHONE_STATE from Android M on and throws SecurityException without
     * it; onCreate only calls this when it is granted or on older versions.
     */
    @SuppressLint("HardwareIds")
    public String getTelephonyDeviceId() {
        return telephonyManager.getDeviceId();
    }



    /**
     * Returns the cached name when one is set; otherwise reads versionName from the package
     * manager once and caches it, logging the result on both paths.
     */
    public String getAppVersionName() {
        if (!TextUtils.isEmpty(appVersionName)) {
            // version name already stored in app, so just return that

            Log.w(TAG, "Version name to return: " + appVersionName);

            return appVersionName;
        }

        try {
            // Looks up this app's own package with no extra flags; only versionName is used.
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);

            appVersionName = info.versionName;

            Log.w(TAG, "Version name to return: " + appVersionName);


            return appVersionName;

        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception is rethrown unchecked, so callers need no try block, but a
            // failed lookup crashes the caller.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }



    // ================================ CLASS INITIALIZATION ENDS HERE ========================
    // ================================ DATABASE STARTS HERE ========================


    public DatabaseAdapter getDB() {
        // Returns the shared adapter instance; the fetch methods call open before reading through
        // it.
        return DatabaseAdapter.getInstance();
    }



    // ================================ DATABASE ENDS HERE ========================
    // ================================ F U N C T I O N A L I T Y       STARTS HERE ========================


    @SuppressLint("HardwareIds")
    public String getImeinumber() {
        // The returned value comes only from the cached static field or from the pre-M device
        // read; the permission branches on M and above only update state used by later calls.
        String imeinumber = "";
        // The local variable shadows the static field, hence the Common. prefix on the field.
        if (!TextUtils.isEmpty(Common.imeinumber)) {
            imeinumber = Common.imeinumber;
        } else {
            // no imei stored yet
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (appContext.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        Log.e(TAG, "cannot read phone state due to permissions");

                        // While the dashboard shows, permission is asked for through
                        // Activity_Dashboard; otherwise the saved "imei" preference is used.
                        if (Common.getApplication().isDashboardVisible()) {
                            // dashboard is visible, so ask for permission

                            Activity_Dashboard.requestReadPhoneState(appContext);
                        } else {
                            // load imei from cache

                            String _imei = sPreferences.getString("imei", "");

                            // Only a non-empty saved id is loaded; an empty one leaves the static
                            // field unset.
                            if (!TextUtils.isEmpty(_imei)) {
                                // imei is already set, so load it

                                setImeinumber(_imei);
                            }

                        }
                    }

                } else {

                    // Below Android M the permission is granted at install time, so the id is read
                    // directly and cached in memory and in preferences.
                    imeinumber = telephonyManager.getDeviceId();

                    Log.d(TAG, "Set IMEI number as: " + imeinumber);


                    // apply writes to disk in the background and returns at once.
                    mainEditor.putString("imei", imeinumber).apply();

                    Common.imeinumber = imeinumber;
                }
            } catch (Exception e) {
                // Any exception, such as a SecurityException from getDeviceId, is printed and the
                // method returns whatever the local variable holds, often "".
                e.printStackTrace();
            }
        }

        return imeinumber;
    }


    /**
     * Updates the in-memory copy and the "imei" preference together; under SharedPreferences
     * rules, a null value removes the key instead of storing it.
     */
    public void setImeinumber(String imeinumber) {
        Common.imeinumber = imeinumber;

        mainEditor.putString("imei", imeinumber).apply();
    }



    /**
     * Shares the single editor created in onCreate, so callers must call apply or commit to
     * persist their own writes.
     */
    public SharedPreferences.Editor getMainPrefsEditor() {
        return mainEditor;
    }



    /**
     * Prefers the "tripid" preference and falls back to the first row of the trips table when it
     * is empty or "0"; for example, a missing preference gives "0", then a first row with _id "57"
     * yields "57", and an empty table leaves "0".
     */
    public String getCurrentTripId() {
        String tripid = sPreferences.getString("tripid", "0");

        if (TextUtils.isEmpty(tripid) || tripid.equals("0")) {
            // trip is not found, get it from the db


            Log.w(TAG, "Trip id from preferences is: " + tripid + " . Next, check from db");

            try {
                getDB().open();


                Cursor ca = getDB().getTrips(null);
                // moveToFirst is false on an empty cursor, which keeps tripid as "0".
                if (ca.moveToFirst()) {
                    // a trip is available in local db, so return its id as that of the current trip


                    Log.v(TAG, "Trips data size: " + ca.getCount());


                    // Takes the first row in the order getTrips returns, with no check of which
                    // driver owns the trip.
                    tripid = ca.getString(ca.getColumnIndex("_id"));

                } else {
                    // no trip in db

                    try {
                        Log.e(TAG, "No trip saved in local db!");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The cursor is closed on both branches; the database itself is left open.
                ca.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "Returned value of current trip id is: " + tripid);
        }

        return tripid;
    }



    /**
     * Reads assignedTime from the first row that getTripsByType("reservedTrip") returns and
     * defaults to "0".
     */
    public String getLatestReservationTime() {
        String latestreservationtime = "0";
        try {
            getDB().open();


            Cursor ca = getDB().getTripsByType("reservedTrip");
            if (ca.moveToFirst()) {
                // a reserved trip is available in local db, so return its time

                Log.v(TAG, "Trips data size: " + ca.getCount());

                // The first row is taken, in the order the adapter returns them.
                latestreservationtime = ca.getString(ca.getColumnIndex("assignedTime"));

            } else {
                // no reserved trip in db

                try {
                    Log.e(TAG, "No reserved trip saved in local db!");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ca.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null, empty or literal "null" value becomes "0"; for example, a stored "null" returns
        // "0" and "1500" is returned as is.
        return (TextUtils.isEmpty(latestreservationtime) || latestreservationtime.equals("null")) ? "0" : latestreservationtime;
    }



    /**
     * Loads the user lazily on the first call or after resetUserObject; returns "0" when no
     * logged-in user is found.
     */
    public String getCurrentUserId() {
        String user_id = "0";

        if (currentUserObj == null) {
            // user object is not instantiated >> instantiate
            currentUserObj = fetchCurrentUser(TAG);
        }

        if (currentUserObj != null) {
            // The id comes from the cached object's "_id" value.
            user_id = currentUserObj.getValue("_id");
        }

        // TextUtils.isEmpty also covers a null id; the toast appears only while the dashboard is
        // visible.
        if ((TextUtils.isEmpty(user_id) || user_id.equals("0")) && isDashboardVisible()) {
           Toast.makeText(appContext, "Please login", Toast.LENGTH_LONG).show();
        }

        return user_id;
    }



    // ================================ F U N C T I O N A L I T Y     ENDS HERE ========================
    // ===================================== UTILITY     STARTS HERE ========================


    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs right after the base context is attached, before onCreate, so
        // classes in the secondary dex files can be loaded during start-up.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }



    /**
     * Uses the platform's email pattern against the whole string; a null argument makes matcher
     * throw NullPointerException.
     */
    public boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }



    /**
     * Builds year-month-day with the month and day padded to two digits; the time part is not
     * padded, so hour 9, minute 7, second 3 and millisecond 45 give "9:7:3 :45".
     */
    public String getMySQLDate(long millis, boolean produceTimeAsWell) {
        // The calendar uses the device's default time zone, so the same millis can give different
        // strings on devices in different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);


        int mYear = calendar.get(Calendar.YEAR);

        // Calendar months start at 0, so 1 is added; month index 2 becomes "03".
        String mMonth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        if (mMonth.length() == 1) {
            mMonth = "0" + mMonth;
        }

        String mDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        if (mDay.length() == 1) {
            mDay = "0" + mDay;
        }


        String dateInMySQLDateFormat;


        if (produceTimeAsWell) {
            int h = calendar.get(Calendar.HOUR_OF_DAY);
            int m = calendar.get(Calendar.MINUTE);
            int s = calendar.get(Calendar.SECOND);
            int ms = calendar.get(Calendar.MILLISECOND);

            dateInMySQLDateFormat = (mYear + "-" + mMonth + "-" + mDay + " " + h + ":" + m + ":" + s + " :" + ms);
        } else {
            dateInMySQLDateFormat = (mYear + "-" + mMonth + "-" + mDay);
        }

        return dateInMySQLDateFormat;
    }



    /**
     * Formats millis in the default locale and time zone as weekday, month abbreviation, two-digit
     * day, year and a 12-hour time with an AM/PM marker; a format failure returns "".
     */
    public String getFriendlyDate(long millis) {
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.getDefault());
        serverFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        String friendlyDate = "";

        try {
            SimpleDateFormat displayFormat = new SimpleDateFormat("E, MMM dd, yyyy hh:mm aa", Locale.getDefault());
            // DateFormat.format accepts a Number and treats it as epoch milliseconds, so the boxed
            // Long is formatted as a date.
            friendlyDate = displayFormat.format(Long.valueOf(millis));

            Log.e(TAG, "Date for display " + friendlyDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return friendlyDate;
    }



    /**
     * Accepts five or more characters: "abcd" fails and "abcde" passes; a null argument throws
     * NullPointerException.
     */
    public boolean isPasswordValid(String password) {
        return password.length() > 4;
    }



    // ===================================== UTILITY     ENDS HERE ========================



    // function is used to get present user object only
    public DataObjects.DataObject_User fetchCurrentUser(String caller) {
        // Scans every user row and returns the first whose loginStatus is "1", or null when none
        // matches.
        DataObjects.DataObject_User user = null;


        try {
            Log.v(TAG, "Next, Command from: " + caller + " to get the current app user");

            getDB().open();

            // A null or empty cursor returns null at once, before the login toast check further
            // down.
            Cursor cu = getDB().getUsers(0L);
            if (cu == null || !cu.moveToFirst()) {
                if (cu != null) cu.close();
                return null;
            }

            do {
                String strgStatus = cu.getString(cu.getColumnIndex("loginStatus"));

                // Only the exact text "1" counts; any other value, including null, skips the row.
                if (!TextUtils.isEmpty(strgStatus) && strgStatus.equals("1")) {
                    String strg_u_user_id = cu.getString(cu.getColumnIndex("_id"));
                    String strg_u_firstname = cu.getString(cu.getColumnIndex("firstName"));
                    String strg_u_middlename = cu.getString(cu.getColumnIndex("middleName"));
                    String strg_u_lastname = cu.getString(cu.getColumnIndex("lastName"));
                    String strg_u_phoneNumber = cu.getString(cu.getColumnIndex("phoneNumber"));
                    String strg_u_email = cu.getString(cu.getColumnIndex("email"));
                    String strg_u_username = cu.getString(cu.getColumnIndex("username"));
                    String strg_u_password = cu.getString(cu.getColumnIndex("password"));
                    String strg_u_profpic = cu.getString(cu.getColumnIndex("image"));
                    String strgu_u_cabcompany = cu.getString(cu.getColumnIndex("cabCompany"));
                    String strgu_u_plateno = cu.getString(cu.getColumnIndex("plateNumber"));
                    String strgu_u_auth = cu.getString(cu.getColumnIndex("loginStatus"));
                    String strgu_date_registered = cu.getString(cu.getColumnIndex("dateRegistered"));
                    String strgu_fcm_id = cu.getString(cu.getColumnIndex("fcmId"));
                    String strgu_last_login = cu.getString(cu.getColumnIndex("lastLogin"));


                    user = new DataObjects.DataObject_User(strg_u_user_id, strg_u_firstname, strg_u_middlename, strg_u_lastname,
                            strg_u_phoneNumber, strg_u_email, strg_u_username, strg_u_password, strg_u_profpic,
                            strgu_u_cabcompany, strgu_u_plateno, strgu_u_auth,
                            strgu_date_registered, strgu_fcm_id, strgu_last_login);

                    Log.v(TAG, "Found a user and saved data to object. Next, return the object. User id: " + strg_u_user_id);


                    // Stops at the first logged-in row, so later rows with status "1" are never
                    // read.
                    break;
                }

            } while (cu.moveToNext());

            cu.close();


            // The database is closed after a full scan; the early return above leaves it open.
            getDB().close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The login toast appears only while the dashboard is visible, so background callers get a
        // silent null.
        if (user == null && isDashboardVisible()) {
            // user is null which is a problem. so alert

            Toast.makeText(appContext, "Please login", Toast.LENGTH_LONG).show();
        }

        return user;
    }



    /**
     * Works on the adapter passed in and neither opens nor closes it; keeps only route rows whose
     * tripFK is "0", meaning rows not tied to a trip.
     */
    public ArrayList<DataObjects.DataObject_Route> fetchRoute(DatabaseAdapter db) {
        ArrayList<DataObjects.DataObject_Route> routeList = new ArrayList<>();


        try {
            Cursor cu = db.getRoutes();
            if (cu != null) {
                if (cu.moveToFirst()) {
                    do {
                        String route_id = cu.getString(cu.getColumnIndex("_id"));
                        String coords = cu.getString(cu.getColumnIndex("latlongs"));
                        String tripfk = cu.getString(cu.getColumnIndex("tripFK"));

                        // A null tripFK makes equals throw; the catch then returns the rows
                        // collected up to that point.
                        if (tripfk.equals("0") ) {
                            // coords are not attached to any trip, so add them to the list

                            DataObjects.DataObject_Route routeObj = new DataObjects.DataObject_Route(route_id, coords, tripfk);

                            routeList.add(routeObj);
                        }

                    } while (cu.moveToNext());

                }
                cu.close();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return routeList;
    }



    /**
     * Parses _id of the first params row; returns 0 when there is no row or the value is not an
     * integer, for example "12" gives 12 and "abc" gives 0.
     */
    public int fetchParamsid(DatabaseAdapter db) {
        int paramsid = 0;


        Cursor cu = null;
        try {
            cu = db.getParams();
            if (cu != null && cu.moveToFirst()) {

                String tblid = cu.getString(cu.getColumnIndex("_id"));

                paramsid = Integer.valueOf(tblid);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on success and after a parse failure alike.
            if (cu != null) cu.close();
        }


        return paramsid;
    }



    /**
     * Static accessor for the shared flag; every instance and static caller sees the same value.
     */
    public static boolean getIncrementCoordsIndex() {
        return incrementCoordsIndex;
    }


    public static void setIncrementCoordsIndex(boolean increment) {
        incrementCoordsIndex = increment;
    }



    /**
     * Reads coordsIndex from the first params row; a null or non-numeric value makes
     * Integer.valueOf throw NumberFormatException, which is caught, so 0 is returned.
     */
    public int fetchCoordinatesIndex(DatabaseAdapter db) {
        int coordinatesIndex = 0;


        Cursor cu = null;
        try {
            cu = db.getParams();
            if (cu != null && cu.moveToFirst()) {
                String index = cu.getString(cu.getColumnIndex("coordsIndex"));
                coordinatesIndex = Integer.valueOf(index);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cu != null) cu.close();
        }


        return coordinatesIndex;
    }



    /**
     * Returns currentTripId from the first params row, or "" when there is no row, the read fails,
     * or the stored value is null.
     */
    public String fetchCurrentTripIdFromParamsTable(DatabaseAdapter db) {
        String tripid = "";


        Cursor cu = null;
        try {
            cu = db.getParams();
            if (cu != null && cu.moveToFirst()) {

                tripid = cu.getString(cu.getColumnIndex("currentTripId"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cu != null) cu.close();
        }


        if (tripid == null) {
            // set an empty string, to avoid null pointer exceptions

            tripid = "";
        }

        return tripid;
    }



    /**
     * Looks up rows with getTrips(searchId) and builds a trip only from rows owned by the current
     * driver; when several rows match, the last one wins, and the object's id is set to searchId,
     * not to the row's _id.
     */
    public DataObjects.DataObject_Trip fetchTrip(String caller, String searchId) {
        DataObjects.DataObject_Trip tripObj = null;


        try {
            Log.v(TAG, "Next, Command from: " + caller + " to get a trip by id: " + searchId);

            getDB().open();

            Cursor cu = getDB().getTrips(searchId);
            // No matching row returns null at once without closing the database.
            if (cu == null || !cu.moveToFirst()) {
                if (cu != null) cu.close();
                return null;
            }

            do {
                String strgStatus = cu.getString(cu.getColumnIndex("status"));
                String strgChargemode = cu.getString(cu.getColumnIndex("chargeMode"));
                String strgMiles = cu.getString(cu.getColumnIndex("miles"));
                String strgTotalcost = cu.getString(cu.getColumnIndex("totalcost"));
                String strgAmountdue = cu.getString(cu.getColumnIndex("amountdue"));
                String strgDate = cu.getString(cu.getColumnIndex("date"));
                String strgTime = cu.getString(cu.getColumnIndex("time"));
                String strgDesc = cu.getString(cu.getColumnIndex("description"));
                String strgDest = cu.getString(cu.getColumnIndex("destination"));
                String strgDestLatitude = cu.getString(cu.getColumnIndex("destinationLat"));
                String strgDestLongitude = cu.getString(cu.getColumnIndex("destinationLong"));
                String strgOrigin = cu.getString(cu.getColumnIndex("pickup"));
                String strgOriginLatitude = cu.getString(cu.getColumnIndex("pickupLat"));
                String strgOriginLongitude = cu.getString(cu.getColumnIndex("pickupLong"));
                String strgName = cu.getString(cu.getColumnIndex("employeename"));
                String strgPhoneNum = cu.getString(cu.getColumnIndex("employeephone"));
                String strgRating = cu.getString(cu.getColumnIndex("employeeRating"));
                String strgEmployee = cu.getString(cu.getColumnIndex("employeeType"));
                String strgTripMode = cu.getString(cu.getColumnIndex("tripMode"));
                String strgCorporateName = cu.getString(cu.getColumnIndex("corporateName"));
                String strgDriverCancel = cu.getString(cu.getColumnIndex("driverCancel"));
                String strgReasonForCancel = cu.getString(cu.getColumnIndex("reason"));
                String strgDistance = cu.getString(cu.getColumnIndex("distance"));
                String strgTotalTime = cu.getString(cu.getColumnIndex("totalTime"));
                String strgwaitingTime = cu.getString(cu.getColumnIndex("waitingTime"));
                String strgDriverId = cu.getString(cu.getColumnIndex("driverId"));
                String strgClientId = cu.getString(cu.getColumnIndex("clientId"));
                String strgTripType = cu.getString(cu.getColumnIndex("tripType"));
                String strgAssignedTime = cu.getString(cu.getColumnIndex("assignedTime"));
                String strSyncStatus = cu.getString(cu.getColumnIndex("syncStatus"));
                // tblTrips may lack the passenger details column
                String strExtras = cu.getColumnIndex("passengerDetails") != -1
                        ? cu.getString(cu.getColumnIndex("passengerDetails")) : "";

                // getCurrentUserId runs for every row, which may load the user from the database
                // on the first call.
                if (getCurrentUserId().equals(strgDriverId)) {
                    // trip belongs to this driver, so proceed
                    tripObj = new DataObjects.DataObject_Trip(searchId, strgStatus, strgChargemode, strgMiles, strgTotalcost,
                            strgAmountdue, strgDate, strgTime, strgDesc, strgDest, strgDestLatitude,
                            strgDestLongitude, strgOrigin, strgOriginLatitude, strgOriginLongitude,
                            strgName, strgPhoneNum, strgRating, strgEmployee, strgTripMode, strgCorporateName, strgReasonForCancel,
                            strgDistance, strgTotalTime, strgwaitingTime, strgDriverId,
                            strgClientId, strgTripType, strgAssignedTime, strSyncStatus, strExtras, strgDriverCancel);
                } else {
                    // Rows owned by another driver are logged and skipped, leaving tripObj as
                    // before.
                    Log.e(TAG, "A trip has been found that does not belong to the currently logged in driver. Current user id is: "
                            + getCurrentUserId() + " While trip has id: " + strgDriverId);
                }

            } while (cu.moveToNext());


            cu.close();


            getDB().close();


        } catch (Exception e) {
            e.printStackTrace();
        }

        // tripObj is still null here when no row belonged to this driver or an exception occurred.
        Log.v(TAG, "fetchTrip method. Return value is: " + tripObj);

        return tripObj;
    }



    // function is used to get present trip objects
    public ArrayList<DataObjects.DataObject_Trip> fetchTrips(String filter_tripType, String filter_status) {
        // Returns the current driver's trips, filtered by type unless filter_tripType is empty or
        // "allTripTypes", and by exact status when filter_status is non-empty; for
        // ("reservedTrip", "") every reserved trip except those in TRIP_STATUS.OLD is kept.
        ArrayList<DataObjects.DataObject_Trip> trips_list = new ArrayList<>();


        try {
            Log.v(TAG, "Next, get all trips");

            getDB().open();

            // A null or empty cursor makes the method return null, not an empty list, so callers
            // must check for both.
            Cursor cu = getDB().getTrips(null);
            if (cu != null) {
                if (cu.moveToFirst()) {

                    Log.w(TAG, "All trips in cursor: " + cu.getCount());


                    do {
                        String strg_u_id = cu.getString(cu.getColumnIndex("_id"));

                        String strgStatus = cu.getString(cu.getColumnIndex("status"));
                        String strgChargemode = cu.getString(cu.getColumnIndex("chargeMode"));
                        String strgMiles = cu.getString(cu.getColumnIndex("miles"));
                        String strgTotalcost = cu.getString(cu.getColumnIndex("totalcost"));
                        String strgAmountdue = cu.getString(cu.getColumnIndex("amountdue"));
                        String strgDate = cu.getString(cu.getColumnIndex("date"));
                        String strgTime = cu.getString(cu.getColumnIndex("time"));
                        String strgDesc = cu.getString(cu.getColumnIndex("description"));
                        String strgDest = cu.getString(cu.getColumnIndex("destination"));
                        String strgDestLatitude = cu.getString(cu.getColumnIndex("destinationLat"));
                        String strgDestLongitude = cu.getString(cu.getColumnIndex("destinationLong"));
                        String strgOrigin = cu.getString(cu.getColumnIndex("pickup"));
                        String strgOriginLatitude = cu.getString(cu.getColumnIndex("pickupLat"));
                        String strgOriginLongitude = cu.getString(cu.getColumnIndex("pickupLong"));
                        String strgName = cu.getString(cu.getColumnIndex("employeename"));

                        String strgPhoneNum = cu.getString(cu.getColumnIndex("employeephone"));
                        String strgRating = cu.getString(cu.getColumnIndex("employeeRating"));
                        String strgEmployee = cu.getString(cu.getColumnIndex("employeeType"));
                        String strgTripMode = cu.getString(cu.getColumnIndex("tripMode"));
                        String strgCorporateName = cu.getString(cu.getColumnIndex("corporateName"));
                        String strgDriverCancel = cu.getString(cu.getColumnIndex("driverCancel"));
                        String strgReasonForCancel = cu.getString(cu.getColumnIndex("reason"));


                        String strgDistance = cu.getString(cu.getColumnIndex("distance"));
                        String strgTotalTime = cu.getString(cu.getColumnIndex("totalTime"));
                        String strgwaitingTime = cu.getString(cu.getColumnIndex("waitingTime"));

                        String strgDriverId = cu.getString(cu.getColumnIndex("driverId"));
                        String strgClientId = cu.getString(cu.getColumnIndex("clientId"));
                        String strgTripType = cu.getString(cu.getColumnIndex("tripType"));
                        String strgAssignedTime = cu.getString(cu.getColumnIndex("assignedTime"));
                        String strSyncStatus = cu.getString(cu.getColumnIndex("syncStatus"));
                        String strExtras = cu.getString(cu.getColumnIndex("passengerDetails"));

                        DataObjects.DataObject_Trip tripObj; // temporary variable


                        // Trips owned by another driver are never added, whatever the filters.
                        if (getCurrentUserId().equals(strgDriverId)) {
                            // trip belongs to this driver, so continue with the loop


                            if (!TextUtils.isEmpty(filter_tripType) && !filter_tripType.equals("allTripTypes")) {
                                // filter trips by the type filter_tripType

                                if (strgTripType.equals(filter_tripType)) {
                                    // this is of the required type


                                    if (TextUtils.isEmpty(filter_status)) {
                                        // no status filter given

                                        if (filter_tripType.equals("reservedTrip")) {
                                            // trying to fetch reserved trips so ignore old ones from the list.

                                            Log.w(TAG, "Filter reserved trips by ignoring old ones. Check: " + strgStatus);

                                            // The status is compared to the text of
                                            // TRIP_STATUS.OLD; only reserved trips are dropped
                                            // this way when no status filter is given.
                                            if (!strgStatus.equals(TRIP_STATUS.OLD.getStatus())) {
                                                // trip is not old so add it

                                                tripObj = new DataObjects.DataObject_Trip(strg_u_id, strgStatus, strgChargemode, strgMiles, strgTotalcost,
                                                        strgAmountdue, strgDate, strgTime, strgDesc, strgDest, strgDestLatitude, strgDestLongitude,
                                                        strgOrigin, strgOriginLatitude, strgOriginLongitude, strgName,
                                                        strgPhoneNum, strgRating, strgEmployee, strgTripMode, strgCorporateName, strgReasonForCancel,
                                                        strgDistance, strgTotalTime, strgwaitingTime, strgDriverId, strgClientId, strgTripType,
                                                        strgAssignedTime, strSyncStatus, strExtras, strgDriverCancel);

                                                trips_list.add(tripObj);


                                            }
                                        } else {
                                            // add all trips of this type belonging to this driver

                                            tripObj = new DataObjects.DataObject_Trip(strg_u_id, strgStatus, strgChargemode, strgMiles, strgTotalcost,
                                                    strgAmountdue, strgDate, strgTime, strgDesc, strgDest, strgDestLatitude, strgDestLongitude,
                                                    strgOrigin, strgOriginLatitude, strgOriginLongitude, strgName,
                                                    strgPhoneNum, strgRating, strgEmployee, strgTripMode, strgCorporateName, strgReasonForCancel,
                                                    strgDistance, strgTotalTime, strgwaitingTime, strgDriverId, strgClientId, strgTripType,
                                                    strgAssignedTime, strSyncStatus, strExtras, strgDriverCancel);

                                            trips_list.add(tripObj);
                                        }


                                    } else {
                                        // filter by status as well

                                        if (strgStatus.equals(filter_status)) {
                                            // this is the status we're filtering by so use it

                                            tripObj = new DataObjects.DataObject_Trip(strg_u_id, strgStatus, strgChargemode, strgMiles, strgTotalcost,
                                                    strgAmountdue, strgDate, strgTime, strgDesc, strgDest, strgDestLatitude, strgDestLongitude,
                                                    strgOrigin, strgOriginLatitude, strgOriginLongitude, strgName,
                                                    strgPhoneNum, strgRating, strgEmployee, strgTripMode, strgCorporateName, strgReasonForCancel,
                                                    strgDistance, strgTotalTime, strgwaitingTime, strgDriverId, strgClientId, strgTripType, strgAssignedTime,
                                                    strSyncStatus, strExtras, strgDriverCancel);

                                            trips_list.add(tripObj);
                                        }
                                    }
                                }
                            } else {
                                // no trip type filter given

                                if (!TextUtils.isEmpty(filter_status)) {
                                    // fetch trips by their status

                                    if (strgStatus.equals(filter_status)) {
                                        // this trip status is the one we're filtering by so include it

                                        tripObj = new DataObjects.DataObject_Trip(strg_u_id, strgStatus, strgChargemode, strgMiles, strgTotalcost,
                                                strgAmountdue, strgDate, strgTime, strgDesc, strgDest, strgDestLatitude, strgDestLongitude,
                                                strgOrigin, strgOriginLatitude, strgOriginLongitude, strgName,
                                                strgPhoneNum, strgRating, strgEmployee, strgTripMode, strgCorporateName, strgReasonForCancel,
                                                strgDistance, strgTotalTime, strgwaitingTime, strgDriverId, strgClientId, strgTripType, strgAssignedTime,
                                                strSyncStatus, strExtras, strgDriverCancel);

                                        trips_list.add(tripObj);
                                    } else {
                                        // this trip is not in the filtered status >> skip it

                                        Log.e(TAG, "Skipping trip with status: " + strgStatus);
                                        // Inside a do-while, continue jumps to the while
                                        // condition, so moveToNext still runs and the loop goes
                                        // on.
                                        continue;
                                    }

                                } else {
                                    // return all trips as it is, even without any filtering

                                    tripObj = new DataObjects.DataObject_Trip(strg_u_id, strgStatus, strgChargemode, strgMiles, strgTotalcost,
                                            strgAmountdue, strgDate, strgTime, strgDesc, strgDest, strgDestLatitude, strgDestLongitude,
                                            strgOrigin, strgOriginLatitude, strgOriginLongitude, strgName,
                                            strgPhoneNum, strgRating, strgEmployee, strgTripMode, strgCorporateName, strgReasonForCancel,
                                            strgDistance, strgTotalTime, strgwaitingTime, strgDriverId, strgClientId, strgTripType, strgAssignedTime,
                                            strSyncStatus, strExtras, strgDriverCancel);

                                    trips_list.add(tripObj);
                                }
                            }
                        } else {
                            Log.e(TAG, "A trip has been found that does not belong to the currently logged in driver. Current user id is: "
                                    + getCurrentUserId() + " While trip has id: " + strgDriverId);
                        }

                    } while (cu.moveToNext());


                    // The database is closed only when the loop finishes; the empty-cursor branch
                    // below closes only the cursor.
                    cu.close();
                    getDB().close();
                } else {
                    cu.close();
                    return null;
                }
            } else {
                return null;
            }


        } catch (Exception e) {
            // On an exception the list built so far is returned, so a partial list is possible.
            e.printStackTrace();
        }

        return trips_list;
    }



    /**
     * Static access to the instance set in onCreate; returns null if called before onCreate.
     */
    public static Common getApplication() {
        return applicationClass;
    }



    /**
     * Stores the bundle only for DATA_SINGLE_RESERVATION or DATA_SINGLE_CHAT; any other key is
     * ignored and a null key throws NullPointerException.
     */
    public void saveBundleData(String which, Bundle data) {


        if (which.equals(Common.DATA_SINGLE_RESERVATION)) {
            singleReservationFragBundle = data;
        } else if (which.equals(Common.DATA_SINGLE_CHAT)) {
            singleChatFragBundle = data;
        }
    }



    /**
     * Returns the stored bundle for one of the two known keys, or null for any other key or before
     * anything was saved.
     */
    public Bundle getBundleData(String which) {
        Bundle data = null;


        if (which.equals(Common.DATA_SINGLE_RESERVATION)) {
            data = singleReservationFragBundle;
        } else if (which.equals(Common.DATA_SINGLE_CHAT)) {
            data = singleChatFragBundle;
        }

        return data;
    }



    /**
     * Clearing the cache makes the next getCurrentUserId call reload the user from the database.
     */
    public void resetUserObject() {

        currentUserObj = null;
    }



    /**
     * Static flag, false until set; this class only stores and returns it.
     */
    private static boolean resetRoutesTblInMergedPoll;

    public static void setResetRoutesTblInMergedPoll(boolean pollRoutesResetFlag) {
        resetRoutesTblInMergedPoll = pollRoutesResetFlag;
    }


    public static boolean getResetRoutesTblInMergedPoll() {
        return resetRoutesTblInMergedPoll;
    }



    /**
     * General purpose listener for notifying caller of various
     * results/completion of methods which may require this action
     * in an async fashion
     *
     * @param <GenericType> any generic type to be returned to the caller
     */
    public interface ResponseListener<GenericType> {
        /**
         * The interface has this one abstract method, so it is a functional interface and any
         * implementer only needs to supply getResult.
         */
        void getResult(final GenericType result);
    }
}
