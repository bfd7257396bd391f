/*
 * Stores route coordinates as text rows in table "cordinates" of a "waypoints" database.
 * addWaypoint appends one coordinate string, and getAllElements wraps every row in a MyObject
 * through setLocationcoordinates. getItems returns only the first row, and deleteItem clears the
 * table. Every method opens the database and closes it before returning, and a version change
 * drops the table along with its rows.
 */
package com.rb.teke_driver.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.rb.teke_driver.controllers.MyObject;

import java.util.ArrayList;
import java.util.HashMap;

public class WayPoints extends SQLiteOpenHelper
{
    private String TAG = WayPoints.class.getSimpleName();


    // Table Names
    private static final String TABLE_ITEMS = "cordinates";

    // column
    private static String KEY_ITEM_ID = "coordinateID";
    private static String KEY_COORDINATE = "coordinate";

    // Database Name
    private static final String DATABASE_CART = "waypoints";

    // database version
    private static final int DATABASE_VERSION = 1;

    public WayPoints(Context context) {
        super(context, DATABASE_CART, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // coordinateID is an INTEGER PRIMARY KEY, so it aliases the rowid and each insert without
        // an id receives the next number. Column index 1 is the coordinate text that the readers
        // use.
        String CREATE_ITEMS_TABLE = "CREATE TABLE " + TABLE_ITEMS
                + "(" + KEY_ITEM_ID + " INTEGER PRIMARY KEY,"
                + KEY_COORDINATE + " TEXT" + ")";

        db.execSQL(CREATE_ITEMS_TABLE);

        Log.d(TAG, "Database tables created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEMS);

        // Create tables again
        onCreate(db);
    }

    /**
     * Storing a waypoint in database
     */
    public void addWaypoint(String coordinate)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_COORDINATE, coordinate);

        // Inserting Row
        db.insert(TABLE_ITEMS, null, values);
        db.close(); // Closing database connection

        Log.d(TAG, "New record inserted into sqlite: " + values);
    }


    /**
     * Getting first coordinate in database
     */
    public HashMap<String, String> getItems() {

        HashMap<String, String> user = new HashMap<String, String>();
        String selectQuery = "SELECT  * FROM " + TABLE_ITEMS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Move to first row
        cursor.moveToFirst();
        // Only the first row is read. An empty table returns an empty map, otherwise the
        // coordinate is stored under the key "name".
        if (cursor.getCount() > 0)
        {
            user.put("name", cursor.getString(1));
        }
        cursor.close();
        db.close();

        Log.d(TAG, "Fetching user from Sqlite: " + user.toString());

        return user;
    }

    /**
     * Getting all waypoints in a list
     */
    public ArrayList<MyObject> getAllElements() {
        final ArrayList<MyObject> agentJob = new ArrayList<MyObject>();
        String selectQuery = "SELECT  * FROM " + TABLE_ITEMS;

        SQLiteDatabase db = this.getReadableDatabase();

        // If rawQuery throws, cursor is still null, so the close in the finally block throws
        // NullPointerException, which that block's catch swallows.
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    MyObject my = new MyObject();

                    // Index 1 is the coordinate column, matching the table layout in onCreate.
                    my.setLocationcoordinates(cursor.getString(1));

                    agentJob.add(my);
                } while (cursor.moveToNext());
            }
        } finally {
            try { cursor.close(); } catch (Exception ignore) {}
            try { db.close(); } catch (Exception ignore) {}
        }
        Log.d(TAG, "Fetching user from Sqlite: " + agentJob.toString());

        return agentJob;
    }

    /**
     * Delete all coordinates
     */
    public void deleteItem() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete All Rows
        db.delete(TABLE_ITEMS, null, null);
        db.close();

        Log.d(TAG, "Deleted all coordinates from sqlite");
    }
}
