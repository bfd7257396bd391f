/*
 * Fills a receipt layout with the current date and with the transaction ID, amount, destination
 * and pickup returned by the Payment_Notification instance held in a field. The values are set
 * once in onCreate and are not refreshed later.
 */
package com.rb.teke_driver.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.Payment_Notification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Activity_Payments extends AppCompatActivity {
    Payment_Notification payment_notification = new Payment_Notification();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__payments);

        // The English locale keeps day and month names in English whatever the device language;
        // the time zone is the device default.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy", Locale.ENGLISH);
        TextView date= (TextView) findViewById(R.id.receipt_date);
        TextView transid=  (TextView) findViewById(R.id.transid);
        TextView amount=  (TextView) findViewById(R.id.amount);
        TextView destinaion=  (TextView) findViewById(R.id.to);
        TextView pickup=  (TextView) findViewById(R.id.from);

        date.setText( sdf.format(new Date()));
        transid.setText(payment_notification.getTransId());
        amount.setText(payment_notification.getAmount());
        destinaion.setText(payment_notification.getDestination());
        pickup.setText(payment_notification.getPiclup());
    }
}
