/*
 * Receives Firebase messages and acts only on those with a notification part. It reads
 * notificationType and noticeContent from the data map and fills the payment_notification field
 * with mode, type, transaction id, amount, pickup and destination. It then sends an in-process
 * broadcast to the dashboard. The broadcast carries only a filter extra, so the payment details
 * stay in payment_notification. Data-only messages are just logged.
 */
package com.rb.teke_driver.communication;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rb.teke_driver.ui.Activity_Receipt;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmListenerService extends FirebaseMessagingService{

    /**
     * Created once per service instance and reused across messages. A notificationType that is
     * neither TAG_PAYMENT nor "card" keeps the mode and type left by an earlier message.
     */
    Payment_Notification payment_notification = new Payment_Notification();

    private static final String TAG = "FirebaseMsg";

    Activity_Receipt activity_receipt;
    public String PaymentStatus;
    public static String Transid;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        remoteMessage.getData();
        Log.e(TAG, "DataData: "+from);

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            PaymentStatus = "true";

            Map<String, String> listener = remoteMessage.getData();

            listener.get("noticeContent");

            try {
                JSONObject json = null;

                try {

                    // A missing notificationType makes the equals call below throw
                    // NullPointerException. The inner catch prints it, so nothing is broadcast.
                    final String notificationType = listener.get("notificationType");

                    Log.v(TAG,"Notification received: "+notificationType);

                    if(notificationType.equals(CommunicationConfig.TAG_PAYMENT)){
                        payment_notification.setPaymentMode("Mpesa");
                        payment_notification.setPaymentType("Mpesa payment confirmation");
                    } else if(notificationType.equals("card")){
                        payment_notification.setPaymentMode("Card");
                        payment_notification.setPaymentType("Card payment confirmation");
                    }

                    // Invalid JSON or a missing key throws JSONException to the outer catch, and
                    // setters that already ran keep their values. For example, content with
                    // transId and amount but no pickup sets those two and sends no broadcast.
                    json = new JSONObject(listener.get("noticeContent"));

                    // Retrieve the Notification Message data.
                    String transId = json.getString("transId");
                    Log.e(TAG, "Payment Notification Transid: "+transId);
                    payment_notification.setTransId(transId);

                    String amount = json.getString("amount");
                    Log.e(TAG, "Payment Notification Amount: "+amount);
                    payment_notification.setAmount(amount);

                    String pickup = json.getString("pickup");
                    Log.e(TAG, "Payment Notification Pickup: "+pickup);
                    payment_notification.setPiclup(pickup);

                    String destination = json.getString("destination");
                    Log.e(TAG, "Payment Notification Dropoff: "+destination);
                    payment_notification.setDestination(destination);


                    Log.e(TAG, "Json object created from the notification received: "+json);

                    if (!json.equals(null) && !json.equals("null")) {


                        // Sending Payment Confirmation Notification to the View.
                        sendPaymentViewBroadCast();


                    }else {
                        Log.e(TAG, "Notification is null");
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
    }

    private void sendPaymentViewBroadCast(){

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
        // LocalBroadcastManager delivers only within this app's process, to receivers registered
        // for the action "broadcastDashboardActions".
        Intent intent1 = new Intent("broadcastDashboardActions");
        intent1.putExtra("filter", "paymentnotification");
        manager.sendBroadcast(intent1);
    }

}
