/*
 * Exercises the profile screen reached from the dashboard menu: editing the name and photo, a
 * camera shot that comes back empty, changing the password, and exporting the log database.
 * openProfile builds Activity_Profile from the intent the dashboard's menu click starts, reusing a
 * dashboard the test already opened. changePassword puts the password fragment on top and submits
 * its three fields. Results are read back both from the server record, through jane(), and from
 * the app's cached current user.
 */
package com.rb.teke_driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.rb.teke_driver.DashboardTest;
import com.rb.teke_driver.R;
import com.rb.teke_driver.controllers.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** The profile, changing the password from it, and exporting the logs. */
public class ProfileTest extends DashboardTest {

    /**
     * Set by openProfile, which each test calls before touching the screen.
     */
    private Activity_Profile profile;

    private void openProfile() throws Exception {
        // changePasswordFromTheProfile opens an online dashboard first, so a dashboard is opened
        // here only when none exists yet.
        if (dashboard == null)
            openDashboard();
        shadowOf(dashboard).clickMenuItem(R.id.action_profile);
        profile = Robolectric.buildActivity(Activity_Profile.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
    }

    /**
     * Fetched anew on each call, so every assertion and wait sees the server's current record.
     */
    private JsonObject jane() {
        return dispatch("driver", "driver", JANE).getAsJsonObject("data");
    }

    @Test
    public void nameAndPhotoAreSentAndSaved() throws Exception {
        openProfile();
        // Opens the password fragment and pops it straight off again, so the save below runs after
        // a return from that screen.
        profile.findViewById(R.id.profilePassWrapper).performClick();
        profile.getSupportFragmentManager().executePendingTransactions();
        profile.getSupportFragmentManager().popBackStackImmediate();

        profile.findViewById(R.id.fabUserPic).performClick();
        // Item 0 of the photo chooser starts the gallery pick that is checked next; item 1 is the
        // camera.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Writes a small file and registers it under a content URI, so the content resolver hands
        // its bytes to the profile when the pick result arrives.
        File photo = new File(app.getCacheDir(), "jane.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new FileInputStream(photo));
        shadowOf(profile).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(picked));

        ((EditText) profile.findViewById(R.id.edit_profile_text_first_name)).setText("Janet");
        shadowOf(profile).clickMenuItem(R.id.action_save);
        // Once the cached image URL points under the server's photos path, the upload has finished
        // and its URL has been stored locally.
        waitFor(() -> ((Common) app).fetchCurrentUser("test").getValue("image").startsWith(server.baseUrl() + "photos/"));

        assertEquals("Janet", jane().get("firstName").getAsString());
        // Exactly one profile update reached the server for the name and the photo together.
        assertEquals(1, jane().get("profileUpdates").getAsInt());
        assertEquals("Janet", ((Common) app).fetchCurrentUser("test").getValue("firstName"));
        assertEquals(((Common) app).fetchCurrentUser("test").getValue("image"), jane().get("image").getAsString());
    }

    @Test
    public void aCameraThatReturnsNoPictureLeavesTheProfileOpen() throws Exception {
        openProfile();
        // Granted before the tap, so the chooser's camera item starts the capture intent.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        profile.findViewById(R.id.fabUserPic).performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult capture = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

        // A camera result of RESULT_OK with no data intent must still leave the profile open.
        shadowOf(profile).receiveResult(capture.intent, android.app.Activity.RESULT_OK, null);
        assertFalse(profile.isFinishing());
    }

    private void changePassword(String current, String next, String confirm) throws Exception {
        openProfile();
        profile.findViewById(R.id.profilePassWrapper).performClick();
        profile.getSupportFragmentManager().executePendingTransactions();
        ((EditText) profile.findViewById(R.id.currentPassword)).setText(current);
        ((EditText) profile.findViewById(R.id.newPassword)).setText(next);
        ((EditText) profile.findViewById(R.id.confirmPassword)).setText(confirm);
        profile.findViewById(R.id.savePassword).performClick();
    }

    @Test
    public void changePasswordFromTheProfile() throws Exception {
        // Puts the driver online first, so the tap on the online button at the end has something
        // to switch off.
        onlineDashboard();
        changePassword(JANE_PASSWORD, "jane2025", "jane2025");
        waitFor(() -> "jane2025".equals(jane().get("password").getAsString()));

        // After a successful save the profile starts another screen; only then is the dashboard
        // cycled.
        waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        // Takes the dashboard through leaving and returning, then toggles online. The server
        // recording the driver offline shows that requests still go through after the password
        // change.
        controller.pause().stop().restart().resume();
        tap(R.id.buttonOnline);
        waitFor(() -> !jane().get("online").getAsBoolean());
    }

    @Test
    public void mismatchedOrBlankNewPasswordsAreRefused() throws Exception {
        changePassword(JANE_PASSWORD, "jane2025", "jane2026");
        // The password details stay visible and the server keeps the old password.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.passDetailWrapper).getVisibility());
        assertEquals(JANE_PASSWORD, jane().get("password").getAsString());

        ((EditText) profile.findViewById(R.id.newPassword)).setText("   ");
        ((EditText) profile.findViewById(R.id.confirmPassword)).setText("   ");
        profile.findViewById(R.id.savePassword).performClick();
        assertNotNull(((EditText) profile.findViewById(R.id.newPassword)).getError());
        assertFalse(com.rb.teke_driver.communication.HTTPUtility.getInstance().checkRequestInLine("sourceChangePassword"));
    }

    @Test
    public void doubleTapExportsTheLogsAsCsv() throws Exception {
        openProfile();
        ((Common) app).getDB().open();
        ((Common) app).getDB().saveALog("TripsMgt", "Trip 5001 ended", String.valueOf(System.currentTimeMillis()));
        View export = profile.findViewById(R.id.dbExport);
        // Sends two taps, each a down and an up 30 ms apart, and moves the clock on 100 ms between
        // them, which the export view answers as a double tap.
        for (int tap = 0; tap < 2; tap++) {
            long time = SystemClock.uptimeMillis();
            export.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
            export.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, 5, 5, 0));
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 100);
        }
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Log Exported to "));
        // The toast carries the CSV path after its fixed prefix.
        File csv = new File(ShadowToast.getTextOfLatestToast().substring("Log Exported to ".length()));
        String content = new String(java.nio.file.Files.readAllBytes(csv.toPath()));
        // The log message appears in quotes inside the CSV.
        assertTrue(content.contains("\"Trip 5001 ended\""));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
