/*
 * Shows a payment receipt. It reads the transaction ID, amount, mode and type from a newly created
 * Payment_Notification, renders them as bold HTML text, and stamps the current time and date in
 * GMT+3. The toolbar is set up with an up button and no title, and closeNotification returns to
 * Activity_Dashboard.
 */
package com.rb.teke_driver.ui;

import android.content.Intent;
import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.Payment_Notification;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Activity_Payment_Notification extends AppCompatActivity {
    private TextView amount,date,transactionceode, modeofpayment,receivedfrom,paymenttype;
    /**
     * Hold the HTML source strings that onCreate passes to Html.fromHtml.
     */
    private String Date,Amount,ReceivedFrom,TransactionCode,ModeofPayment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__payment__notification);
        Payment_Notification payment = new Payment_Notification();

        // get default time zone and set current date in the specified format
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);

        // The date and the time are both formatted in GMT+3, so they always fall on the same day.
        TimeZone time = TimeZone.getTimeZone("GMT+3");
        sdf.setTimeZone(time);
        Date newdate= Calendar.getInstance().getTime();// getting system time
        // Uses the device's default locale, unlike the date format. The replace below rewrites
        // only the "p.m." marker that some locales produce, so 14:05 in GMT+3 shows as "2:05 PM".
        SimpleDateFormat mdformat = new SimpleDateFormat("h:mm a");
        mdformat.setTimeZone(TimeZone.getTimeZone("GMT+3"));

        // The time is later placed before the date, joined by a comma with no space.
        String datetime = mdformat.format(newdate);
        datetime= datetime.replace("p.m.","PM");

        Log.e("Payment", "Current time "+ datetime);

        //getting the view ids for the textviews
        amount=findViewById(R.id.paidAmount);
        date=findViewById(R.id.paidDate);
        transactionceode=findViewById(R.id.transactionCode);
        modeofpayment=findViewById(R.id.paymentMode);
        paymenttype=findViewById(R.id.paymentType);

        //setting the current date and the payment details from the modal class
        date.setText(datetime +","+ sdf.format(new Date()));
        paymenttype.setText(payment.getPaymentType());
        // getAmount and getTransId are dereferenced with toString, so they must return non-null
        // values; getPaymentMode is concatenated directly and would print "null".
        Amount="A payment of <b><big>KES "+ payment.getAmount().toString() + "</big></b>  has been received,";
        amount.setText(Html.fromHtml(Amount));
        TransactionCode="<b> <big>Transaction ID: </big></b>" + payment.getTransId().toString();
        transactionceode.setText(Html.fromHtml(TransactionCode));
        ModeofPayment="<b> <big>Payment mode: </big></b>" + payment.getPaymentMode();
        modeofpayment.setText(Html.fromHtml(ModeofPayment));

        Toolbar myToolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(myToolbar);

        try {
            // The action bar comes from the toolbar installed just above, and any exception while
            // setting it up is only printed.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public  void closeNotification(View view){

        // CLEAR_TOP removes activities above an existing dashboard, and finish closes this receipt
        // so that Back does not return to it.
        Intent requestActivityIntent = new Intent(getApplicationContext(),Activity_Dashboard.class);
        requestActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(requestActivityIntent);
        finish();
    }
}
