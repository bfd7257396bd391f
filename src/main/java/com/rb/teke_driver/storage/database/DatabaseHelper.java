/*
 * Stores trip statistic rows in a SQLite table "tripStats" inside a database of the same name.
 * addTripSats appends one row, getItems returns every row as a JSON array, and deleteItem empties
 * the table. Each of these methods opens the database itself and closes it before returning. A
 * schema version change drops and recreates the table, so stored rows do not survive an upgrade.
 */
package com.rb.teke_driver.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper
{
    private String TAG = WayPoints.class.getSimpleName();
    public static final String TABLE_NAME = "tripStats";
    // Table columns
    public static String COLUMN_ID = "id";
    public static String COLUMN_TRIPID = "tripId";
    public static String COLUMN_GPSSTATS = "gpsStats";
    public static String COLUMN_NETSTATS = "netStats";
    public static String COLUMN_TIMESTAMP = "timestamp";
    public static String COLUMN_LASTKNOWNLOCATION = "lastKnownLocation";


    // Database Information
    private static final String DATABASE_NAME = "tripStats";

    // database version
    private static final int DATABASE_VERSION = 2;

    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Column order is id, tripId, gpsStats, netStats, timestamp, lastKnownLocation. getItems
        // reads columns by position 1 to 5, so reordering or inserting columns here would shift
        // the JSON values.
        String sql = "CREATE TABLE " + TABLE_NAME + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_TRIPID + " TEXT," + COLUMN_GPSSTATS + " TEXT," + COLUMN_NETSTATS + " TEXT," + COLUMN_TIMESTAMP + " TEXT,"+ COLUMN_LASTKNOWNLOCATION + " TEXT" + ")";

        db.execSQL(sql);
        Log.d(TAG, "Database tables created");
    }

    /**
     * oldVersion is not consulted, so any version change, such as moving from 1 to 2, deletes all
     * stored trip stats.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        // Create tables again
        onCreate(db);
    }

    /**
     * Inserting a new trip stat row
     */
    public void addTripSats(String tripId, String gpsStats, String netStats, String timeStamp, String LastKnownLocation)
    {
        // The first open of the database runs onCreate or onUpgrade when needed.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_TRIPID, tripId);
        values.put(COLUMN_GPSSTATS, gpsStats);
        values.put(COLUMN_TIMESTAMP, timeStamp);
        values.put(COLUMN_NETSTATS, netStats);
        values.put(COLUMN_LASTKNOWNLOCATION, LastKnownLocation);

        // Inserting Row
        db.insert(TABLE_NAME, null, values);
        db.close(); // Closing database connection

        Log.d(TAG, "New trip stat added to the database : " + values);
    }

    /**
     * Getting all trip stats as a json array
     */
    public JSONArray getItems() throws JSONException
    {
        final JSONArray jsonArray = new JSONArray();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // On an empty table moveToFirst returns false, the loop is skipped, and an empty JSON
        // array is returned.
        cursor.moveToFirst();

        if(cursor.moveToFirst())
        {
            do
            {
                final JSONObject jsonTripStats = new JSONObject();
                // The JSON keys differ from the column names ("gpsStat" against gpsStats), and
                // readers of this array depend on these keys.
                jsonTripStats.put("tripId", cursor.getString(1));
                jsonTripStats.put("gpsStat", cursor.getString(2));
                jsonTripStats.put("netStat", cursor.getString(3));
                jsonTripStats.put("timeStamp", cursor.getString(4));
                jsonTripStats.put("lastKnownLocation", cursor.getString(5));

                jsonArray.put(jsonTripStats);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        Log.d(TAG, "Fetching user from Sqlite: " + jsonArray.toString());

        return jsonArray;
    }

    /**
     * Delete all trip stats
     */
    public void deleteItem() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause removes every row, and the AUTOINCREMENT counter is not reset by
        // this.
        db.delete(TABLE_NAME, null, null);
        db.close();

        Log.d(TAG, "Deleted all trip stats from sqlite");
    }
}
