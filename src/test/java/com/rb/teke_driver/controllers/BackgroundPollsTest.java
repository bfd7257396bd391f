/*
 * Runs Service_BackgroundPolls and NotificationService under Robolectric while the dashboard is
 * paused or absent. It checks that a trip gets picked up, that notices are posted, that the
 * service goes foreground during a trip, that the wake lock is released and that the location
 * service is bound. The polls field keeps the service started by a test, so the @After hook can
 * cancel its private Timer through reflection; otherwise the timer thread would go on polling
 * after the test ends. nextNotice walks the application's started-service queue to find the notice
 * intent.
 */
package com.rb.teke_driver.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.rb.teke_driver.DashboardTest;
import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.NotificationService;
import com.rb.teke_driver.controllers.statemachine.UserState;
import com.rb.teke_driver.storage.assets_prefs.MySharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.Timer;

/** With the dashboard hidden, the background service polls, posts the notice (vibrating if allowed), keeps a trip in the foreground and lets go when destroyed. */
public class BackgroundPollsTest extends DashboardTest {

    /**
     * JUnit creates a new instance for each test, so this field is null unless the current test
     * started the polling service, and stopPolls then does nothing.
     */
    private Service_BackgroundPolls polls;

    @After
    public void stopPolls() throws Exception {
        if (polls != null) {
            // The timer is private to the service, hence the reflective lookup by field name;
            // renaming tripsTimerExecutor in Service_BackgroundPolls makes this cleanup fail with
            // NoSuchFieldException.
            Field timer = Service_BackgroundPolls.class.getDeclaredField("tripsTimerExecutor");
            timer.setAccessible(true);
            ((Timer) timer.get(polls)).cancel();
        }
    }

    /**
     * Takes started-service intents from the application's queue until one targets
     * NotificationService, discarding any other services started before it; returns null once the
     * queue is empty.
     */
    private Intent nextNotice() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
            if (started.getComponent().getClassName().equals(NotificationService.class.getName()))
                return started;
        return null;
    }

    @Test
    public void hiddenDashboardLeavesPollingToTheService() throws Exception {
        onlineDashboard();
        // The dashboard is paused before the trip is created, so the assignment has to be picked
        // up by the background service.
        controller.pause();
        // The transId is kept to match against the app's current trip. The empty loop that follows
        // drains every service started so far, so nextNotice only sees services started once the
        // polling service runs.
        String transId = dispatch("trip", "driver", JANE, "pickup", "Sarit Centre", "destination", "Wilson Airport",
                "clientName", "Brian Kip", "clientPhone", "+254700555666").getAsJsonObject("data").get("transId").getAsString();
        while (shadowOf(app).getNextStartedService() != null) ;

        ServiceController<Service_BackgroundPolls> service = Robolectric.buildService(Service_BackgroundPolls.class).create().startCommand(0, 1);
        polls = service.get();
        // The wake lock is captured right after the service starts, so its release can be checked
        // once the service is destroyed.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Polling runs on the timer thread, so the test waits until the state reaches
        // stateEnroute, and then expects the dispatched trip to be the current one.
        waitFor(() -> state() == UserState.stateEnroute);
        assertEquals(transId, ((Common) app).getCurrentTripId());

        Intent notice = nextNotice();
        // The notice carries type assign; starting NotificationService with that intent must post
        // exactly one notification.
        assertEquals("assign", notice.getStringExtra("type"));
        Robolectric.buildService(NotificationService.class, notice).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // Resuming the dashboard lets the taps reach its buttons. Each step also waits for idle(),
        // so a tap does not race the previous step.
        controller.resume();
        tap(R.id.buttonAccept);
        waitFor(() -> state() == UserState.stateAccepted && idle());
        tap(R.id.buttonStart);
        waitFor(() -> state() == UserState.stateEngaged && idle());
        // With the trip engaged, the dashboard is paused again and a fix is sent, after which the
        // polling service must have a foreground notification.
        controller.pause();
        fix(-1.2650, 36.8000);
        Notification foreground = shadowOf(polls).getLastForegroundNotification();
        assertNotNull(foreground);

        // After a further start command with id 2 and then destroy, the wake lock captured at
        // start must no longer be held.
        service.startCommand(0, 2).destroy();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void aLocationChangeBeforeTheBindingAsksForTheLocationService() throws Exception {
        logInJane();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        letLocationServiceBind();
        // Started as the system starts it, with the binding still on its way.
        polls = Robolectric.buildService(Service_BackgroundPolls.class).get();
        // onCreate and onStartCommand are called by hand on a service that Robolectric only
        // instantiated.
        polls.onCreate();
        polls.onStartCommand(new Intent(app, Service_BackgroundPolls.class), 0, 1);
        // The number of bound connections is taken as a baseline; the locationChangeActions
        // broadcast must add exactly one binding.
        int binds = shadowOf(app).getBoundServiceConnections().size();

        // sendBroadcastSync delivers to the registered receivers before it returns, so the count
        // can be checked on the very next line.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("broadcastDashboardActions").putExtra("filter", "locationChangeActions"));
        assertEquals(binds + 1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void aNoticeVibratesWhenTheDriverAllowsIt() {
        // Turning on this preference is the only setup, so any vibration pattern on the posted
        // notice comes from it.
        new MySharedPreferences(app).getSharedPreferences().edit().putBoolean("notifications_new_message_vibrate", true).commit();
        Intent notice = new Intent(app, NotificationService.class).putExtra("type", "assign")
                .putExtra("noticeContent", "New trip: Westlands").putExtra("stickyType", "nonsticky");
        Robolectric.buildService(NotificationService.class, notice).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long[] pattern = shadowOf(manager).getAllNotifications().get(0).vibrate;
        // A vibrate pattern starts with a delay and then alternates on and off durations, so index
        // 1 is the first vibration length, and it must be above zero.
        assertTrue(pattern.length > 1 && pattern[1] > 0);
    }
}
