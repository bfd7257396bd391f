/*
 * Toggles the dashboard's online button and its logout menu item. It then checks the status text,
 * the app state and the driver's online flag in the record that dispatch returns. Going online
 * reports the latitude of the last fix, so the test that gives no fix expects a refusal.
 */
package com.rb.teke_driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rb.teke_driver.DashboardTest;
import com.rb.teke_driver.R;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.statemachine.UserState;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The dashboard (log out), and going online and offline. */
public class OnlineTest extends DashboardTest {

    @Test
    public void goOnlineThenOfflineWithTheDevicesLocation() throws Exception {
        openDashboard();
        assertEquals("Offline", ((TextView) dashboard.findViewById(R.id.textOnlineStatus)).getText().toString());
        // A fix is given before going online, because the online request carries the device's
        // latitude, which is checked below against -1.2676.
        fix(-1.2676, 36.8108);

        tap(R.id.buttonOnline);
        waitFor(() -> "Online".equals(((TextView) dashboard.findViewById(R.id.textOnlineStatus)).getText().toString()));
        JsonObject jane = dispatch("driver", "driver", JANE).getAsJsonObject("data");
        assertTrue(jane.get("online").getAsBoolean());
        assertEquals(-1.2676, jane.get("lat").getAsDouble(), 1e-6);
        assertEquals(UserState.stateAvailable, state());
        assertEquals("Go offline", ((Button) dashboard.findViewById(R.id.buttonOnline)).getText().toString());

        tap(R.id.buttonOnline);
        // Going offline is confirmed in two steps: first the server-side flag, then the app's
        // state.
        waitFor(() -> !dispatch("driver", "driver", JANE).getAsJsonObject("data").get("online").getAsBoolean());
        waitFor(() -> state() == UserState.stateUnAvailable);
    }

    @Test
    public void logOutReturnsToTheLoginForm() throws Exception {
        onlineDashboard();
        // Logging out must clear the saved user, mark the driver offline and relaunch
        // Activity_Main straight to the login form.
        shadowOf(dashboard).clickMenuItem(R.id.action_logout);

        waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Activity_Main.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("jumpToLogin", false));
        assertNull(((Common) app).fetchCurrentUser("test"));
        assertFalse(dispatch("driver", "driver", JANE).getAsJsonObject("data").get("online").getAsBoolean());
    }

    @Test
    public void goingOnlineWithoutALocationFixIsRefused() throws Exception {
        openDashboard();
        // No fix has been given, so going online is refused with a toast, and the driver stays
        // offline both on the server and in the status text.
        tap(R.id.buttonOnline);

        waitFor(() -> "Location not found!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dispatch("driver", "driver", JANE).getAsJsonObject("data").get("online").getAsBoolean());
        assertEquals("Offline", ((TextView) dashboard.findViewById(R.id.textOnlineStatus)).getText().toString());
    }
}
