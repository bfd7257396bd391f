/*
 * Keeps the driver app's local SQLite store: a process-wide singleton whose static helper and
 * static db handle are shared by every instance, holding user rows, trips keyed by a text id,
 * route point strings, alternative routes, a small params table and app logs. Callers first get
 * the instance with getInstance(Context), then call open() so that db is set before the save, get,
 * update and delete methods run, many of which use db without reopening it. Reads return raw
 * Cursors that the caller must close. When the stored schema version is lower, the nested helper
 * adds a column, copies five tables into memory, drops and recreates every table, and writes the
 * rows back.
 */
package com.rb.teke_driver.storage.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.storage.DataObjects.DataObject_Params;
import com.rb.teke_driver.storage.DataObjects.DataObject_Route;
import com.rb.teke_driver.storage.DataObjects.DataObject_Trip;
import com.rb.teke_driver.storage.DataObjects.DataObject_User;

import java.util.ArrayList;

public class DatabaseAdapter {
    private static final String TAG = "DatabaseAdapter";
    /**
     * Holds the one adapter built by getInstance(Context). The lint suppression covers the
     * helper's Context staying reachable from this static field for the life of the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static DatabaseAdapter dbInstance = null;
    /**
     * Static, so each new DatabaseAdapter replaces the helper that every instance uses. onCreate
     * or onUpgrade runs on this helper the first time getWritableDatabase is called.
     */
    private static DatabaseHelper DBHelper;
    /**
     * Shared handle, set by open(), by the methods that reopen on demand, and by onUpgrade while
     * still null. Methods that use it without a null check throw NullPointerException if none of
     * these has run.
     */
    private static SQLiteDatabase db;
    /**
     * Filled by the constructor and stamped into every logSource value written by saveALog.
     */
    private static String appVersion = "";

    /**
     * Every users column except _id is NOT NULL text. A save with a null value for any of them is
     * refused by SQLite, and replace then returns -1.
     */
    private static final String DATABASE_CREATEUSERS = "CREATE TABLE users("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "firstName TEXT NOT NULL,"
            + "middleName TEXT NOT NULL,"
            + "lastName TEXT NOT NULL,"
            + "phoneNumber TEXT NOT NULL,"
            + "email TEXT NOT NULL,"
            + "username TEXT NOT NULL,"
            + "password TEXT NOT NULL,"
            + "image TEXT NOT NULL,"
            + "cabCompany TEXT NOT NULL,"
            + "plateNumber TEXT NOT NULL,"
            + "loginStatus TEXT NOT NULL,"
            + "dateRegistered TEXT NOT NULL,"
            + "fcmId TEXT NOT NULL,"
            + "lastLogin TEXT NOT NULL);";
// Trips Table SQL
    private static final String DATABASE_CREATETRIPS = "CREATE TABLE trips("
            + "_id TEXT PRIMARY KEY, "
            + "status TEXT NOT NULL,"
            + "chargeMode TEXT NOT NULL,"
            + "miles TEXT NOT NULL,"
            + "totalcost TEXT NOT NULL,"
            + "amountdue TEXT NOT NULL,"
            + "date TEXT NOT NULL,"
            + "time TEXT NOT NULL,"
            + "description TEXT,"
            + "destination TEXT NOT NULL,"
            + "destinationLat TEXT NOT NULL,"
            + "destinationLong TEXT NOT NULL,"
            + "pickup TEXT NOT NULL,"
            + "pickupLat TEXT NOT NULL,"
            + "pickupLong TEXT NOT NULL,"
            + "employeename TEXT NOT NULL,"
            + "employeephone TEXT NOT NULL,"
            + "employeeRating TEXT NOT NULL,"
            + "employeeType TEXT NOT NULL,"
            + "tripMode TEXT NOT NULL,"
            + "corporateName TEXT NOT NULL,"
            + "driverCancel TEXT NOT NULL,"
            + "reason TEXT NOT NULL,"
            + "distance TEXT NOT NULL,"
            + "totalTime TEXT NOT NULL,"
            + "waitingTime TEXT NOT NULL,"
            + "driverId TEXT NOT NULL,"
            + "clientId TEXT NOT NULL,"
            + "tripType TEXT NOT NULL,"
            + "assignedTime TEXT NOT NULL,"
            + "syncStatus TEXT NOT NULL,"
            + "passengerDetails TEXT NOT NULL);";
// Trip routes table
    private static final String DATABASE_CREATEROUTES = "CREATE TABLE routes("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "latlongs TEXT NOT NULL,"
            + "tripFK TEXT NOT NULL);";
    // Alternative Routes
    private static final String DATABASE_CREATE_ALT_ROUTES = "CREATE TABLE alternativeRoutes("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "altLatlongs TEXT NOT NULL,"
            + "altTripFK TEXT NOT NULL);";

    /**
     * logTimestamp is stored as text, but deleteOldLogs parses it as epoch milliseconds, so
     * writers must store a plain integer string.
     */
    private static final String DATABASE_CREATELOGS = "CREATE TABLE logs("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "logSource TEXT NOT NULL,"
            + "logContent TEXT NOT NULL,"
            + "logTimestamp TEXT NOT NULL);";

    /**
     * This _id has no AUTOINCREMENT and is supplied by saveParams as msgId, so a save with the
     * same msgId overwrites that row. coordsIndex is INTEGER, while the upgrade restores it as
     * text; SQLite's integer affinity turns numeric text back into an integer.
     */
    private static final String DATABASE_CREATEPARAMS = "CREATE TABLE params("
            + "_id INTEGER PRIMARY KEY, "
            + "currentTripId TEXT NOT NULL,"
            + "coordsIndex INTEGER NOT NULL);";

    /**
     * Filled by properDatabaseUpgrade with the names of the tables found in the old file, always
     * in the order users, trips, routes, alternativeRoutes, params. The restore loop walks it to
     * decide which backups to write.
     */
    private static ArrayList<String> RESTORATION_TABLES = new ArrayList<>();

    /**
     * Builds the helper and reads the app version. The database file is not opened until open() or
     * a reopening method calls getWritableDatabase.
     */
    public DatabaseAdapter(Context ctx) {
        DBHelper = new DatabaseHelper(ctx);
        appVersion = Common.getApplication().getAppVersionName();
        Log.e(TAG, "The app version is: "+appVersion);
    }

    /**
     * Lazily creates the singleton under the class lock. If the constructor throws, the stack
     * trace is printed, null is returned and the next call tries again. Once an instance exists,
     * later Context arguments are ignored.
     */
    public static synchronized DatabaseAdapter getInstance(Context context) {
        if (dbInstance == null) {
            try {
                dbInstance = new DatabaseAdapter(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dbInstance;
    }

    /**
     * For callers that run after getInstance(Context) has succeeded. Before that it throws
     * IllegalStateException instead of returning null.
     */
    public static synchronized DatabaseAdapter getInstance() {
        if (dbInstance == null) {
            throw new IllegalStateException( DatabaseAdapter.class.getSimpleName() +
                    " is not initialized, call getInstance(...) first");
        }
        return dbInstance;
    }

    /**
     * Opens the shared handle only when it is null or closed, so repeated calls reuse one
     * connection. The first call can run onCreate or onUpgrade inside getWritableDatabase.
     */
    @SuppressLint("SdCardPath")
    public DatabaseAdapter open() throws SQLException {

        if (db == null || !db.isOpen()) {
            db = DBHelper.getWritableDatabase();
        }

        return this;
    }


    public void close() {
    }

    /**
     * Writes one user with INSERT OR REPLACE, so a row with the same _id is replaced in full.
     * Returns the row id, or -1 when SQLite refuses the row.
     */
    public long saveUser(DataObject_User user) {

        ContentValues args = new ContentValues();
        // isEmpty runs first, so a null _id never reaches equals. For example, _id "0", "" or null
        // all give "1", so such users always land in row 1 and overwrite each other, while "42" is
        // kept as is.
        if (!TextUtils.isEmpty(user.getValue("_id")) && !user.getValue("_id").equals("0")) {
            args.put("_id", user.getValue("_id"));
        } else {
            args.put("_id", "1");
        }

        args.put("firstName", user.getValue("firstName"));
        args.put("middleName", user.getValue("middleName"));
        args.put("lastName", user.getValue("lastName"));
        args.put("phoneNumber", user.getValue("phoneNumber"));
        args.put("email", user.getValue("email"));
        args.put("username", user.getValue("username"));
        args.put("password", user.getValue("password"));
        args.put("image", user.getValue("image"));
        args.put("cabCompany", user.getValue("cabCompany"));
        args.put("plateNumber", user.getValue("plateNumber"));
        args.put("loginStatus", user.getValue("loginStatus"));
        args.put("dateRegistered", user.getValue("dateRegistered"));
        args.put("fcmId", user.getValue("fcmId"));
        args.put("lastLogin", user.getValue("lastLogin"));

        // _id is INTEGER PRIMARY KEY and so aliases the rowid, so the result equals the stored
        // _id, e.g. 1 for a user saved without an id.
        long result = db.replace("users", null, args);

        return result;
    }

    /**
     * Stores a full trip row keyed by its text _id. replace deletes any trip with the same id and
     * inserts this one. A null value for any NOT NULL column other than description makes SQLite
     * refuse the row. The TAG parameter names the caller and shadows the class field, which is why
     * the log call uses DatabaseAdapter.TAG.
     */
    public long saveTrip(String TAG, DataObject_Trip trip) {

        ContentValues args = new ContentValues();
        args.put("_id", trip.getValue("_id"));
        args.put("status", trip.getValue("status"));
        args.put("chargeMode", trip.getValue("chargeMode"));
        args.put("miles", trip.getValue("miles"));
        args.put("totalcost", trip.getValue("totalcost"));
        args.put("amountdue", trip.getValue("amountdue"));
        args.put("date", trip.getValue("date"));
        args.put("time", trip.getValue("time"));
        args.put("description", trip.getValue("description"));
        args.put("destination", trip.getValue("destination"));
        args.put("destinationLat", trip.getValue("destinationLat"));
        args.put("destinationLong", trip.getValue("destinationLong"));
        args.put("pickup", trip.getValue("pickup"));
        args.put("pickupLat", trip.getValue("pickupLat"));
        args.put("pickupLong", trip.getValue("pickupLong"));
        args.put("employeename", trip.getValue("employeename"));
        args.put("employeephone", trip.getValue("employeephone"));
        args.put("employeeRating", trip.getValue("employeeRating"));
        args.put("employeeType", trip.getValue("employeeType"));
        args.put("tripMode", trip.getValue("tripMode"));
        args.put("corporateName", trip.getValue("corporateName"));
        args.put("driverCancel", trip.getValue("driverCancel"));
        args.put("reason", trip.getValue("reason"));
        args.put("distance", trip.getValue("distance"));
        args.put("totalTime", trip.getValue("totalTime"));

        args.put("waitingTime", trip.getValue("waitingTime"));
        args.put("driverId", trip.getValue("driverId"));
        args.put("clientId", trip.getValue("clientId"));
        args.put("tripType", trip.getValue("tripType"));
        args.put("assignedTime", trip.getValue("assignedTime"));
        args.put("syncStatus", trip.getValue("syncStatus"));
        args.put("passengerDetails", trip.getValue("passengerDetails"));

        Log.w(DatabaseAdapter.TAG, TAG + " has ordered saving of trip id: " + trip.getValue("_id") + " with passenger details: " + trip.getValue("passengerDetails")+" driver cancel "+trip.getValue("driverCancel"));
        // trips has a TEXT primary key, which does not alias the rowid, so the returned number is
        // SQLite's internal rowid and not the trip's _id, or -1 on failure.
        long result = db.replace("trips", null, args);

        return result;
    }

    /**
     * Appends a route row linked to tripfk. No _id is put, so AUTOINCREMENT assigns a new one and
     * replace acts as a plain insert. It reopens the handle itself, so it does not need a prior
     * open().
     */
    @Deprecated
    public long saveRoute(String latlongs, String tripfk) {
        ContentValues args = new ContentValues();

        args.put("latlongs", latlongs);
        args.put("tripFK", tripfk);

        Log.e(TAG, "New record inserted Route: " + args);
        if (db == null || !db.isOpen()) {
            db = DBHelper.getWritableDatabase();
        }
        long result = db.replace("routes", null, args);

        return result;
    }

    /**
     * Same append as the two-argument form, but tripFK is fixed to "0". A null latlongs becomes
     * empty text because the column is NOT NULL.
     */
    public long saveRoute(String latlongs) {
        ContentValues args = new ContentValues();
        if (latlongs == null) {
            latlongs = "";
        }

        args.put("latlongs", latlongs);
        args.put("tripFK", "0");

        Log.e(TAG, "New record inserted Route: " + args);
        if (db == null || !db.isOpen()) {
            db = DBHelper.getWritableDatabase();
        }
        long result = db.replace("routes", null, args);

        return result;
    }

    /**
     * Writes the params row whose _id is msgId and replaces any row with that id. For example,
     * saving (1, "T9", 4) and then (1, "T9", 5) leaves one row with coordsIndex 5. A null trip id
     * is stored as empty text to satisfy NOT NULL.
     */
    public long saveParams(int msgId, String currentTripId, int coordsIndex) {
        ContentValues args = new ContentValues();
        args.put("_id", msgId);
        if (currentTripId == null) {
            currentTripId = "";
        }

        args.put("currentTripId", currentTripId);
        args.put("coordsIndex", coordsIndex);

        Log.e(TAG, "New record store in the database");
        if (db == null || !db.isOpen()) {
            db = DBHelper.getWritableDatabase();
        }
        long result = db.replace("params", null, args);

        return result;
    }

    /**
     * Appends an alternative route for tripfk with a fresh AUTOINCREMENT id. Unlike saveRoute,
     * null arguments are not replaced, so a null in either one makes replace return -1.
     */
    public long saveAlternativeRoute(String latlongs, String tripfk) {
        ContentValues args = new ContentValues();

        args.put("altLatlongs", latlongs);
        args.put("altTripFK", tripfk);

        Log.e(TAG, "New record inserted alternate: " + args);
        if (db == null || !db.isOpen()) {
            db = DBHelper.getWritableDatabase();
        }
        long result = db.replace("alternativeRoutes", null, args);

        return result;
    }

    /**
     * Inserts one log row whose source joins the caller's tag with the app version and the device
     * brand and model, e.g. tag "GPS" becomes "GPS - APP-V: <version> DEVICE: <brand> <model>".
     * timeStamp must be epoch milliseconds as text, because deleteOldLogs parses it with
     * Long.parseLong.
     */
    public long saveALog(String tag, String content, String timeStamp) {
        ContentValues args = new ContentValues();

        args.put("logSource", tag+" - APP-V: "+appVersion+" DEVICE: "+Build.BRAND + " " + Build.MODEL);
        args.put("logContent", content);
        args.put("logTimestamp", timeStamp);

        Log.e(TAG, "New Log inserted into sqlite " + "Logs" + ": " + args);

        // Reopens only when the handle is closed, so this saver relies on db having been set by
        // open() or by an earlier reopen.
        if (!db.isOpen()) {
            db = DBHelper.getWritableDatabase();
        }
        long result = db.replace("logs", null, args);

        return result;
    }

    /**
     * An id of 0 returns every user, highest _id first. Any other id returns at most that one row,
     * since _id is the primary key.
     */
    public Cursor getUsers(long id) {
        Cursor userCursor;
        String selection = String.valueOf(id);
        if (id != 0) {
            userCursor = db.query("users", null, "_id = " + selection, null, null, null, "_id DESC");

            // Diagnostic pass over all users. Column index 5 is email in the CREATE TABLE order,
            // and each value is logged before this cursor is closed. The returned userCursor is a
            // separate cursor and stays open.
            String countQuery = "SELECT  * FROM users";
            Cursor cursor = db.rawQuery(countQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    Log.e(TAG, "All Emails: " + cursor.getString(5));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else {
            userCursor = db.query("users", null, null, null, null, null, "_id DESC");
        }
        return userCursor;
    }

    /**
     * A null or empty id returns all trips. _id is TEXT, so they are sorted by string comparison
     * and, descending, "9" comes before "10". Otherwise the id is bound as an argument, and the
     * LIMIT 0,1 appended through the orderBy string caps the result at one row.
     */
    public Cursor getTrips(String id) {
        Cursor tripCursor;
        if (!TextUtils.isEmpty(id)) {
            tripCursor = db.query("trips", null, "_id = ?", new String[]{id}, null, null, "_id DESC LIMIT 0,1");
        } else {
            tripCursor = db.query("trips", null, null, null, null, null, "_id DESC ");
        }
        return tripCursor;
    }

    /**
     * Trips of one tripType, latest assignedTime first. assignedTime is text, so the order is by
     * string comparison and follows time order only while values share one format and width.
     * String.valueOf turns a null type into the text "null".
     */
    public Cursor getTripsByType(String type) {

        return db.query("trips", null, "tripType = ?", new String[]{String.valueOf(type)}, null, null, "assignedTime DESC ");
    }

    /**
     * All routes in insertion order, because _id is AUTOINCREMENT. Both saveRoute forms feed this
     * table.
     */
    public Cursor getRoutes() {

        return db.query("routes", null, null, null, null, null, "_id ASC");
    }

    /**
     * All params rows by ascending _id. It uses db without reopening, so open() must have run
     * first.
     */
    public Cursor getParams() {

        return db.query("params", null, null, null, null, null, "_id ASC");
    }

    /**
     * Alternative routes whose altTripFK equals the argument, oldest row first.
     */
    public Cursor getAlternativeRoute(String type) {

        return db.query("alternativeRoutes", null, "altTripFK = ?", new String[]{String.valueOf(type)}, null, null, "_id ASC");
    }

    /**
     * An id of 0 returns all logs, newest first. Any other value returns at most that one row.
     * Unlike the other readers, this one reopens the handle on its own.
     */
    public Cursor getLogs(long id) {

        String selection = String.valueOf(id);
        if (db == null || !db.isOpen()) {
            db = DBHelper.getWritableDatabase();
        }
        if (id != 0) {
            return db.query("logs", null, "_id = " + selection, null, null, null, "_id DESC");
        } else {
            return db.query("logs", null, null, null, null, null, "_id DESC");
        }

    }

    /**
     * Sets the single column named by key to value on the user whose _id equals _value, and
     * returns true when at least one row changed. key is used as a column name, so it must be one
     * of the users columns. A null _value becomes the text "null" and matches no row.
     */
    public boolean updateUser(String key, String _value, String value) {
        ContentValues args = new ContentValues();
        args.put(key, value);
        return db.update("users", args, "_id = ?", new String[]{String.valueOf(_value)}) > 0;
    }

    /**
     * Same single-column update against trips, matched on the trip's text _id. For example,
     * updateTrip("status", "T1", "done") changes only that column of trip T1 and returns true if
     * T1 exists.
     */
    public boolean updateTrip(String key, String _value, String value) {
        ContentValues args = new ContentValues();
        args.put(key, value);

        return db.update("trips", args, "_id = ?", new String[]{String.valueOf(_value)}) > 0;
    }

    /**
     * Deletes the row whose _id equals id from the named table and returns true when at least one
     * row was removed. The switch maps users, trips, routes and logs to _id. Any other name leaves
     * colId empty, so the where clause becomes "=?"; SQLite rejects it, the exception is caught,
     * and false is returned. A null table name also ends in the catch and returns false.
     */
    public boolean deleteItem(String listItem, String id) {
        String colId = "";
        boolean isDeleted = false;
        try {
            switch (listItem) {
                case "users":
                    colId = "_id";
                    break;
                case "trips":
                    colId = "_id";
                    break;
                case "routes":
                    colId = "_id";
                    break;
                case "logs":
                    colId = "_id";
                    break;
            }

            if (db == null || !db.isOpen()) {
                db = DBHelper.getWritableDatabase();
            }
            // id is bound as text. For the integer-keyed tables, SQLite's numeric affinity turns
            // "5" into 5, so it still matches the row.
            int count = db.delete(listItem, colId + "=?", new String[]{String.valueOf(id)});

            if (count > 0) {
                isDeleted = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDeleted;
    }

    /**
     * Removes log rows older than three days, judged by their stored timestamp. With now =
     * 1,000,000,000 ms the cutoff is 1,000,000,000 − 259,200,000 = 740,800,000, so a row stamped
     * 700,000,000 is deleted and one stamped 800,000,000 stays.
     */
    public void deleteOldLogs() {
        long now = System.currentTimeMillis();
        long threeDaysAgo = now - DateUtils.DAY_IN_MILLIS * 3;
        Log.v(TAG, "Time one week ago for export limit: " + threeDaysAgo + " versus now: " + now);
        long millis = 0;
        int totalRowsDeleted = 0;
        try {
            // Only the 3000 newest rows by _id are examined, and rows past them are not looked at
            // in this call. Each expired row is deleted by _id through deleteItem while this
            // cursor is still open.
            Cursor tempCursor = db.query("logs", null, null, null, null, null, "_id DESC LIMIT 0, 3000");
            if (tempCursor.moveToFirst()) {
                do {
                    // A timestamp that is not a plain integer throws NumberFormatException, which
                    // ends the whole sweep in the catch below. Rows already deleted stay deleted.
                    millis = Long.parseLong(tempCursor.getString(tempCursor.getColumnIndex("logTimestamp")));
                    if (millis < threeDaysAgo) {
                        boolean isSucessful = deleteItem("logs", tempCursor.getString(tempCursor.getColumnIndex("_id")));
                        if (isSucessful) {
                            totalRowsDeleted++;
                        }
                    }

                } while (tempCursor.moveToNext());
            }
            tempCursor.close();
            Log.w(TAG, "Deleted a total of: " + totalRowsDeleted + " rows of old logs");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the named table with no condition. The name goes straight into the statement, so it
     * must be one of the tables built in onCreate.
     */
    public int deleteAll(String TABLE_NAME) {
        return db.delete(TABLE_NAME, null, null);
    }


    /**
     * Owns the schema lifecycle. onCreate builds the six tables for a new file, onUpgrade migrates
     * a file whose stored version is below DATABASE_VERSION, and onOpen turns on foreign key
     * enforcement for writable connections.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "TaxiAdmin";
        //Upgrade SQL
        private static final String UPGRADE_TRIPS_TABLE_1 = "ALTER TABLE trips ADD COLUMN description TEXT";

        /**
         * Raising this number makes the next getWritableDatabase call run onUpgrade on existing
         * files, which rebuilds every table through properDatabaseUpgrade.
         */
        private static final int DATABASE_VERSION = 53;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs for a file with no schema yet, and again from properDatabaseUpgrade after the
         * drops. Plain CREATE TABLE fails when the table exists, so the drops must come first.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DATABASE_CREATEUSERS);
            db.execSQL(DATABASE_CREATETRIPS);
            db.execSQL(DATABASE_CREATEROUTES);
            db.execSQL(DATABASE_CREATE_ALT_ROUTES);
            db.execSQL(DATABASE_CREATELOGS);
            db.execSQL(DATABASE_CREATEPARAMS);


        }

        /**
         * Called by SQLiteOpenHelper inside its upgrade transaction when the stored version is
         * lower than DATABASE_VERSION. The static db is set here when open() has not yet assigned
         * it, because the ALTER below runs through that static handle and not through the
         * parameter.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (DatabaseAdapter.db == null) {
                DatabaseAdapter.db = db;
            }

            Log.w(DatabaseAdapter.class.getName(),
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");


            // Adding description before the backup lets the trip backup read that column by name
            // from files created before it existed.
            if (newVersion > oldVersion && DatabaseAdapter.db.isOpen()) {
                try {
                    DatabaseAdapter.db.execSQL(UPGRADE_TRIPS_TABLE_1);
                } catch (SQLException e) {
                    // Schemas from later versions already hold the description column.
                    Log.w(TAG, "description column already present: " + e.getMessage());
                }
            }

            // The backup, drops and restore run inside the same upgrade transaction as the ALTER
            // above.
            properDatabaseUpgrade(db, oldVersion);
        }

        /**
         * This backs up every row of users, trips, routes, alternativeRoutes and params into
         * memory, drops all tables, recreates them through onCreate, and writes the rows back. The
         * logs table is dropped and recreated but its rows are never read, so every log is lost on
         * upgrade. Any exception is thrown on to onUpgrade's caller, so the tables, their rows and
         * the stored version are left as they were.
         */
        private void properDatabaseUpgrade(SQLiteDatabase db, int oldDatabaseVersion) {
            // In-memory copies of each table's rows. They exist only for this call, so the restore
            // has to finish before the method returns.
            ArrayList<DataObject_User> oldUsers = new ArrayList<>();
            ArrayList<DataObject_Trip> oldTrips = new ArrayList<>();
            ArrayList<DataObject_Route> oldRoutes = new ArrayList<>();
            ArrayList<DataObject_Route> oldAltRoutes = new ArrayList<>();
            ArrayList<DataObject_Params> oldParams = new ArrayList<>();
            String selectQuery;
            Cursor cursor;
            //check if table exists in current database
            selectQuery = "SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name ='users'";
            // Each sqlite_master lookup returns one row when the table exists and none otherwise,
            // so c1 to c5 are each 0 or 1.
            cursor = db.rawQuery(selectQuery, null);
            long c1 = cursor.getCount();
            cursor.close();

            cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name ='trips'", null);
            long c2 = cursor.getCount();
            cursor.close();

            cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name ='routes'", null);
            long c3 = cursor.getCount();
            cursor.close();

            cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name ='alternativeRoutes'", null);
            long c4 = cursor.getCount();
            cursor.close();

            cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name ='params'", null);
            long c5 = cursor.getCount();
            cursor.close();

            // Recording the names here fixes the restore loop's order: users, trips, routes,
            // alternativeRoutes, params.
            if (c1 > 0) {
                RESTORATION_TABLES.add("users");
            }
            if (c2 > 0) {
                RESTORATION_TABLES.add("trips");
            }
            if (c3 > 0) {
                RESTORATION_TABLES.add("routes");
            }
            if (c4 > 0) {
                RESTORATION_TABLES.add("alternativeRoutes");
            }
            if (c5 > 0) {
                RESTORATION_TABLES.add("params");
            }

            try {
                // Columns are read by name, so a different column order in the old file does not
                // matter. Each row is read in full before it is wrapped in an object.
                if (c1 > 0) {
                    Cursor temp = db.query("users", null, null, null, null, null, "_id DESC");
                    Log.d("DB", "Users size: " + temp.getCount());
                    if (temp.moveToFirst()) {
                        do {
                            String _id = temp.getString(temp.getColumnIndex("_id"));
                            String firstName = temp.getString(temp.getColumnIndex("firstName"));
                            String middleName = temp.getString(temp.getColumnIndex("middleName"));
                            String lastName = temp.getString(temp.getColumnIndex("lastName"));
                            String phoneNumber = temp.getString(temp.getColumnIndex("phoneNumber"));
                            String email = temp.getString(temp.getColumnIndex("email"));
                            String username = temp.getString(temp.getColumnIndex("username"));
                            String password = temp.getString(temp.getColumnIndex("password"));
                            String image = temp.getString(temp.getColumnIndex("image"));
                            String cabCompany = temp.getString(temp.getColumnIndex("cabCompany"));
                            String plateNumber = temp.getString(temp.getColumnIndex("plateNumber"));
                            String loginStatus = temp.getString(temp.getColumnIndex("loginStatus"));
                            String dateRegistered = temp.getString(temp.getColumnIndex("dateRegistered"));
                            String fcmId = temp.getString(temp.getColumnIndex("fcmId"));
                            String lastLogin = temp.getString(temp.getColumnIndex("lastLogin"));
                            oldUsers.add(new DataObject_User(_id, firstName, middleName, lastName, phoneNumber, email,
                                    username, password, image, cabCompany, plateNumber, loginStatus,
                                    dateRegistered, fcmId, lastLogin));

                        } while (temp.moveToNext());
                    }
                    temp.close();
                }

                if (c2 > 0) {
                    // Rows are read highest _id first, but the restore writes each row back under
                    // its own _id, so this order does not change the result.
                    Cursor temp = db.query("trips", null, null, null, null, null, "_id DESC");
                    Log.d("DB", "Trips size: " + temp.getCount());
                    if (temp.moveToFirst()) {
                        do {
                            String _id = temp.getString(temp.getColumnIndex("_id"));
                            String status = temp.getString(temp.getColumnIndex("status"));
                            String chargeMode = temp.getString(temp.getColumnIndex("chargeMode"));
                            String miles = temp.getString(temp.getColumnIndex("miles"));
                            String totalcost = temp.getString(temp.getColumnIndex("totalcost"));
                            String amountdue = temp.getString(temp.getColumnIndex("amountdue"));
                            String date = temp.getString(temp.getColumnIndex("date"));
                            String time = temp.getString(temp.getColumnIndex("time"));
                            String description = temp.getString(temp.getColumnIndex("description"));
                            String destination = temp.getString(temp.getColumnIndex("destination"));
                            String destinationLat = temp.getString(temp.getColumnIndex("destinationLat"));
                            String destinationLong = temp.getString(temp.getColumnIndex("destinationLong"));
                            String pickup = temp.getString(temp.getColumnIndex("pickup"));
                            String pickupLat = temp.getString(temp.getColumnIndex("pickupLat"));
                            String pickupLong = temp.getString(temp.getColumnIndex("pickupLong"));
                            String employeename = temp.getString(temp.getColumnIndex("employeename"));
                            String employeephone = temp.getString(temp.getColumnIndex("employeephone"));
                            String reason = temp.getString(temp.getColumnIndex("reason"));
                            String distance = temp.getString(temp.getColumnIndex("distance"));
                            String totalTime = temp.getString(temp.getColumnIndex("totalTime"));
                            String waitingTime = temp.getString(temp.getColumnIndex("waitingTime"));
                            String driverId = temp.getString(temp.getColumnIndex("driverId"));
                            String clientId = temp.getString(temp.getColumnIndex("clientId"));
                            String syncStatus = temp.getString(temp.getColumnIndex("syncStatus"));
                            // Empty or null values in these six columns are replaced by fixed
                            // defaults, e.g. an empty employeeRating is restored as "5.0" and an
                            // empty tripType as "instantTrip". Unlike passengerDetails below,
                            // these columns are read without first checking that they exist.
                            String employeeRating = "5.0";
                            if (!TextUtils.isEmpty(temp.getString(temp.getColumnIndex("employeeRating"))))
                                employeeRating = temp.getString(temp.getColumnIndex("employeeRating"));
                            String employeeType = "Walk-In";
                            if (!TextUtils.isEmpty(temp.getString(temp.getColumnIndex("employeeType"))))
                                employeeType = temp.getString(temp.getColumnIndex("employeeType"));
                            String tripMode = "Personal";
                            if (!TextUtils.isEmpty(temp.getString(temp.getColumnIndex("tripMode"))))
                                tripMode = temp.getString(temp.getColumnIndex("tripMode"));
                            String corporateName = "Corporate name";
                            if (!TextUtils.isEmpty(temp.getString(temp.getColumnIndex("corporateName"))))
                                corporateName = temp.getString(temp.getColumnIndex("corporateName"));
                            String driverCancel = "driverCancel";
                            if (!TextUtils.isEmpty(temp.getString(temp.getColumnIndex("driverCancel"))))
                                driverCancel = temp.getString(temp.getColumnIndex("driverCancel"));
                            String tripType = "instantTrip";
                            if (!TextUtils.isEmpty(temp.getString(temp.getColumnIndex("tripType"))))
                                tripType = temp.getString(temp.getColumnIndex("tripType"));
                            String assignedTime = "0";
                            // assignedTime is read only when upgrading from a version above 16;
                            // older files get "0". getColumnIndexOrThrow throws if the column is
                            // absent, which aborts the whole upgrade.
                            if (oldDatabaseVersion > 16)
                                if (!TextUtils.isEmpty(temp.getString(temp.getColumnIndexOrThrow("assignedTime"))))
                                    assignedTime = temp.getString(temp.getColumnIndex("assignedTime"));
                            // Files older than the passengerDetails column get an empty string.
                            String passengerDetails = "";
                            if (temp.getColumnIndex("passengerDetails") >= 0)
                                passengerDetails = temp.getString(temp.getColumnIndex("passengerDetails"));
                            // The arguments follow the constructor's order, not the column order:
                            // reason comes before distance, and driverCancel is last. The restore
                            // reads the values back by key.
                            oldTrips.add(new DataObject_Trip(_id, status, chargeMode, miles, totalcost, amountdue, date, time, description,
                                    destination, destinationLat, destinationLong, pickup, pickupLat, pickupLong,
                                    employeename, employeephone, employeeRating, employeeType, tripMode, corporateName, reason,
                                    distance, totalTime, waitingTime, driverId, clientId, tripType, assignedTime, syncStatus, passengerDetails,
                                    driverCancel));

                        } while (temp.moveToNext());
                    }
                    temp.close();
                }

                if (c3 > 0) {
                    // Route rows keep their AUTOINCREMENT _id through the restore, so getRoutes
                    // still returns them in their original order.
                    Cursor temp = db.query("routes", null, null, null, null, null, "_id DESC");
                    Log.d("DB", "Routes size: " + temp.getCount());
                    if (temp.moveToFirst()) {
                        do {
                            String _id = temp.getString(temp.getColumnIndex("_id"));
                            String latlongs = temp.getString(temp.getColumnIndex("latlongs"));
                            String tripfk = temp.getString(temp.getColumnIndex("tripFK"));

                            oldRoutes.add(new DataObject_Route(_id, latlongs, tripfk));

                        } while (temp.moveToNext());
                    }
                    temp.close();
                }

                if (c4 > 0) {
                    Cursor temp = db.query("alternativeRoutes", null, null, null, null, null, "_id DESC");
                    Log.d("DB", "Alt routes size: " + temp.getCount());
                    if (temp.moveToFirst()) {
                        do {
                            String _id = temp.getString(temp.getColumnIndex("_id"));
                            String altLatlongs = temp.getString(temp.getColumnIndex("altLatlongs"));
                            String altTripFK = temp.getString(temp.getColumnIndex("altTripFK"));

                            oldAltRoutes.add(new DataObject_Route(_id, altLatlongs, altTripFK));

                        } while (temp.moveToNext());
                    }
                    temp.close();
                }

                if (c5 > 0) {
                    // coordsIndex is read as text. On restore, SQLite converts numeric text back
                    // to an integer under the column's INTEGER affinity.
                    Cursor temp = db.query("params", null, null, null, null, null, "_id DESC");
                    Log.d("DB", "Params size: " + temp.getCount());
                    if (temp.moveToFirst()) {
                        do {
                            String _id = temp.getString(temp.getColumnIndex("_id"));
                            String currentTripId = temp.getString(temp.getColumnIndex("currentTripId"));
                            String coordsIndex = temp.getString(temp.getColumnIndex("coordsIndex"));

                            oldParams.add(new DataObject_Params(_id, currentTripId, coordsIndex));

                        } while (temp.moveToNext());
                    }
                    temp.close();
                }

                // Drop current tables
                db.execSQL("DROP TABLE IF EXISTS users");
                db.execSQL("DROP TABLE IF EXISTS trips");
                db.execSQL("DROP TABLE IF EXISTS routes");
                db.execSQL("DROP TABLE IF EXISTS logs");
                db.execSQL("DROP TABLE IF EXISTS params");
                // When the old version is below 14, this table is not dropped, and onCreate's
                // plain CREATE TABLE then needs it to be absent.
                if (oldDatabaseVersion >= 14) {
                    db.execSQL("DROP TABLE IF EXISTS alternativeRoutes");
                }

                // Create new tables
                onCreate(db);

                // Only tables that existed before the drop are refilled. A table first created by
                // this upgrade stays empty.
                if (RESTORATION_TABLES != null && RESTORATION_TABLES.size() > 0) {
                    Log.d("DB", "RESTORING DATA FROM BACKUP");
                    for (int i = 0; i < RESTORATION_TABLES.size(); i++) {
                        switch (RESTORATION_TABLES.get(i)) {
                            case "users":
                                for (int m = 0; m < oldUsers.size(); m++) {
                                    DataObject_User user = oldUsers.get(m);
                                    ContentValues args = new ContentValues();
                                    args.put("_id", user.getValue("_id"));
                                    args.put("firstName", user.getValue("firstName"));
                                    args.put("middleName", user.getValue("middleName"));
                                    args.put("lastName", user.getValue("lastName"));
                                    args.put("phoneNumber", user.getValue("phoneNumber"));
                                    args.put("email", user.getValue("email"));
                                    args.put("username", user.getValue("username"));
                                    args.put("password", user.getValue("password"));
                                    args.put("image", user.getValue("image"));
                                    args.put("cabCompany", user.getValue("cabCompany"));
                                    args.put("plateNumber", user.getValue("plateNumber"));
                                    args.put("loginStatus", user.getValue("loginStatus"));
                                    args.put("dateRegistered", user.getValue("dateRegistered"));
                                    args.put("fcmId", user.getValue("fcmId"));
                                    args.put("lastLogin", user.getValue("lastLogin"));

                                    // replace with the saved _id puts each user back under its
                                    // original key. The table name comes from the list entry,
                                    // which is "users" in this branch.
                                    db.replace(RESTORATION_TABLES.get(i), null, args);
                                    Log.w(TAG, "Just replaced user to db after upgrade");
                                }
                                break;
                            case "trips":

                                for (int m = 0; m < oldTrips.size(); m++) {
                                    DataObject_Trip trip = oldTrips.get(m);

                                    ContentValues args = new ContentValues();
                                    args.put("_id", trip.getValue("_id"));
                                    args.put("status", trip.getValue("status"));
                                    args.put("chargeMode", trip.getValue("chargeMode"));
                                    args.put("miles", trip.getValue("miles"));
                                    args.put("totalcost", trip.getValue("totalcost"));
                                    args.put("amountdue", trip.getValue("amountdue"));
                                    args.put("date", trip.getValue("date"));
                                    args.put("time", trip.getValue("time"));
                                    args.put("description", trip.getValue("description"));
                                    args.put("destination", trip.getValue("destination"));
                                    args.put("destinationLat", trip.getValue("destinationLat"));
                                    args.put("destinationLong", trip.getValue("destinationLong"));
                                    args.put("pickup", trip.getValue("pickup"));
                                    args.put("pickupLat", trip.getValue("pickupLat"));
                                    args.put("pickupLong", trip.getValue("pickupLong"));
                                    args.put("employeename", trip.getValue("employeename"));
                                    args.put("employeephone", trip.getValue("employeephone"));
                                    args.put("employeeRating", trip.getValue("employeeRating"));
                                    args.put("employeeType", trip.getValue("employeeType"));
                                    args.put("tripMode", trip.getValue("tripMode"));
                                    args.put("corporateName", trip.getValue("corporateName"));
                                    args.put("driverCancel", trip.getValue("driverCancel"));
                                    args.put("reason", trip.getValue("reason"));
                                    args.put("distance", trip.getValue("distance"));
                                    args.put("totalTime", trip.getValue("totalTime"));
                                    args.put("waitingTime", trip.getValue("waitingTime"));
                                    args.put("driverId", trip.getValue("driverId"));
                                    args.put("clientId", trip.getValue("clientId"));
                                    args.put("tripType", trip.getValue("tripType"));
                                    args.put("assignedTime", trip.getValue("assignedTime"));
                                    args.put("syncStatus", trip.getValue("syncStatus"));
                                    args.put("passengerDetails", trip.getValue("passengerDetails"));

                                    // Each trip is written back with the defaults chosen during
                                    // the backup, so a row that had an empty tripMode now holds
                                    // "Personal".
                                    db.replace(RESTORATION_TABLES.get(i), null, args);

                                }
                                break;
                            case "routes":

                                for (int m = 0; m < oldRoutes.size(); m++) {
                                    DataObject_Route route = oldRoutes.get(m);

                                    ContentValues args = new ContentValues();
                                    args.put("_id", route.getValue("_id"));
                                    args.put("latlongs", route.getValue("latlongs"));
                                    args.put("tripFK", route.getValue("tripFK"));

                                    db.replace(RESTORATION_TABLES.get(i), null, args);

                                }
                                break;
                            case "alternativeRoutes":

                                for (int m = 0; m < oldAltRoutes.size(); m++) {
                                    DataObject_Route route = oldAltRoutes.get(m);

                                    ContentValues args = new ContentValues();
                                    args.put("_id", route.getValue("_id"));
                                    args.put("altLatlongs", route.getValue("altLatlongs"));
                                    args.put("altTripFK", route.getValue("altTripFK"));

                                    db.replace(RESTORATION_TABLES.get(i), null, args);

                                }
                                break;
                            case "params":

                                for (int m = 0; m < oldParams.size(); m++) {
                                    DataObject_Params params = oldParams.get(m);

                                    ContentValues args = new ContentValues();
                                    args.put("_id", params.getValue("_id"));
                                    args.put("currentTripId", params.getValue("currentTripId"));
                                    args.put("coordsIndex", params.getValue("coordsIndex"));

                                    db.replace(RESTORATION_TABLES.get(i), null, args);

                                }
                                break;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Thrown on, so the upgrade transaction rolls back and the version stays.
                throw e;
            }

        }

        /**
         * Runs each time a connection opens. foreign_keys is a per-connection SQLite setting that
         * is not stored in the file, so it is set on every writable open, and read-only
         * connections skip it.
         */
        @Override
        public void onOpen(SQLiteDatabase db){
            super.onOpen(db);
            if(!db.isReadOnly()){
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }
    }
}
