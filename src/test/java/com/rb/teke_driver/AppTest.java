package com.rb.teke_driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests. The dispatch server stand-in runs in-process on a free port and the
 * app is pointed at it before any of its classes load. Robolectric gives each test a new
 * application but keeps the classes, so the app's singletons (database, request queue, state,
 * cached user) are cleared after each test, as a new process would have them, and the server
 * goes back to its seed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final String[][] SINGLETONS = {
            {"com.rb.teke_driver.storage.database.DatabaseAdapter", "dbInstance", "DBHelper", "db"},
            {"com.rb.teke_driver.communication.HTTPUtility", "instance", "requestQueue"},
            {"com.rb.teke_driver.communication.Utility_DataLoader", "instance"},
            {"com.rb.teke_driver.controllers.statemachine.StateManager", "instance"},
            {"com.rb.teke_driver.controllers.Common", "currentUserObj", "imeinumber", "Activity_DashboardVisible"},
            {"com.rb.teke_driver.controllers.Service_BackgroundPolls", "currentUserObj", "bgServiceRunning", "mGoogleApiClient"},
            {"com.rb.teke_driver.location.LocationService", "lastCorrectLocation", "lastCorrectTripOngoingLocation", "locationUpdatesStarted"},
            {"com.rb.teke_driver.ui.components.Current_Place", "currentPlace"},
            {"com.rb.teke_driver.ui.Activity_Dashboard", "cancelDialogueShown", "reAssignedDialogueShown", "locServiceBound", "visibleDashboard"},
            {"com.rb.teke_driver.controllers.Utility_Trips_Management", "receiptLoaded"},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
    };

    protected static final String JANE = "jane.wanjiru@teke.test", JANE_PASSWORD = "jane2024";
    protected static DispatchServer server;

    static {
        try {
            server = new DispatchServer(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("baseUrlHTTP", server.baseUrl());
        System.setProperty("placesUrl", server.placesUrl());
    }

    protected final Application app = RuntimeEnvironment.getApplication();

    /** Lets the main looper run, as the device would, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Condition not met in time");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The dispatcher's side of the server: {@code dispatch("trip", "driver", JANE, "pickup", ...)}. */
    protected static JsonObject dispatch(String action, String... keyValues) {
        JsonObject fields = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2)
            fields.addProperty(keyValues[i], keyValues[i + 1]);
        return JsonParser.parseString(server.dispatch(action, fields).toString()).getAsJsonObject();
    }

    @After
    public void clearSingletons() throws Exception {
        server.reset();
        for (String[] singleton : SINGLETONS) {
            Class<?> type = Class.forName(singleton[0]);
            for (int i = 1; i < singleton.length; i++) {
                Field field = type.getDeclaredField(singleton[i]);
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof android.database.sqlite.SQLiteDatabase)
                    ((android.database.sqlite.SQLiteDatabase) value).close();
                if (value instanceof com.android.volley.RequestQueue)
                    ((com.android.volley.RequestQueue) value).stop();
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        }
    }
}
