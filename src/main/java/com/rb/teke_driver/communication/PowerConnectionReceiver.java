/*
 * Starts background polling when a power broadcast arrives during an engaged trip, and on low
 * battery also brings the dashboard forward during such a trip.
 */
package com.rb.teke_driver.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rb.teke_driver.controllers.Service_BackgroundPolls;
import com.rb.teke_driver.controllers.statemachine.StateManager;
import com.rb.teke_driver.controllers.statemachine.UserState;
import com.rb.teke_driver.ui.Activity_Dashboard;

public class PowerConnectionReceiver extends BroadcastReceiver {
    private static final String TAG = "POWER_RECEIVER";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d(TAG,"To start background service if trip is ongoing");

        // Runs before the action is checked, so any broadcast this receiver gets during an engaged
        // trip starts the polls service, not only low battery.
        if(StateManager.getInstance().getState()==UserState.stateEngaged){
            Intent pollsService = new Intent(context, Service_BackgroundPolls.class);

            Log.d(TAG,"To start Polls Service next");

            context.startService(pollsService);
        }

        switch(action) {
            case Intent.ACTION_BATTERY_LOW:
                Log.w("POWER_RECEIVER","Battery low");

                if(StateManager.getInstance().getState()==UserState.stateEngaged){
                    Intent openIntent = new Intent(context, Activity_Dashboard.class);
                    // NEW_TASK is required to start an activity from a receiver's context, and
                    // CLEAR_TOP closes screens stacked above an existing dashboard.
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(openIntent);
                }

                break;
        }
    }
}
