/*
 * Runs one scripted session and saves a PNG of each screen it reaches. The test allows the
 * permissions, starts Activity_Main, and advances the main looper past the splash delay to reach
 * the login form. It signs in as JANE and checks that the next started activity is the dashboard.
 * Because Robolectric only records that start, onlineDashboard then builds and drives its own
 * dashboard through going online and an incoming trip.
 */
package com.rb.teke_driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.rb.teke_driver.ui.Activity_Main;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host as a device would: Robolectric creates the manifest's application
 * (Common), the user allows the permissions, Activity_Main starts against the dispatch server
 * stand-in, and the screens it reaches are written as PNG files to target/screens/.
 * Not part of the test run: mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends DashboardTest {

    @Test
    public void run() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        screenshot(main, "1-splash");
        // Two seconds covers the splash's 1500 ms delay, so the login form has replaced the splash
        // by the next screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screenshot(main, "2-login");

        ((EditText) main.findViewById(R.id.loginEmail)).setText(JANE);
        ((EditText) main.findViewById(R.id.loginPassword)).setText(JANE_PASSWORD);
        main.findViewById(R.id.buttonSignIn).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Only the class name of the recorded intent is checked; that dashboard is never created.
        if (!shadowOf(main).getNextStartedActivity().getComponent().getClassName().endsWith("Activity_Dashboard"))
            throw new AssertionError("The login did not open the dashboard");
        onlineDashboard();
        screenshot(dashboard, "3-dashboard-online");
        incomingTripFromTheDispatcher();
        screenshot(dashboard, "4-trip-request");
    }

    private void incomingTripFromTheDispatcher() throws Exception {
        dispatch("trip", "driver", JANE, "pickup", "Westgate Mall", "destination", "Jomo Kenyatta International Airport",
                "clientName", "Amina Hassan", "clientPhone", "+254700111222");
        // The trip reaches the app only through the dashboard's poll, which moves the state to
        // stateEnroute.
        pollUntil(com.rb.teke_driver.controllers.statemachine.UserState.stateEnroute);
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The view tree is measured and laid out at a fixed 1080 by 1920 so that every PNG has the
        // same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first run.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
    }
}
