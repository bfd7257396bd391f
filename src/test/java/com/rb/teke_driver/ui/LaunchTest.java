/*
 * Launches Activity_Main with and without permissions and follows its fragments and started
 * activities. It also checks the login form's local email check and the database upgrade from
 * version 52. launch builds the activity with no extras, so the splash path runs, and shown reads
 * the fragment in the content frame. savedTripAtVersion52 saves a trip through the app's adapter,
 * clears the singletons and rewinds the file's version with plain SQLite. It then gets a new
 * adapter, so the next open runs the upgrade.
 */
package com.rb.teke_driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.rb.teke_driver.AppTest;
import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.storage.DataObjects;
import com.rb.teke_driver.storage.database.DatabaseAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Launch and its database upgrade, the splash routing, and the login form's own checks. */
public class LaunchTest extends AppTest {

    private Activity_Main launch() {
        return Robolectric.buildActivity(Activity_Main.class).setup().get();
    }

    /**
     * Returns null while no fragment has been added, as right after a launch that is still waiting
     * for permissions.
     */
    private Fragment shown(Activity_Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void launchWithPermissionsShowsSplashThenLogin() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity_Main main = launch();

        // Right after setup the splash shows, and the audio file already exists in the external
        // cache's audio folder.
        assertTrue(shown(main) instanceof Fragment_Splash);
        assertTrue(new java.io.File(main.getExternalCacheDir(), "audio/deadpool_iphone.mp3").exists());
        // Two seconds of main-looper time lets the splash delay run out, after which the login
        // fragment replaces it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown(main) instanceof Fragment_Login);
    }

    @Test
    public void launchWithoutPermissionsAsksThenRelaunchesToLogin() {
        Activity_Main main = launch();
        // Without granted permissions, the launch requests them with code 123 and shows no
        // fragment yet.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertEquals(null, shown(main));

        // The permissions are granted in the shadow as well as reported granted, so the relaunched
        // activity also finds them granted.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The grant array holds two results, one for each of the two permissions the other tests
        // grant.
        main.onRequestPermissionsResult(123, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once permissions are granted, the activity relaunches itself with jumpToLogin and
        // finishes, and the relaunch shows the login fragment at once without the splash.
        Intent relaunch = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Main.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("jumpToLogin", false));
        assertTrue(main.isFinishing());

        Activity_Main second = Robolectric.buildActivity(Activity_Main.class, relaunch).setup().get();
        assertTrue(shown(second) instanceof Fragment_Login);
    }

    @Test
    public void splashOpensDashboardForLoggedInUser() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Common common = (Common) app;
        // The user row is saved before launch, so the splash finds a stored user.
        common.getDB().open();
        common.getDB().saveUser(new DataObjects.DataObject_User("7", "Jane", "", "Doe", "0700000001", "jane@teke.test",
                "jane@teke.test", "secret", "", "Teke", "KCA 001A", "1", "", "", ""));
        Activity_Main main = launch();

        // After the splash delay, a stored user sends the app to Activity_Dashboard instead of the
        // login fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Dashboard.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginRefusesInvalidEmailWithoutSending() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class,
                new Intent(app, Activity_Main.class).putExtra("jumpToLogin", true)).setup().get();

        ((EditText) main.findViewById(R.id.loginEmail)).setText("not-an-email");
        ((EditText) main.findViewById(R.id.loginPassword)).setText("secret");
        main.findViewById(R.id.buttonSignIn).performClick();

        assertNotNull(((EditText) main.findViewById(R.id.loginEmail)).getError());
        // An email that fails the form's check puts an error on the field, and no sourceLogin
        // request is queued in HTTPUtility.
        assertFalse(HTTPUtility.getInstance().checkRequestInLine("sourceLogin"));
    }

    /** Saves a trip, then turns the file back to version 52 after the given change to it. */
    private Common savedTripAtVersion52(String change) throws Exception {
        Common common = (Common) app;
        common.getDB().open();
        common.getDB().saveTrip("test", new DataObjects.DataObject_Trip("5001", "ended", "Cash", "4", "600", "0", "2026-12-01",
                "10:00", "", "Yaya", "-1.29", "36.78", "Sarit", "-1.26", "36.80", "Amina", "0711000222", "5.0", "Walk-In",
                "Personal", "", "", "4", "20", "0", "101", "0", "instantTrip", "0", "1",
                "{\"name\":\"Amina\",\"phone\":\"0711000222\"}", ""));
        // Singletons are cleared before the file is reopened directly, and
        // DatabaseAdapter.getInstance afterwards builds a new adapter over the rewound file.
        clearSingletons();
        // Flags 0 open the TaxiAdmin file read-write. Setting version 52 makes the next open see
        // an older schema and run the upgrade.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath("TaxiAdmin").getPath(), null, 0);
        // When a change is given, it alters the schema before the rewind, so a failing upgrade can
        // be provoked.
        if (change != null) file.execSQL(change);
        file.setVersion(52);
        file.close();
        DatabaseAdapter.getInstance(app);
        return common;
    }

    @Test
    public void upgradeKeepsSavedTripsWithTheirPassengers() throws Exception {
        // With no change, the upgrade must keep the saved trip and its passenger JSON exactly as
        // written.
        Common common = savedTripAtVersion52(null);
        common.getDB().open();
        Cursor trip = common.getDB().getTrips("5001");
        assertTrue(trip.moveToFirst());
        assertEquals("{\"name\":\"Amina\",\"phone\":\"0711000222\"}",
                trip.getString(trip.getColumnIndex(DataObjects.KEY_TRIPPASSENGER)));
        trip.close();
    }

    @Test
    public void failedUpgradeKeepsTheOldVersionAndRows() throws Exception {
        // With the assignedTime column renamed, the open that runs the upgrade throws
        // IllegalArgumentException.
        Common common = savedTripAtVersion52("ALTER TABLE trips RENAME COLUMN assignedTime TO assigned");
        assertThrows(IllegalArgumentException.class, () -> common.getDB().open());
        // Reopening with plain SQLite shows that nothing was committed: the version is still 52
        // and the single trip row remains.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath("TaxiAdmin").getPath(), null, 0);
        assertEquals(52, file.getVersion());
        assertEquals(1, file.rawQuery("SELECT _id FROM trips", null).getCount());
        file.close();
    }
}
