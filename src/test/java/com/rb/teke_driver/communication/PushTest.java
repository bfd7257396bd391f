/*
 * Drives payment pushes and token refreshes through the real messaging services built by
 * Robolectric, then checks which screen comes next and what was stored or sent. Three tests start
 * from helpers inherited from DashboardTest (openDashboard, onlineDashboard, dispatch, waitFor).
 * The notice-tap test instead builds Activity_Main directly from a launch intent that carries
 * payment extras. After each onMessageReceived call the main looper is idled, so any work the
 * service posted runs before the assertions.
 */
package com.rb.teke_driver.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.rb.teke_driver.DashboardTest;
import com.rb.teke_driver.R;
import com.rb.teke_driver.storage.assets_prefs.MySharedPreferences;
import com.rb.teke_driver.ui.Activity_Dashboard;
import com.rb.teke_driver.ui.Activity_Main;
import com.rb.teke_driver.ui.Activity_Payment_Notification;
import com.rb.teke_driver.ui.Activity_Payments;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/** Payment notices from the push service, and the push token. */
public class PushTest extends DashboardTest {

    /**
     * Builds a payment push whose data holds the payment tag and a JSON body. Passing false leaves
     * the notification part null, which the second test uses to show that such a message changes
     * nothing.
     */
    private static RemoteMessage payment(boolean withNotification) {
        Map<String, String> data = new HashMap<>();
        data.put("notificationType", CommunicationConfig.TAG_PAYMENT);
        // The transaction id, amount and pickup in this JSON are the exact strings the first test
        // later reads back from the fields of Activity_Payments.
        data.put("noticeContent", "{\"transId\":\"QGH7K2L9PX\",\"amount\":\"540\",\"pickup\":\"Westlands\",\"destination\":\"Yaya Centre\"}");
        return new RemoteMessage("push", data, withNotification ? new RemoteMessage.Notification("Payment of KES 540 received") : null);
    }

    @Test
    public void aPaymentMessageOpensThePaymentsScreenOnTheDashboard() throws Exception {
        openDashboard();
        // The service is created through Robolectric and its handler is called directly, with no
        // real delivery, so the looper must be idled afterwards for the activity start to be
        // recorded.
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(payment(true));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The started intent is read from the dashboard's shadow, so the payments screen must be
        // launched through the dashboard activity itself.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Activity_Payments.class.getName(), next.getComponent().getClassName());
        // Building the next screen from the captured intent checks that the extras it carries fill
        // the id, amount and pickup fields.
        Activity_Payments payments = Robolectric.buildActivity(Activity_Payments.class, next).setup().get();
        assertEquals("QGH7K2L9PX", ((TextView) payments.findViewById(R.id.transid)).getText().toString());
        assertEquals("540", ((TextView) payments.findViewById(R.id.amount)).getText().toString());
        assertEquals("Westlands", ((TextView) payments.findViewById(R.id.from)).getText().toString());
    }

    @Test
    public void aPaymentMessageWithoutANotificationPartChangesNothing() throws Exception {
        openDashboard();
        // The static transaction id is cleared first, so the null check below is meaningful even
        // if an earlier test left a value there.
        Payment_Notification.setTransId(null);
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(payment(false));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Both conditions must hold: a message without a notification part stores no transaction
        // id and opens no screen.
        assertNull(Payment_Notification.getTransId());
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void tappingAnMpesaNoticeShowsThatPayment() {
        // Both permissions are granted up front, because LaunchTest shows that without them
        // Activity_Main asks for permissions instead of routing onward.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These extras are the launch intent's only payment data, so the amount and code shown on
        // the notice screen must come from them.
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class, new Intent(app, Activity_Main.class)
                .putExtra("notificationType", "mpesaPaymentConfirmation").putExtra("transId", "QJK8M3N1RT").putExtra("amount", "760"))
                .setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Payment_Notification.class.getName(), next.getComponent().getClassName());

        Activity_Payment_Notification notice = Robolectric.buildActivity(Activity_Payment_Notification.class, next).setup().get();
        // contains and endsWith are used because the screen wraps the values in extra text; for
        // example, the amount 760 must appear as KES 760.
        assertTrue(((TextView) notice.findViewById(R.id.paidAmount)).getText().toString().contains("KES 760"));
        assertTrue(((TextView) notice.findViewById(R.id.transactionCode)).getText().toString().endsWith("QJK8M3N1RT"));
        // Closing is called with a null view, so it must not depend on which view was tapped, and
        // it leads on to the dashboard.
        notice.closeNotification(null);
        assertEquals(Activity_Dashboard.class.getName(), shadowOf(notice).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefreshedTokenIsKeptAndSentWithLoginAndOnline() throws Exception {
        // The token is read back from FirebaseInstanceId rather than written into the test, so the
        // comparisons hold for whatever value the library returns here.
        Robolectric.buildService(FcmInstanceIDListenerService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The refresh must store the token under the token key of the app's shared preferences.
        assertEquals(token, new MySharedPreferences(app).getSharedPreferences().getString("token", ""));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class, new Intent(app, Activity_Main.class).putExtra("jumpToLogin", true)).setup().get();
        ((EditText) main.findViewById(R.id.loginEmail)).setText(JANE);
        ((EditText) main.findViewById(R.id.loginPassword)).setText(JANE_PASSWORD);
        main.findViewById(R.id.buttonSignIn).performClick();
        // Login replies asynchronously, so the test polls until a start is recorded; peek is used
        // so the start stays queued.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The driver record that dispatch returns must carry the same token, which shows the login
        // request sent it.
        assertEquals(token, dispatch("driver", "driver", JANE).getAsJsonObject("data").get("token").getAsString());

        // The reset comes before going online, so the second token check reflects the online
        // request rather than the earlier login.
        dispatch("reset");
        onlineDashboard();
        assertEquals(token, dispatch("driver", "driver", JANE).getAsJsonObject("data").get("token").getAsString());
    }
}
