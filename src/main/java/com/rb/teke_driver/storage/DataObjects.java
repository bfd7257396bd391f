/*
 * Holds the database name and the table and column names as compile-time string constants, plus
 * five holder classes that each keep one row's values as strings. Each holder's getValue maps a
 * column-name string to the matching field through a string switch and returns "" when the name is
 * not one of its cases. The user and trip holders can also write one column back: saveValue opens
 * the database through the Common application object, updates the row whose id is the holder's own
 * id value, reloads the row on success and closes the database in a finally block. Holders never
 * change their own fields, so after a save callers must use the returned object rather than the
 * one they called saveValue on.
 */
package com.rb.teke_driver.storage;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.rb.teke_driver.controllers.Common;

/**
 * DataObject class definitions for the database tables
 */
public class DataObjects {
    /**
     * Both saveValue methods log under this tag, and they also pass it to the Common fetch
     * methods.
     */
    private static final String TAG = "DataObjects";


    // Database and tables
    final public static int DATABASE_VERSION = 53;
    /**
     * The table and column constants are plain string literals, which makes them constant
     * expressions, and only constant expressions can serve as case labels in the getValue switches
     * below.
     */
    final public static String DATABASE_NAME = "TaxiAdmin";
    final public static String DB_TABLE_POINTS = "points";
    final public static String DB_TABLE_PARAMS = "params";
    final public static String DB_TABLE_ROUTES = "routes";
    final public static String DB_TABLE_USERS = "users";
    final public static String DB_TABLE_TRIPS = "trips";
    final public static String DB_TABLE_LOGS = "logs";
    final public static String DB_TABLE_ALT_ROUTE= "alternativeRoutes"; //this stores alternative routes for given trips

    // DB_TABLE_USERS: User Info
    final public static String KEY_USERID = "_id";
    final public static String KEY_FIRSTNAME = "firstName";
    final public static String KEY_MIDDLENAME = "middleName";
    final public static String KEY_LASTNAME = "lastName";
    final public static String KEY_PHONE = "phoneNumber";
    final public static String KEY_EMAIL = "email";
    final public static String KEY_USERNAME = "username";
    final public static String KEY_PASSWORD = "password";
    final public static String KEY_IMAGE = "image";
    final public static String KEY_CABCOMPANY = "cabCompany";
    final public static String KEY_PLATENUMBER = "plateNumber";
    final public static String KEY_LOGINSTATUS = "loginStatus";
    final public static String KEY_DATEREGISTERED = "dateRegistered";
    final public static String KEY_LASTLOGIN = "lastLogin";
    final public static String KEY_FCMID = "fcmId";



    // DB_TABLE_POINTS: Location points
    final public static String KEY_POINTS = "points";
    /**
     * The points table's id column is "p_id", not the "_id" that the other tables use, so code
     * cannot assume every table's key column is "_id".
     */
    final public static String KEY_POINTID = "p_id";

    // DB_TABLE_PARAMS: Other parameters
    final public static String KEY_PARAMS_ID = "_id";
    /**
     * DataObject_Params.getValue recognises these two names together with KEY_PARAMS_ID; any other
     * name given to it yields "".
     */
    final public static String KEY_CURRENTTRIP_ID = "currentTripId";
    final public static String KEY_COORDINATES_INDEX = "coordsIndex";


    // DB_TABLE_ROUTES: Route Info
    final public static String KEY_ROUTEID = "_id";
    final public static String KEY_ROUTELATLONGS = "latlongs";
    /**
     * DataObject_Route.getValue recognises only these route column names, so passing the
     * alternative-route names below to it returns "" even though both tables use "_id" for their
     * id.
     */
    final public static String KEY_ROUTETRIPFK = "tripFK";

    //DB_TABLE_ALT_ROUTE: Alternative Routes Info
    final public static String KEY_ALT_ROUTEID = "_id";
    /**
     * These names differ from the route ones ("altLatlongs" versus "latlongs"), so a query on one
     * table cannot reuse the other table's column constants.
     */
    final public static String KEY_ALT_ROUTELATLONGS = "altLatlongs";
    final public static String KEY_ALT_ROUTETRIPFK = "altTripFK";


    // DB_TABLE_TRIPS: Trip Info
    final public static String KEY_TRIPID = "_id";
    final public static String KEY_TRIPSTATUS = "status";
    final public static String KEY_TRIPCHARGEMODE = "chargeMode";
    final public static String KEY_TRIPMILES = "miles";
    final public static String KEY_TRIPTIMESTAMP = "assignedTime"; // Timestamp of when the trip was assigned
    final public static String KEY_TRIPTOTALCOST = "totalcost";
    final public static String KEY_TRIPTOTALTIME = "totalTime";
    final public static String KEY_TRIPDUEAMOUNT = "amountdue";
    final public static String KEY_TRIPDATE = "date";
    final public static String KEY_TRIPTIME = "time";
    final public static String KEY_TRIPPICKUP = "pickup";
    final public static String KEY_TRIPPICKUPLAT = "pickupLat";
    final public static String KEY_TRIPPICKUPLONG = "pickupLong";
    final public static String KEY_TRIPDESTINATION = "destination";
    final public static String KEY_TRIPDESTINATIONLAT = "destinationLat";
    final public static String KEY_TRIPDESTINATIONLONG = "destinationLong";
    final public static String KEY_TRIPREASON = "reason";
    final public static String KEY_TRIPWAITINGTIME = "waitingTime";
    final public static String KEY_TRIPEMPLOYEENAME = "employeename";
    final public static String KEY_TRIPEMPLOYEEPHONE = "employeephone";
    final public static String KEY_TRIPEMPLOYEERATING = "employeeRating";
    final public static String KEY_TRIPEMPLOYEETYPE = "employeeType";
    final public static String KEY_TRIPDISTANCE = "distance";
    final public static String KEY_TRIPMODE = "tripMode";
    final public static String KEY_CORPORATENAME = "corporateName";
    /**
     * This is "corporate", not the "corporateName" of KEY_CORPORATENAME, and
     * DataObject_Trip.getValue has a case only for the latter, so getValue("corporate") returns
     * "".
     */
    final public static String KEY_RECEIPT_CORPORATENAME = "corporate";
    final public static String KEY_DESCRIPTION = "description";
    final public static String KEY_TRIPDRIVERID = "driverId";
    final public static String KEY_TRIPCLIENTID = "clientId";
    final public static String KEY_TRIPTYPE = "tripType";
    final public static String KEY_TRIPSYNCSTATUS = "syncStatus";
    final public static String KEY_PAYMENT = "payment";
    final public static String KEY_TRIPPASSENGER = "passengerDetails";
    /**
     * The constant name is spelled as it stands; its column string is "driverCancel", and
     * DataObject_Trip.getValue maps it to the driverCancel field.
     */
    final public static String KEY_ISDRVERCANCEL = "driverCancel";

    /**
     * These three strings are not case labels in any getValue here, so passing one of them as a
     * key returns "".
     */
    public static final String KEY_TRIP_TYPE_ALL = "allTripTypes";
    public static final String KEY_TRIP_TYPE_RESERVED = "reservedTrip";
    public static final String KEY_TRIP_TYPE_INSTANT = "instantTrip";


    // DB_TABLE_LOGS: Log specific entries
    final public static String KEY_LOGID = "_id";
    final public static String KEY_LOGTIMESTAMP = "logTimestamp";
    final public static String KEY_LOGSOURCE = "logSource";
    final public static String KEY_LOGCONTENT = "logContent";


    // DB_TABLE_PLACES:
    private static final String KEY_PLACEID = "_id";
    /**
     * KEY_PLACEID above is private, but its value is "_id", so callers outside this class can
     * still read a place's id by passing any other constant whose value is "_id".
     */
    final public static String KEY_PLACE_NAME = "placeName";
    final public static String KEY_PLACE_ADDRESS = "placeAddress";


    /**
     * Keeps one users-table row as strings. The fields are set only in the constructor, and the
     * only path that writes a value is saveValue, which returns a newly loaded object.
     */
    public static class DataObject_User{
        private String idText;
        private String firstNameText;
        private String middleNameText;
        private String lastNameText;
        private String phoneText;
        private String  emailText;
        private String userNameText;
        private String passwordText;
        private String imageText;
        private String cabCompanyText;
        private String plateNumberText;
        private String loginstatusText;
        private String  dateRegisteredText;
        private String fcmKeyText;
        private String lastLoginText;


        /**
         * All fifteen parameters are Strings and are assigned in the order given, so swapping two
         * arguments still compiles and silently stores the values in the wrong fields.
         */
        public DataObject_User(String id, String firstName, String middleName, String lastName, String phoneNum, String email, String username, String password,
                               String image, String cabCompany, String plateNumber, String loginStatus, String dateRegistered, String fcmKey, String lastLoginDate){
           this.idText=id;
           this.firstNameText=firstName;
           this.middleNameText=middleName;
           this.lastNameText=lastName;
           this.phoneText=phoneNum;
           this.emailText=email;
           this.userNameText=username;
           this.passwordText = password;
           this.imageText=image;
           this.cabCompanyText=cabCompany;
           this.plateNumberText=plateNumber;
           this.loginstatusText=loginStatus;
           this.dateRegisteredText=dateRegistered;
           this.fcmKeyText=fcmKey;
           this.lastLoginText=lastLoginDate;
        }
        /**
         * Returns the field for a column name, e.g. getValue("email") returns emailText. A name
         * with no case keeps the initial "", but a matched field that holds null returns null. A
         * null key throws NullPointerException, because a Java switch on a null String does.
         */
        public String getValue(String key){
            String value="";
            // Cases compare string values, not constant identity, and a switch may not contain two
            // labels with the same value, so a new column constant must not repeat the value of
            // one already handled here.
            switch (key){
                case KEY_USERID:
                    value=idText;
                    break;

                case KEY_FIRSTNAME:
                    value=firstNameText;
                    break;

                case KEY_MIDDLENAME:
                    value=middleNameText;
                    break;

                case KEY_LASTNAME:
                    value=lastNameText;
                    break;

                case KEY_PHONE:
                    value=phoneText;
                    break;
                case KEY_EMAIL:
                    value=emailText;
                    break;
                case KEY_USERNAME:
                    value= userNameText;
                    break;

                case KEY_PASSWORD:
                    value=passwordText;
                    break;

                case KEY_IMAGE:
                    value=imageText;
                    break;

                case KEY_CABCOMPANY:
                    value=cabCompanyText;
                    break;

                case KEY_PLATENUMBER:
                    value=plateNumberText;
                    break;

                case KEY_LOGINSTATUS:
                    value=loginstatusText;
                    break;

                case KEY_DATEREGISTERED:
                    value= dateRegisteredText;
                    break;

                case KEY_FCMID:
                    value=fcmKeyText;
                    break;
                case KEY_LASTLOGIN:
                    value=lastLoginText;
                    break;

            }
            return value;
        }

        /**
         * Update person info values
         *
         * @param sender Common application object that gives access to the database
         * @param key column identifier
         * @param value to be used for update
         * @return the updated DataObject_User object or null if update fails
         */
        public DataObject_User saveValue(Common sender, String key, String value){
            Log.d(TAG, "start of saveValue method");
            // Stays null unless the update and the reload both succeed, so both a false update
            // result and any exception make the method return null.
            DataObject_User updatedDataObject_user = null;

            try {
                // The database must be open before updateUser and fetchCurrentUser are called, and
                // the finally block below closes it again.
                sender.getDB().open();

                // The row to update is chosen by this object's own id, which comes from the "_id"
                // case of getValue.
                String id = this.getValue(KEY_USERID);
                Log.d(TAG, "To update user data using ID: " + id + " in the COLUMN: " + key);
                // A false result leaves the returned object null and only logs an error, so
                // callers have to check for null to detect a failed save.
                if (sender.getDB().updateUser(key, id, value)){
                    // The reload passes only the log tag, not the id used for the update, so the
                    // returned object is whatever fetchCurrentUser yields.
                    updatedDataObject_user = sender.fetchCurrentUser(TAG);
                } else {
                    Log.e(TAG, "Error saving!");
                }

            } catch (Exception e) {
                // Any exception from open, update or fetch is printed and swallowed here; the
                // method then returns whatever updatedDataObject_user held, which is null if the
                // failure came before the assignment.
                e.printStackTrace();
            } finally {
                // Runs on every path, including when open itself threw, so each open here is
                // paired with a close.
                sender.getDB().close();
            }

            return updatedDataObject_user;
        }

    }


    /**
     * Keeps one trips-table row as 32 strings. Its values change only by building a new object,
     * which saveValue does through fetchTrip after a successful update.
     */
    public static class DataObject_Trip {
        private String idText;
        private String tripStatusText;
        private String tripChargeText;
        private String tripMilesText;
        private String tripTotalCostText;
        private String tripDueAmountText;
        private String tripDateText;
        private String tripTimeText;
        private String tripPickupText;
        private String tripPickupLatText;
        private String tripPickupLongText;
        private String tripDestinationText;
        private String tripDestinationLatText;
        private String tripDestinationLongText;
        private String tripReasonText;
        private String tripWaitingTimeText;
        private String tripEmployeeNameText;
        private String tripEmployeePhoneText;
        private String tripEmployeeRatingText;
        private String tripEmployeeTypeText;
        private String tripDistanceText;
        private String tripModeText;
        private String coporateName;
        private String driverCancel;
        private String tripDescriptionText;
        private String tripDriverIDText;
        private String tripClientIDText;
        private String tripTypeText;
        private String tripTotalTimeText;
        private String tripTimeAssignedText;
        private String tripSyncStatusText;
        private String passengerText;


        /**
         * The parameter order differs from the field order, so callers must follow this list. For
         * example, the 9th argument is the description, the destination and its coordinates (10th
         * to 12th) come before the pickup (13th to 15th), and driverCancel is the 32nd and last.
         */
        public DataObject_Trip(String idText, String tripStatusText, String tripChargeText, String tripMilesText, String
                tripTotalCostText, String tripDueAmountText, String tripDateText, String tripTimeText,
                               String tripDescriptionText, String tripDestinationText, String tripDestinationLatText, String tripDestinationLongText,
                               String tripPickupText, String tripPickupLatText, String tripPickupLongText, String tripEmployeeNameText,
                               String tripEmployeePhoneText, String tripEmployeeRatingText, String tripEmployeeTypeText,
                               String tripModeText, String coporateName, String tripReasonText, String tripDistanceText, String tripTotalTime,
                               String tripWaitingTimeText, String tripDriverIDText, String tripClientIDText, String tripTypeText,
                               String tripTimeAssignedText, String tripSyncStatusText, String passengerText, String driverCancel) {
            this.idText = idText;
            this.tripStatusText = tripStatusText;
            this.tripChargeText = tripChargeText;
            this.tripMilesText = tripMilesText;
            this.tripDescriptionText = tripDescriptionText;
            this.tripTotalCostText = tripTotalCostText;
            this.tripDueAmountText = tripDueAmountText;
            this.tripDateText = tripDateText;
            this.tripTimeText = tripTimeText;
            this.tripDestinationText = tripDestinationText;
            this.tripDestinationLatText=tripDestinationLatText;
            this.tripDestinationLongText=tripDestinationLongText;
            this.tripPickupText = tripPickupText;
            this.tripPickupLatText = tripPickupLatText;
            this.tripPickupLongText = tripPickupLongText;
            this.tripEmployeeNameText = tripEmployeeNameText;
            this.tripEmployeePhoneText = tripEmployeePhoneText;
            this.tripEmployeeRatingText = tripEmployeeRatingText;
            this.tripEmployeeTypeText = tripEmployeeTypeText;
            this.tripModeText = tripModeText;
            this.coporateName = coporateName;
            this.tripReasonText = tripReasonText;
            this.tripDistanceText = tripDistanceText;
            this.tripTotalTimeText = tripTotalTime;
            this.tripWaitingTimeText = tripWaitingTimeText;
            this.tripDriverIDText = tripDriverIDText;
            this.tripClientIDText = tripClientIDText;
            this.tripTypeText = tripTypeText;
            this.tripTimeAssignedText = tripTimeAssignedText;
            this.tripSyncStatusText = tripSyncStatusText;
            this.driverCancel = driverCancel;

            this.passengerText = passengerText;
        }

        /**
         * Same lookup rules as the user holder: an unknown name returns "", a matched null field
         * returns null, and a null key throws. The explicit default changes nothing about the
         * result.
         */
        public String getValue(String key) {
            String value = "";
            switch (key) {
                case KEY_TRIPID:
                    value = idText;
                    break;

                case KEY_TRIPSTATUS:
                    value = tripStatusText;
                    break;

                case KEY_TRIPCHARGEMODE:
                    value = tripChargeText;
                    break;

                case KEY_TRIPMILES:
                    value = tripMilesText;
                    break;

                case KEY_TRIPTOTALCOST:
                    value = tripTotalCostText;
                    break;

                case KEY_TRIPDUEAMOUNT:
                    value = tripDueAmountText;
                    break;

                case KEY_TRIPDATE:
                    value = tripDateText;
                    break;

                case KEY_TRIPTIME:
                    value = tripTimeText;
                    break;

                case KEY_DESCRIPTION:
                    value = tripDescriptionText;
                    break;

                case KEY_TRIPDESTINATION:
                    value = tripDestinationText;
                    break;

                case KEY_TRIPDESTINATIONLAT:
                    value = tripDestinationLatText;
                    break;

                case KEY_TRIPDESTINATIONLONG:
                    value = tripDestinationLongText;
                    break;

                case KEY_TRIPPICKUP:
                    value = tripPickupText;
                    break;

                case KEY_TRIPPICKUPLAT:
                    value = tripPickupLatText;
                    break;

                case KEY_TRIPPICKUPLONG:
                    value = tripPickupLongText;
                    break;

                case KEY_TRIPEMPLOYEENAME:
                    value = tripEmployeeNameText;
                    break;

                case KEY_TRIPEMPLOYEEPHONE:
                    value = tripEmployeePhoneText;
                    break;

                case KEY_TRIPEMPLOYEERATING:
                    value = tripEmployeeRatingText;
                    break;

                case KEY_TRIPEMPLOYEETYPE:
                    value = tripEmployeeTypeText;
                    break;

                case KEY_TRIPMODE:
                    value = tripModeText;
                    break;

                case KEY_CORPORATENAME:
                    value = coporateName;
                    break;

                case KEY_TRIPREASON:
                    value = tripReasonText;
                    break;

                case KEY_TRIPDISTANCE:
                    value = tripDistanceText;
                    break;

                case KEY_TRIPTOTALTIME:
                    value = tripTotalTimeText;
                    break;

                case KEY_TRIPWAITINGTIME:
                    value = tripWaitingTimeText;
                    break;

                case KEY_TRIPDRIVERID:
                    value = tripDriverIDText;
                    break;

                case KEY_TRIPCLIENTID:
                    value = tripClientIDText;
                    break;

                case KEY_TRIPTYPE:
                    value = tripTypeText;
                    break;

                // KEY_TRIPTIMESTAMP ("assignedTime") maps to the assigned-time field and is a
                // different column from KEY_TRIPTIME ("time").
                case KEY_TRIPTIMESTAMP:
                    value = tripTimeAssignedText;
                    break;

                case KEY_TRIPSYNCSTATUS:
                    value = tripSyncStatusText;
                    break;
                case KEY_TRIPPASSENGER:
                    value =passengerText;
                    break;
                case KEY_ISDRVERCANCEL:
                    value=driverCancel;
                    break;

                default:
                    break;
            }

            return value;
        }

        /**
         * Update trip info values
         *
         * @param sender activity whose Common application gives access to the database
         * @param key column identifier
         * @param value to be used for update
         * @return the updated DataObject_Trip object or null if update fails
         */
        public DataObject_Trip saveValue(Context sender, String key, String value) {
            Log.d(TAG, "start of saveValue method");
            DataObject_Trip updatedDataObject_Trip = null;
            // The cast runs before the try, so a Context that is not an AppCompatActivity, or one
            // whose application is not a Common, throws ClassCastException out of this method
            // before the database is opened.
            Common application = (Common) ((AppCompatActivity) sender).getApplication();

            try {
                application.getDB().open();

                // The row to update comes from this trip's own "_id" value, which is read through
                // getValue.
                String id = this.getValue(KEY_TRIPID);
                Log.w(TAG, "To update trip data of VALUE: " + value + " using ID: " + id +
                        " into the COLUMN: " + key);
                // On success the trip is reloaded by that same id, so the returned object reflects
                // every column as stored, not just the one that was changed.
                if (application.getDB().updateTrip(key, id, value)) {
                    updatedDataObject_Trip = application.fetchTrip(TAG, id);
                } else {
                    Log.e(TAG, "Error saving!");
                }

            } catch (Exception e) {
                // As in the user version, exceptions are printed and swallowed, and the method
                // returns null when no reload completed.
                e.printStackTrace();
            } finally {
                // Closing in finally means the database is closed even when updateTrip or
                // fetchTrip throws.
                application.getDB().close();
            }

            return updatedDataObject_Trip;
        }
    }

    /**
     * Keeps one routes-table row. It has no saveValue, so this class offers no way to change a
     * route after construction.
     */
    public static class DataObject_Route{
        private String idText;
        private String latLongsText;
        private String tripIDFKText;

        public DataObject_Route(String idText, String latLongsText, String tripIDFKText){
            this.idText = idText;
            this.latLongsText = latLongsText;
            this.tripIDFKText = tripIDFKText;
        }

        /**
         * getValue("latlongs") returns the stored coordinate text as one string, exactly as it was
         * given to the constructor.
         */
        public String getValue(String COLUMN){
            String value = "";
            switch (COLUMN){
                case KEY_ROUTEID:
                    value = idText;
                    break;
                case KEY_ROUTELATLONGS:
                    value = latLongsText;
                    break;
                case KEY_ROUTETRIPFK:
                    value = tripIDFKText;
                    break;
                default:
                    break;
            }

            return value;
        }
    }

    /**
     * Keeps the single params row's values. The coordinates index is held as text, so callers must
     * parse it before using it as a number.
     */
    public static class DataObject_Params {
        private String idText;
        private String currentTripIdText;
        private String currentCoordsIndexText;

        public DataObject_Params(String idText, String currentTripIdText, String currentCoordsIndexText){
            this.idText = idText;
            this.currentTripIdText = currentTripIdText;
            this.currentCoordsIndexText = currentCoordsIndexText;
        }

        public String getValue(String COLUMN){
            String value = "";
            switch (COLUMN){
                case KEY_PARAMS_ID:
                    value = idText;
                    break;
                case KEY_CURRENTTRIP_ID:
                    value = currentTripIdText;
                    break;
                case KEY_COORDINATES_INDEX:
                    value = currentCoordsIndexText;
                    break;
                default:
                    break;
            }

            return value;
        }
    }

    public static class DataObject_Place {
        private String idText;
        private String nameText;
        private String addressText;

        public DataObject_Place(String idText, String nameText, String addressText){
            this.idText = idText;
            this.nameText = nameText;
            this.addressText = addressText;
        }

        /**
         * Lookup works like the other holders: unknown names give "", and null fields give null.
         */
        public String getValue(String COLUMN){
            String value = "";
            switch (COLUMN){
                // The case label is private, but the switch compares string values, so
                // getValue("_id") or any "_id" constant such as KEY_USERID returns the place id.
                case KEY_PLACEID:
                    value = idText;
                    break;
                case KEY_PLACE_NAME:
                    value = nameText;
                    break;
                case KEY_PLACE_ADDRESS:
                    value = addressText;
                    break;
                default:
                    break;
            }

            return value;
        }
    }
}
