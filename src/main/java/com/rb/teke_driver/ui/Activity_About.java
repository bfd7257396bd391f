/*
 * Shows the about screen by putting a Fragment_About into content_frame. onCreate installs
 * ExceptionHandler as the default uncaught-exception handler and fetches the Common application
 * object. It also creates preference, asset and DatabaseAdapter helpers, which it exposes through
 * static fields. The options menu inflates the main menu with settings hidden, and the Up/Home
 * button acts as back.
 */
package com.rb.teke_driver.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.rb.teke_driver.R;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.libraries.ExceptionHandler;
import com.rb.teke_driver.storage.assets_prefs.MyAssetsManager;
import com.rb.teke_driver.storage.assets_prefs.MySharedPreferences;
import com.rb.teke_driver.storage.database.DatabaseAdapter;

public class Activity_About extends AppCompatActivity
{
	private static final String TAG = "Activity_About";
	
	// Menu
	public static String MENUTYPE_MAIN = "mainmenu";
	public static String MENUTYPE_SETTINGS = "settingsmenu";
	/**
	 * Public and static, so a value set elsewhere changes which menu onPrepareOptionsMenu builds.
	 * Any value other than MENUTYPE_MAIN leaves the menu empty after it is cleared.
	 */
	public static String MENUREQUEST = MENUTYPE_MAIN;
	
	// Application variables
	private Context appContext = null;
	public static SharedPreferences sPreferences;
	public static SharedPreferences.Editor mainEditor;
	
	// Utility and controller fields

	private static Bundle receivedBundle = null;
	public static MySharedPreferences mySPreferencesManager = null;
	public static MyAssetsManager myAManager = null;
	public static Common applicationClass = null;
	
	
	private static DatabaseAdapter myDb = null;
	public static Toolbar myToolbar = null;
	
	private String topTitle = "Help";
	static View snackBarView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The default uncaught-exception handler is process-wide, so from here on it covers every
		// thread, not only this activity.
		super.onCreate(savedInstanceState);
		// Custom handler for uncaught exceptions
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
			Activity_About.this));

		setContentView(R.layout.activity_help_about);

		appContext = this;

		// The cast requires the running Application to be a Common, otherwise it throws
		// ClassCastException.
		applicationClass = ((Common) ((AppCompatActivity) appContext).getApplication());

		mySPreferencesManager = new MySharedPreferences(appContext);

		myAManager = new MyAssetsManager(appContext);

		sPreferences = mySPreferencesManager.getSharedPreferences();
		mainEditor = mySPreferencesManager.getMainEditor();


		myDb = new DatabaseAdapter(appContext);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// replace removes whatever fragment content_frame currently holds before adding the new
		// one.
		fragmentTransaction.replace(R.id.content_frame, new Fragment_About());
		fragmentTransaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
			case android.R.id.home:
				// Respond to the action bar's Up/Home button
				Log.v(TAG, "Calling back press next");
				this.onBackPressed();
				
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		try
		{
			// Clearing first stops items from an earlier prepare from being duplicated when the
			// menu is inflated again.
			menu.clear();
			if(MENUREQUEST.equals(MENUTYPE_MAIN))
			{
				getMenuInflater().inflate(R.menu.main, menu);
				menu.findItem(R.id.action_settings).setVisible(false);
			}
	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
}
