/*
 * Drives the forgot-password flow in Robolectric and checks both branches of the reset form.
 * forgotPassword builds the main activity on its login form and opens the reset screen. It fills
 * the email, optionally picks the phone option, and presses reset; each test then waits on the
 * outcome. The phone branch goes on to Change_Password, feeds it a hand-built SMS through
 * SmsReceiver, and checks that the server record ends with the new password. smsPdu and septets
 * build the raw message bytes that the receiver reads.
 */
package com.rb.teke_driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.rb.teke_driver.AppTest;
import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.SmsReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

/** Forgot password from the login form, and the reset with the code the service sends by SMS. */
public class PasswordResetTest extends AppTest {

    /**
     * Set by forgotPassword and read by the tests after it returns.
     */
    private Activity_Main main;

    private void forgotPassword(String email, boolean byPhone) {
        // Granted before the activity is built, so its startup already sees them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(Activity_Main.class, new Intent(app, Activity_Main.class).putExtra("jumpToLogin", true)).setup().get();
        main.findViewById(R.id.forgotPassword).performClick();
        // Runs the fragment switch at once, so the email field and the radio button below can be
        // found.
        main.getSupportFragmentManager().executePendingTransactions();
        ((EditText) main.findViewById(R.id.email)).setText(email);
        // Without byPhone the form keeps its default choice, which the email test relies on.
        if (byPhone)
            ((RadioButton) main.findViewById(R.id.radioPhone)).setChecked(true);
        main.findViewById(R.id.buttonReset).performClick();
    }

    @Test
    public void emailResetReturnsToTheLoginForm() throws Exception {
        forgotPassword(JANE, false);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Fragment_Login);
    }

    @Test
    public void invalidEmailIsRefused() {
        forgotPassword("jane@", false);
        // There is no wait here: the toast is read straight after the click, so the address check
        // runs on the click itself; "jane@" has nothing after the at sign.
        assertEquals("Please enter valid email address", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneResetTakesTheCodeFromTheSms() throws Exception {
        forgotPassword(JANE, true);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Change_Password.class.getName(), next.getComponent().getClassName());
        assertEquals(JANE, next.getStringExtra("email"));
        // Reads the one-time code the server stored for JANE, so the SMS built below carries
        // exactly that code.
        String code = dispatch("driver", "driver", JANE).getAsJsonObject("data").get("oneTimeCode").getAsString();

        Change_Password reset = Robolectric.buildActivity(Change_Password.class, next).setup().get();
        // Calls the receiver directly with the broadcast action and a single-element "pdus" array,
        // the shape in which the platform delivers incoming messages.
        new SmsReceiver().onReceive(app, new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsPdu("TekeTaxi", "Your Teke reset code is " + code)}));
        // The receiver must have pulled the code out of the message body and put it into the
        // current-password field of the open screen.
        assertEquals(code, ((EditText) reset.findViewById(R.id.currentPassword)).getText().toString());
        ((EditText) reset.findViewById(R.id.newPassword)).setText("jane2025");
        ((EditText) reset.findViewById(R.id.confirmPassword)).setText("jane2025");
        reset.findViewById(R.id.savePassword).performClick();

        waitFor(() -> shadowOf(reset).peekNextStartedActivity() != null);
        assertEquals(Activity_Dashboard.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        // The new password reached the server record, read back through the same dispatch call
        // used for the code.
        assertEquals("jane2025", dispatch("driver", "driver", JANE).getAsJsonObject("data").get("password").getAsString());
    }

    @Test
    public void aTypedCodeWithMismatchedPasswordsIsRefused() {
        // Opened directly with only the email extra, so no SMS is involved.
        Change_Password reset = Robolectric.buildActivity(Change_Password.class,
                new Intent(app, Change_Password.class).putExtra("email", JANE)).setup().get();
        ((EditText) reset.findViewById(R.id.currentPassword)).setText("123456");
        ((EditText) reset.findViewById(R.id.newPassword)).setText("jane2025");
        ((EditText) reset.findViewById(R.id.confirmPassword)).setText("jane2026");
        reset.findViewById(R.id.savePassword).performClick();

        // The form stays on screen and the server password is unchanged, so the mismatch is caught
        // before any request goes out.
        assertTrue(reset.findViewById(R.id.passDetailWrapper).isShown());
        assertEquals(JANE_PASSWORD, dispatch("driver", "driver", JANE).getAsJsonObject("data").get("password").getAsString());
    }

    /** An SMS-DELIVER PDU as the network hands it on: alphanumeric sender, GSM 7-bit text. */
    private static byte[] smsPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                   // no service centre
        pdu.write(0x04);                                   // SMS-DELIVER
        byte[] address = septets(sender);
        // Two semi-octets per packed byte; for example, 8 packed bytes give a length of 16.
        pdu.write(address.length * 2);                     // address length in semi-octets
        pdu.write(0xD0);                                   // alphanumeric address
        pdu.write(address, 0, address.length);
        pdu.write(0x00);                                   // protocol identifier
        pdu.write(0x00);                                   // GSM 7-bit
        pdu.write(new byte[]{0x62, 0x21, 0x71, 0x32, 0x54, 0x00, 0x0A}, 0, 7); // time stamp
        // The length counts characters (septets), not the packed bytes written after it.
        pdu.write(text.length());
        byte[] body = septets(text);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    private static byte[] septets(String text) {
        // Rounds the bit count up to whole bytes: 8 characters need 56 bits and 7 bytes, while 9
        // need 63 bits and (63 + 7) / 8 = 8 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            // Each character takes the next 7 bits of the stream, and only its low 7 bits are
            // kept.
            int bit = i * 7, value = text.charAt(i) & 0x7F;
            // The low part of the character goes in at the current bit offset; for example, i = 1
            // has offset 7 and puts bit 0 of the character into the top bit of byte 0.
            packed[bit / 8] |= (byte) (value << (bit % 8));
            // At offsets 0 and 1 all seven bits fit in the current byte; from offset 2 up the rest
            // spills into the next byte. With i = 1 (offset 7), value >> 1 sends the remaining 6
            // bits to byte 1.
            if (bit % 8 > 1)
                packed[bit / 8 + 1] |= (byte) (value >> (8 - bit % 8));
        }
        return packed;
    }
}
