/*
 * Opens the app-private preference file "preferences" and creates one Editor in the constructor,
 * so callers read through getSharedPreferences and write through getMainEditor. Edits made through
 * that editor reach the file only when a caller commits or applies it. The public key constants
 * are the names other code uses to read and write entries in this file.
 */
package com.rb.teke_driver.storage.assets_prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class MySharedPreferences
{
	private static final String TAG = "MySharedPreferences";
	public static final String REGISTRATION_TOKEN = "token";
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	public static final String PREFS_TRIP_TYPE_MANUAL = "manuallyBookedTrip";
	public static final String PREFS_VERSION = "version";

	public static final String PREFS_TRIPID = "tripid";
	public static final String PREFS_STATUS = "status";

	public static final String PREFS_IMEI = "imei";

	public static final String PREFS_LAST_LOCATION_UPDATE_TIME = "lastLocationUpTime";
	/**
	 * Every instance opens this same file, so values written through one instance are visible
	 * through the others once committed.
	 */
	private static final String PREFS_NAME = "preferences";
	private SharedPreferences sharedPreferences;

	/**
	 * Created once per instance and held open. Changes collect in it until some caller commits or
	 * applies them.
	 */
	private SharedPreferences.Editor mainEditor;

	public static final String PREFS_TRIP_FROM_RESERVATION = "tripFromReservations";

	// Shift cycle state values
	public static final String PREFS_SHIFT_STATE = "stateInShiftCylce";
	public static final String PREFS_FINALSTATE = "finalUserState";
	
	//Preferences
	public static final String MSG_NOTIFICATION = "notifications_new_message";	
	public static final String MSG_NOTIFICATION_VIBRATE = "notifications_new_message_vibrate";		
	

	/**
	 * The editor is obtained here without being committed, and committing is left to the callers
	 * of getMainEditor.
	 */
	@SuppressLint("CommitPrefEdits")
	public MySharedPreferences(Context appContext)
	{
		super();
		Log.v(TAG, "Initialization of shared preferences class");

		// Retrieve the handle to existing or new shared preferences for the
		// application
		this.setSharedPreferences(appContext.getSharedPreferences(PREFS_NAME,
							Context.MODE_PRIVATE));
		this.setMainEditor(this.getSharedPreferences().edit());
	}

	public SharedPreferences getSharedPreferences()
	{
		Log.v(TAG, "Get shared prefences");
		return sharedPreferences;
	}

	private void setSharedPreferences(SharedPreferences sharedPreferences)
	{
		this.sharedPreferences = sharedPreferences;
	}

	public SharedPreferences.Editor getMainEditor()
	{
		return mainEditor;
	}

	/**
	 * Swapping the editor leaves any uncommitted changes on the previous editor unwritten unless
	 * that editor is committed separately.
	 */
	public void setMainEditor(SharedPreferences.Editor personalDataEditor)
	{
		this.mainEditor = personalDataEditor;
	}
}
