package com.rb.teke_driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.rb.teke_driver.AppTest;
import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.storage.DataObjects;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** J1 launch, J2 splash routing, J3 the login form's own checks. */
public class LaunchTest extends AppTest {

    private Activity_Main launch() {
        return Robolectric.buildActivity(Activity_Main.class).setup().get();
    }

    private Fragment shown(Activity_Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void launchWithPermissionsShowsSplashThenLogin() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity_Main main = launch();

        assertTrue(shown(main) instanceof Fragment_Splash);
        assertTrue(new java.io.File(main.getExternalCacheDir(), "audio/deadpool_iphone.mp3").exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown(main) instanceof Fragment_Login);
    }

    @Test
    public void launchWithoutPermissionsAsksThenRelaunchesToLogin() {
        Activity_Main main = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertEquals(null, shown(main));

        shadowOf(app).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(123, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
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
        common.getDB().open();
        common.getDB().saveUser(new DataObjects.DataObject_User("7", "Jane", "", "Doe", "0700000001", "jane@teke.test",
                "jane@teke.test", "secret", "", "Teke", "KCA 001A", "1", "", "", ""));
        Activity_Main main = launch();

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
        assertFalse(HTTPUtility.getInstance().checkRequestInLine("sourceLogin"));
    }
}
