/*
 * Fills in and submits the login form from a jumpToLogin launch, then checks what was stored
 * locally and which screen came next. signIn grants the permissions Activity_Main needs before it
 * shows the form at all. Each test waits for the asynchronous reply before asserting.
 */
package com.rb.teke_driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import com.rb.teke_driver.AppTest;
import com.rb.teke_driver.R;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.storage.DataObjects;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The login form against the dispatch server stand-in. */
public class LoginTest extends AppTest {

    private Activity_Main signIn(String email, String password) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class,
                new Intent(app, Activity_Main.class).putExtra("jumpToLogin", true)).setup().get();
        ((EditText) main.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) main.findViewById(R.id.loginPassword)).setText(password);
        main.findViewById(R.id.buttonSignIn).performClick();
        return main;
    }

    @Test
    public void goodLoginSavesDriverAndOpensDashboard() throws Exception {
        Activity_Main main = signIn(JANE, JANE_PASSWORD);
        // peek leaves the start queued, so the next line can take it and check its target.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        assertEquals(Activity_Dashboard.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The saved user must hold the profile from the server, including the plate, together with
        // the typed password and login status 1.
        DataObjects.DataObject_User user = ((Common) app).fetchCurrentUser("test");
        assertEquals("Jane", user.getValue("firstName"));
        assertEquals(JANE_PASSWORD, user.getValue("password"));
        assertEquals("KDA 101A", user.getValue("plateNumber"));
        assertEquals("1", user.getValue("loginStatus"));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndSavesNoUser() throws Exception {
        Activity_Main main = signIn(JANE, "not-her-password");
        // A wrong password ends in a toast carrying the server's message; the test waits for it,
        // then checks that no user was saved and no screen was started.
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertNull(((Common) app).fetchCurrentUser("test"));
        assertNull(shadowOf(main).peekNextStartedActivity());
    }
}
