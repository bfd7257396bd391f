/*
 * Hosts the reservation screens in one content frame, choosing between the full list and a single
 * reservation from intent extras. When "jumpToSingleReservation" is true, the "itemId" extra goes
 * into a bundle saved on the application's Common object under "singleReservationData" before the
 * single-reservation fragment is added. Static fields expose the preferences, the toolbar title
 * button and a progress dialog, so other classes can reach them and the static helpers. Back pops
 * fragments first, then for screens opened from a notification may return to the dashboard.
 */
package com.rb.teke_driver.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;

import com.rb.teke_driver.R;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.libraries.ExceptionHandler;
import com.rb.teke_driver.storage.assets_prefs.MyAssetsManager;
import com.rb.teke_driver.storage.assets_prefs.MySharedPreferences;
import com.rb.teke_driver.ui.components.CustomDialog;

public class Activity_Reservation extends AppCompatActivity implements CustomDialog.NoticeListener {

    private static final String TAG = "Activity_Reservation";
    private static MySharedPreferences mySPreferencesManager;
    public static Button toolBarSectionTitle;
    /**
     * Static fields are rebound by each onCreate, and the dialog by each onResume, so the static
     * helpers act on the instance in front and need onCreate to have run first.
     */
    static ProgressDialog progressDialog;
    public static SharedPreferences.Editor mainEditor;
    public static SharedPreferences sPreferences;
    private MyAssetsManager myAManager;
    /**
     * Static, so it holds the value read by the most recent onCreate.
     */
    private static boolean jumpToSingleView;
    /**
     * True when the starting intent had itemGeneralData set; it decides where back leads once the
     * fragment stack is empty.
     */
    private boolean fromNotification = false;

    private Common myCommonClass;
    private Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_reservation);

        Log.v(TAG, "start of Activity_Reservation");

        appContext = this;
        myCommonClass = (Common) getApplication();
        // Bound to this instance so showProgressDialog can be called as soon as the fragments
        // load.
        progressDialog = new ProgressDialog(this);

        /*--Set up shared preferences first--*/
        mySPreferencesManager = new MySharedPreferences(appContext);
        sPreferences = mySPreferencesManager.getSharedPreferences();
        mainEditor = mySPreferencesManager.getMainEditor();

        myAManager = new MyAssetsManager(appContext);

        //-----------------------* SETUP TOOLBAR AND APP BAR  *-----------------------
        Toolbar myToolbar = (Toolbar) findViewById(R.id.appToolbarHuge);

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle("");
        toolBarSectionTitle = (Button) findViewById(R.id.sectionTitle);
        // The section button serves as the screen title; onResume sets the same text again.
        toolBarSectionTitle.setText(getString(R.string.nav_reservations));

        setupToolBar(myToolbar);
        //-----------------------* END OF TOOLBAR AND APPBAR SETUP *--------------------------

        try {
            // Both extras default to false when absent.
            jumpToSingleView = getIntent().getBooleanExtra("jumpToSingleReservation", false);
            fromNotification = getIntent().getBooleanExtra("itemGeneralData", false);

            Log.v(TAG, "Jump to single view: " + jumpToSingleView);
        } catch (Exception ne) {
            ne.printStackTrace();
        }

        Log.v(TAG, "Check the fragment to load");

        // The chosen fragment replaces whatever is in the frame and is not added to the back
        // stack.
        if (!jumpToSingleView) {
            Log.d(TAG, "Load 'Fragment_Reservations_All' ");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.reserv_content_frame, new Fragment_Reservations_All());
            transaction.commit();
        } else {
            Log.d(TAG, "Load 'Fragment_Reservations_Single' ");
            String passedItemId = getIntent().getStringExtra("itemId");

            Log.v(TAG, "Go to single reserved with id:" + passedItemId);

            Bundle jumpBundleData = new Bundle();
            jumpBundleData.putString("filter", "viewSingleReservation");
            jumpBundleData.putString("itemId", passedItemId);

            // The filter value viewSingleReservation and the item id are stored on the application
            // object; the new fragment itself is created without arguments.
            myCommonClass.saveBundleData("singleReservationData", jumpBundleData);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.reserv_content_frame, new Fragment_Reservations_Single());
            transaction.commit();
        }
    }

    /**
     * Installs the toolbar as the action bar with an up arrow and an empty title, so only the
     * section button names the screen.
     */
    public void setupToolBar(Toolbar toolBar) {
        setSupportActionBar(toolBar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        getSupportActionBar().setTitle("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            Log.v(TAG, "Calling back press next");

            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The static dialog follows the instance in front, so one opened on top and finished
        // leaves no dialog of its closed window behind.
        if (progressDialog.getOwnerActivity() != this) {
            progressDialog = new ProgressDialog(this);
        }

        // Restores the title text, which any class can change through the public static button.
        toolBarSectionTitle.setText(getString(R.string.nav_reservations));
    }

    @Override
    public void onBackPressed() {
        // This checks the back stack of the support fragment manager, which holds the fragments.
        // The ones added in onCreate are not on the back stack.
        FragmentManager manager = getSupportFragmentManager();

        if (manager.getBackStackEntryCount() > 0) {
            Log.i(TAG, "popping backstack");
            manager.popBackStack();
        } else {
            Log.i(TAG, "nothing on fragments backstack, start dashboard or call super");

            // With an empty stack, a screen started from a notification brings up the dashboard,
            // clearing activities above any existing instance, and finishes itself unless a trip
            // is ongoing; otherwise the default back closes this activity.
            if(fromNotification && !Activity_Dashboard.tripIsOngoing()) {
                Intent backIntent = new Intent(Activity_Reservation.this, Activity_Dashboard.class);
                backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(backIntent);
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Required by CustomDialog.NoticeListener; button clicks from such a dialog do nothing here.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {

    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows the shared dialog with the given text, using "Please wait..." for a null or empty
     * message. The empty listeners replace any set before. A dialog already showing only gets its
     * message changed, so repeated calls do not stack dialogs.
     */
    public static void showProgressDialog(String message) {

        if(TextUtils.isEmpty(message)) {
            message = "Please wait...";
        }

        progressDialog.setMessage(message);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Does nothing when the dialog is not showing.
     */
    public static void dismissProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
