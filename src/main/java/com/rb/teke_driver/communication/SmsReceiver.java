/*
 * Reads the PDUs of an incoming SMS broadcast and forwards the body of each message whose
 * displayed sender matches the fixed sender name to the listener set with bindListener.
 */
package com.rb.teke_driver.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsReceiver extends BroadcastReceiver {

    /**
     * Static, so one listener serves every receiver instance; binding again replaces it.
     */
    private static SmsListener mListener;

    public static void bindListener(SmsListener listener){
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle data = intent.getExtras();

        Object[] pdus = (Object[])data.get("pdus");

        Log.e("","Sms received:");

        // A long message can arrive as several parts, and each part is forwarded separately.
        for(int i = 0; i < pdus.length; ++i){
            SmsMessage sms = SmsMessage.createFromPdu( (byte []) pdus[i] );

            String sender = sms.getDisplayOriginatingAddress();

            if(sender.equals("TekeTaxi")){
                String messageText = sms.getMessageBody();

                // With no listener bound, the resulting NullPointerException is caught and the
                // message is dropped.
                try{
                    mListener.messageReceived(messageText);
                }catch (NullPointerException npEx){
                    npEx.printStackTrace();
                }
            }
        }
    }
}
