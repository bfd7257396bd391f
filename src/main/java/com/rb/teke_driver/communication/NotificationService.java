/*
 * Turns each start intent into one status-bar notification, then stops itself. The intent's extras
 * give the notice type, text, optional content id, self-clear flag and stickiness; the type
 * decides which screen a tap opens and which sound plays, while stored preferences decide whether
 * vibration is set and whether the notice is posted at all. Every notice uses NOTIFICATION_CODE,
 * so a new one replaces the one already shown. cancelNotification removes notices by id, or all of
 * them.
 */
package com.rb.teke_driver.communication;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.rb.teke_driver.R;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.storage.assets_prefs.MySharedPreferences;
import com.rb.teke_driver.ui.Activity_Dashboard;
import com.rb.teke_driver.ui.Activity_Reservation;

public class NotificationService extends Service {

    private static final String TAG = "NotificationServ";

    Context appContext;

    SharedPreferences.Editor mainEditor;

    MySharedPreferences mySPreferencesManager;

    SharedPreferences sPreferences;

    boolean notificationsAllowed = true;

    boolean vibrationAllowed = true;

    Bundle extras;

    public static final String NOTICE_TYPE = "type";

    public static final String NOTICE_SELFCLEAR = "selfClear";

    /**
     * Shared id for every notice posted here, so posting again replaces the previous notice
     * instead of adding a new one.
     */
    public static final int NOTIFICATION_CODE = 20160523;

    public static final int NOTIFICATION_CODE_ONGOING = 20170227;

    public static final String STICKY_TYPE = "stickyType";

    public static final String NOTICE_NONSTICKY = "nonsticky";

    public static final String NOTICE_CONTENT = "noticeContent";

    public static final String NOTICE_CONTENTID = "noticeContentId";

    public static final String NOTICE_DATA = "data";

    public static final String NOTICETYPE_NEWCLIENTREQUEST = "assign";

    public static final String NOTICETYPE_NEWRESERVEDREQUEST = "reserved";

    public static final String NOTICETYPE_NEWMESSAGE = "newmessage";

    String noticeType, stickyType, fullDesc, noticeContentIdentity, pathToTekeRingtone;

    boolean clearOntouch = false;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent notIntent, int flags, int startId){
        Log.v("NOTIFIER CLASS", "start of notifier service");

        // Built from the app's external cache directory; this file becomes the sound of new client
        // requests.
        pathToTekeRingtone = getExternalCacheDir()+"/audio/deadpool_iphone.mp3";

        NotificationManager myNotifierManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        appContext = getApplicationContext();

        Common applicationMain = (Common) getApplication();

        mySPreferencesManager = new MySharedPreferences(appContext);

        sPreferences =  mySPreferencesManager.getSharedPreferences();
        mainEditor =  mySPreferencesManager.getMainEditor();

        // The extras must be present and carry NOTICE_TYPE and STICKY_TYPE, since both are read
        // later without null checks.
        extras = notIntent.getExtras();

        // When the user never set these preferences, notices are shown and vibration is off.
        notificationsAllowed = sPreferences.getBoolean("notifications_new_message",true);

        vibrationAllowed = sPreferences.getBoolean("notifications_new_message_vibrate",false);

        Log.d("NOTIFIER CLASS", "start of notifier service with "+extras.toString());

        if(extras!=null) {

            noticeType = extras.getString(NOTICE_TYPE);

            stickyType = extras.getString(STICKY_TYPE);

            clearOntouch = extras.getBoolean(NOTICE_SELFCLEAR);
        }

        if(noticeType.equals(NOTICETYPE_NEWCLIENTREQUEST) ||
                noticeType.equals(NOTICETYPE_NEWRESERVEDREQUEST) ||
                noticeType.equals(NOTICETYPE_NEWMESSAGE))
        {
            fullDesc = extras.getString(NOTICE_CONTENT);

            // Only reserved-request and message notices carry a content id; client requests use
            // the text alone.
            if((noticeType.equals(NOTICETYPE_NEWRESERVEDREQUEST) || noticeType.equals(NOTICETYPE_NEWMESSAGE))){
                noticeContentIdentity = extras.getString(NOTICE_CONTENTID);
            }

        }

        Log.v("NOTIFIER","In service with data "+fullDesc);

        long when = System.currentTimeMillis();         // notification time
        Intent intent = null;

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        PendingIntent contentIntent = null;

        TaskStackBuilder stackBuilder = null;

        Log.v(TAG,"Check and filter by notice type: "+noticeType);

        switch (noticeType){
            case NOTICETYPE_NEWCLIENTREQUEST:

                // When the dashboard is already on screen, an empty intent is used so a tap does
                // not open it a second time.
                if(!applicationMain.isDashboardVisible())
                    intent = new Intent(this, Activity_Dashboard.class);
                else
                    intent = new Intent();

                break;
            case NOTICETYPE_NEWRESERVEDREQUEST:
                //Go to Reservations Activity

                intent = new Intent(this, Activity_Reservation.class);
                intent.putExtra("itemId",noticeContentIdentity);
                intent.putExtra("itemGeneralData",true);
                // Jumps to a single reservation only for a real id: for example "57" sets true,
                // while null, "" or "0" set false.
                if(!TextUtils.isEmpty(noticeContentIdentity) && !noticeContentIdentity.equals("0"))
                    intent.putExtra("jumpToSingleReservation",true);
                else
                    intent.putExtra("jumpToSingleReservation",false);

                // Builds a back stack from the parent declared for Activity_Reservation, so Back
                // from the opened screen returns to that parent instead of leaving the app.
                stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(Activity_Reservation.class);
                stackBuilder.addNextIntent(intent);

                break;
            default:

                intent = new Intent(this, Activity_Dashboard.class);

        }

        if(clearOntouch) {
            // With self-clear set, a tap opens nothing and, through FLAG_AUTO_CANCEL, only
            // dismisses the notice.
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(),0);//has an empty intent

        }else {

            if(applicationMain.isDashboardVisible() && noticeType.equals(NOTICETYPE_NEWCLIENTREQUEST)) {
                contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);//has an empty intent

            }else{

                if(stackBuilder!=null) {
                    Log.w(TAG,"Stack builder has info; use it to prepare intent");
                    // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of any earlier
                    // pending intent, so a tap uses the latest reservation id rather than a stale
                    // one.
                    contentIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
                }else {
                    Log.w(TAG,"Stack builder is null");
                    contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }

        }

        //allow a customized ringtone
        Uri ourCustomSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Uri currentDefaultUri = null;

        currentDefaultUri = RingtoneManager.getActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_RINGTONE);

        // Only new client requests change the sound; all other types keep the default notification
        // sound.
        if(noticeType.equals(NOTICETYPE_NEWCLIENTREQUEST)){
            if(!TextUtils.isEmpty(pathToTekeRingtone)){
                ourCustomSound = Uri.parse(pathToTekeRingtone);
                Log.v(TAG, "Using Custom ringtone; final uri: "+ourCustomSound);
            }else{
                ourCustomSound = currentDefaultUri;
            }

        }

        final Notification notification = new NotificationCompat.Builder(appContext)
                .setContentIntent(contentIntent)
                .setContentTitle("Teke Driver")
                .setSound(ourCustomSound)
                .setContentText(fullDesc)
                .setTicker("Teke Driver. New notification.")//text that will appear in the status bar
                .setWhen(when)
                .setSmallIcon(R.drawable.icon_silhouette)
                .setLargeIcon(largeIcon)
                .build();

        if(vibrationAllowed){
            // The pattern alternates wait and vibrate times, so the wait is followed by a buzz.
            long[] vibratePattern = new long[2];
            // A 1 ms wait, then an 800 ms buzz.
            vibratePattern[0] = 1;
            vibratePattern[1] = 800;

            notification.vibrate = vibratePattern;
        }else{
            notification.vibrate = null;
        }

        notification.flags |= Notification.FLAG_AUTO_CANCEL;//Cancel notification when the notice is clicked

        // When notifications are off, the notice is built but never posted; the service still
        // stops itself below.
        if(notificationsAllowed)
            myNotifierManager.notify(NOTIFICATION_CODE, notification);

        // All work happens synchronously in this call, so the service can stop right after
        // posting.
        this.stopSelf();

        // "nonsticky" asks the system not to recreate the service after it is killed; any other
        // stickiness value returns START_STICKY.
        return stickyType.equals(NOTICE_NONSTICKY) ? Service.START_NOT_STICKY : Service.START_STICKY;
    }

    /**
     * An id of -1 cancels every notice this app has posted; any other id, such as
     * NOTIFICATION_CODE, cancels only that one.
     */
    public static void cancelNotification(Context tContext, int tNotifyID) {
        NotificationManager mNotificationManager = (NotificationManager) tContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (tNotifyID != -1)
            mNotificationManager.cancel(tNotifyID);
        else
            mNotificationManager.cancelAll();
    }

}
