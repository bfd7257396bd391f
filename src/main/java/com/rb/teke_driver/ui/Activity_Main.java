/*
 * Decides which screen the app opens on. It first handles push-notification extras: a general
 * payload is forwarded to Activity_Dashboard, and an M-Pesa confirmation fills a
 * Payment_Notification and opens Activity_Payment_Notification. It then checks runtime permissions
 * and stores the device ID in the shared Common application object. Finally it shows
 * Fragment_Splash or Fragment_Login in R.id.content_frame. On API 23 and above, that fragment and
 * the ringtone copy appear only once both requested permissions are held; otherwise a request is
 * made, and onRequestPermissionsResult relaunches this activity with jumpToLogin set, so the
 * second pass goes straight to login.
 */
package com.rb.teke_driver.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.Payment_Notification;
import com.rb.teke_driver.controllers.Checking_permission_allowed;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.Service_BackgroundPolls;
import com.rb.teke_driver.location.LocationService;
import com.rb.teke_driver.ui.components.CustomDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class Activity_Main extends AppCompatActivity implements CustomDialog.NoticeListener{

    /**
     * The Application object cast to Common in onCreate; this screen reads dashboard visibility
     * from it and writes the device ID into it.
     */
    private Common myCommonClass;
    private static final String TAG = "Activity_Main";
    /**
     * Static, but overwritten from the launching intent on every onCreate, defaulting to false
     * when the extra is absent; true skips the splash and shows Fragment_Login directly.
     */
    private static boolean jumpToLogin;

    //initializing payment notification class
    Payment_Notification payment_notification = new Payment_Notification();

    LocationService locationService;
    // declaring check permission class
    Checking_permission_allowed checking_permission_allowed;

    public String checkpayment;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Log.e(TAG, "SDK version: "+ Build.VERSION.SDK_INT);

        String AM = Build.VERSION.RELEASE;
        Log.e("MyActivity", " versionRelease " + AM);


        // initialize the checking permission class
        checking_permission_allowed = new Checking_permission_allowed();
        //set checking state to yes
        checking_permission_allowed.setCheckAllowed("yes");

        //INITIALIZE FIREBASE
        Log.w(TAG, "Start of Main activity.");
        FirebaseApp.initializeApp(this);

        // The manifest's application class must be Common, otherwise this cast throws
        // ClassCastException.
        myCommonClass = (Common) getApplication();

        locationService= new LocationService();

        try {
            Intent intent = getIntent();
            jumpToLogin = intent.getBooleanExtra("jumpToLogin",false);
        }catch (Exception X){
            X.printStackTrace();
        }

        Log.v(TAG, "ON Main activity. Will app jump to login: " + jumpToLogin +
                " App token: " +FirebaseInstanceId.getInstance().getToken());



        try {
            // Any launch with extras whose notificationType is not the M-Pesa type takes this
            // branch, including the relaunch that carries only jumpToLogin; when noticeContent is
            // absent or not valid JSON, the JSONObject constructor throws and the catch below ends
            // the block.
            if (getIntent().getExtras() != null
                    && !"mpesaPaymentConfirmation".equals(getIntent().getExtras().getString("notificationType"))) {

                Log.w(TAG, "FCM Data check: " + getIntent().getExtras() + " with title: " + getIntent().getExtras().getString("title") +
                        " and body: " + getIntent().getExtras().getString("body") + " and type: " + getIntent().getExtras().getString("notificationType"));

                Log.w(TAG, "Ordering app to the foreground if not there already");

                JSONObject noticeData = new JSONObject(getIntent().getExtras().getString("noticeContent"));

                //if app is closed, reopen dashboard and send through particular data
                if (!myCommonClass.isDashboardVisible() && Service_BackgroundPolls.bgServiceRunning) {
                    // Reached only when the dashboard is not visible and the background poll
                    // service is running; otherwise the parsed payload is dropped. CLEAR_TOP
                    // removes any activities above an existing dashboard, NEW_TASK lets it start
                    // outside this task, and the JSON is re-serialised into the fcm extra.
                    Intent dashboardIntent = new Intent(this, Activity_Dashboard.class);
                    dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dashboardIntent.putExtra("fcm", noticeData.toString());
                    this.startActivity(dashboardIntent);
                }
                //checking if mpesa payment notifications have been received
            }else if (getIntent().getExtras() != null
                    && "mpesaPaymentConfirmation".equals(getIntent().getExtras().getString("notificationType"))) {
                Log.e(TAG, "Mpesa notification received:");
                // transId and amount go to Payment_Notification, where the payment screen below
                // reads them.
                String transId = getIntent().getExtras().getString("transId");
                String amount = getIntent().getExtras().getString("amount");
                payment_notification.setTransId(transId);
                payment_notification.setAmount(amount);
                // Mode and type are fixed strings here; only transId and amount come from the
                // notification, and either is null if its extra is missing.
                payment_notification.setPaymentMode("Mpesa");
                payment_notification.setPaymentType("Mpesa payment confirmation");
                Log.e(TAG, "Mpesa notification received transid: " + getIntent().getExtras());
                Log.e(TAG, "Mpesa notification received: amount: " + amount);
              //opening the activity that shows the payment
               startActivity(new Intent(getApplicationContext(),Activity_Payment_Notification.class));
            }
        }catch (Exception X){
            // Any exception in the notification handling is swallowed here, so startup still
            // continues to the permission checks.
            X.getCause();
        }

        //checking if phone version uses runtime permissions
        if (Build.VERSION.SDK_INT >= 23) {
            //getting permission to read phone state if not granted
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                // Both permissions are requested together only when both are missing; if just one
                // is missing, one of the branches below asks for it alone. The combined request
                // reuses the phone-state request code, so its result is judged by the phone-state
                // entry.
                Log.e(TAG, "Missing storage and read phone state permissions");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, Common.READ_STATE_PERMISSION_REQUEST_CODE);

                //getting permission to read phone state if not granted
            }else if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Missing read phone state permissions");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, Common.READ_STATE_PERMISSION_REQUEST_CODE);

                //getting permission to access storage if not granted
            }else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                Log.e(TAG, "Missing storage permissions");
                // A separate request code makes onRequestPermissionsResult restart on a storage
                // grant without reading the device ID.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Common.STORAGE_PERMISSION_REQUEST_CODE);

            } else {
                try {

                    TelephonyManager telephonyManager;
                    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // getDeviceId needs READ_PHONE_STATE, which this branch has confirmed; any
                    // failure is only printed, and no ID is stored.
                    myCommonClass.setImeinumber(telephonyManager.getDeviceId());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                //code to write mp3 to external cache
                try {
                    // The presence of this one file stands for the whole copy: if it exists
                    // nothing is copied, otherwise every file under the assets audio folder is
                    // copied into the external cache audio folder.
                    File customRingTone = new File(getExternalCacheDir()  + "/audio/deadpool_iphone.mp3");
                    //IF ALL PERMISSIONS ARE GOOD; COPY TONES FROM ASSETS
                    if(!customRingTone.exists()) {
                        AssetManager manager = getAssets();
                        try {
                            String[] aaa = manager.list("audio");
                            for (String filename : aaa) {
                                Log.e(TAG, "Filename found; it's " + filename);
                                File audioFolder = new File(getExternalCacheDir() + "/audio/");
                                // mkdir runs on every pass and simply returns false once the
                                // folder exists; it must come before the FileOutputStream, which
                                // cannot create a missing parent folder.
                                audioFolder.mkdir();
                                InputStream in = manager.open("audio/" + filename);
                                OutputStream out = new FileOutputStream(getExternalCacheDir() + "/audio/" + filename);
                                try {
                                    copyFile(in, out);
                                    // write the output file
                                    out.flush();
                                } finally {
                                    // Both streams are closed in finally, because copyFile leaves
                                    // closing to the caller.
                                    in.close();
                                    out.close();
                                }
                                if (!isFinishing()) {
                                    try {
                                        File file = new File(getExternalCacheDir() + "/audio/deadpool_iphone.mp3");
                                        if (file.exists()) {
                                            // Passing false for ownerOnly makes the ringtone
                                            // readable by all users, not just this app; the check
                                            // repeats after each copied file.
                                            file.setReadable(true, false);
                                        }
                                    } catch (Exception exx) {
                                        exx.printStackTrace();
                                    }
                                }
                            }
                        }catch (IOException EX){
                            EX.printStackTrace();
                        }
                    }
                }catch (Exception exx){
                    exx.printStackTrace();
                }
                //ringtone block ends


                if (!jumpToLogin){
                    //Ordering fragment manager to ask for fragment
                    FragmentManager fragmentManager = getSupportFragmentManager();

                    //Order to perform creation, add, replace or remove fragments
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    // Both branches replace whatever is in content_frame and use plain commit,
                    // which is allowed here because onCreate runs before the state is saved.
                    Fragment_Splash newFragment = new Fragment_Splash();
                    transaction.replace(R.id.content_frame, newFragment);

                    transaction.commit();
                }else{
                    //Ordering fragment manager to ask for fragment
                    FragmentManager fragmentManager = getSupportFragmentManager();

                    //Order to perform creation, add, replace or remove fragments
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    // The jumpToLogin relaunch from onRequestPermissionsResult ends here, without
                    // the splash.
                    Fragment_Login newFragment = new Fragment_Login();
                    transaction.replace(R.id.content_frame, newFragment);

                    transaction.commit();
                }




            }
        }else{
            // Below API 23, permissions are granted at install time, so the device ID is read
            // without a runtime check, and this branch does not copy the ringtone.
            try {

                TelephonyManager telephonyManager;
                telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                myCommonClass.setImeinumber(telephonyManager.getDeviceId());

            } catch (Exception e) {
                e.printStackTrace();
            }
            //code to show the splash after a short delay starts here
            if (!jumpToLogin){
                // The Handler is bound to the main thread's looper and runs the splash transaction
                // 500 ms later; by then the activity may be finishing or may have saved its state.
                final Handler handler = new Handler();

                //Order the handler to post a delay runnable
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The isDestroyed check is made only on API 18 and up; below that, the
                        // transaction is committed without a lifecycle check.
                        if( Build.VERSION.SDK_INT >= 18 ) {
                            if (!isFinishing() && !isDestroyed()) {

                            //Ordering fragment manager to ask for fragment
                            FragmentManager fragmentManager = getSupportFragmentManager();

                            //Order to perform creation, add, replace or remove fragments
                            FragmentTransaction transaction = fragmentManager.beginTransaction();

                            Fragment_Splash newFragment = new Fragment_Splash();
                            transaction.replace(R.id.content_frame, newFragment);

                            // commitAllowingStateLoss rather than commit, because the delayed run
                            // may fall after onSaveInstanceState, where commit would throw.
                            transaction.commitAllowingStateLoss();
                        }
                        } else {

                        //Ordering fragment manager to ask for fragment
                        FragmentManager fragmentManager = getSupportFragmentManager();

                        //Order to perform creation, add, replace or remove fragments
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        Fragment_Splash newFragment = new Fragment_Splash();
                        transaction.replace(R.id.content_frame, newFragment);

                        transaction.commitAllowingStateLoss();
                    }
                    }
                }, 500);
            }else{
                // Login is shown at once, without the delay used for the splash.
                if( !isFinishing() && !isDestroyed() ) {
                //Ordering fragment manager to ask for fragment
                FragmentManager fragmentManager = getSupportFragmentManager();

                //Order to perform creation, add, replace or remove fragments
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                Fragment_Login newFragment = new Fragment_Login();
                transaction.replace(R.id.content_frame, newFragment);

                transaction.commitAllowingStateLoss();
            }
            }
        }
    }



    //copies everything from the input stream into the output stream
    public void copyFile(InputStream in, OutputStream out) throws IOException {
        Log.e("COPYFILE", "in copyfile method with "+ in);
        // Copies in 1024-byte chunks and writes only the count each read returns: a 2500-byte
        // asset is written as 1024, 1024 and 452 bytes, and then read returns -1. Neither stream
        // is closed here.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only grantResults[0] is examined; for the combined phone-and-storage request that is the
        // phone-state result, so the storage answer does not change the outcome. An empty array
        // means the request was cancelled and is treated like a refusal.
        if (requestCode == Common.READ_STATE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    TelephonyManager telephonyManager;
                    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    myCommonClass.setImeinumber(telephonyManager.getDeviceId());

                    // Relaunching with jumpToLogin true sends the new instance through the
                    // permission checks again and then straight to Fragment_Login; finish closes
                    // this instance.
                    Intent restartSwitch = new Intent(this, Activity_Main.class);
                    restartSwitch.putExtra("jumpToLogin", true);
                    restartSwitch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    restartSwitch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.startActivity(restartSwitch);
                    finish();

                } else {
                    // A refusal only shows a toast and closes this screen; the next launch runs
                    // the permission checks again.
                    Toast.makeText(this, "Please enable phone call permission to enable you to call clients",Toast.LENGTH_LONG).show();
                    finish();
                }
            } else{
                // Permission request cancelled.
                Toast.makeText(this, "Please enable phone call permission to enable you to call clients",Toast.LENGTH_LONG).show();
                finish();
            }
        }else if (requestCode == Common.STORAGE_PERMISSION_REQUEST_CODE){
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A storage grant restarts the same way as a phone-state grant, but no device
                    // ID is read here; the restarted instance reads it in onCreate.
                    Intent restartSwitch = new Intent(this, Activity_Main.class);
                    restartSwitch.putExtra("jumpToLogin", true);
                    restartSwitch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    restartSwitch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.startActivity(restartSwitch);
                    finish();


                } else {
                    Toast.makeText(this, "Please enable storage access for a custom Teke Driver ringtone",Toast.LENGTH_LONG).show();
                    finish();
                }
            } else{
                Toast.makeText(this, "Please enable storage access for a custom Teke Driver ringtone",Toast.LENGTH_LONG).show();
                finish();
            }
        }else if (requestCode == Common.READ_SMS){
            // Follows the same restart-or-finish handling as the storage request.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent restartSwitch = new Intent(this, Activity_Main.class);
                    restartSwitch.putExtra("jumpToLogin", true);
                    restartSwitch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    restartSwitch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.startActivity(restartSwitch);
                    finish();


                } else {
                    Toast.makeText(this, "Please enable storage access for a custom Teke Driver ringtone",Toast.LENGTH_LONG).show();
                    finish();
                }
            } else{
                Toast.makeText(this, "Please enable storage access for a custom Teke Driver ringtone",Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true but adds no items to the menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialogFragment) {
        // Only logs the tag of the confirmed dialog; no other action follows.
        Log.v(TAG,"positive click" + dialogFragment.getTag());
    }

    /**
     * A negative answer from CustomDialog has no effect on this screen.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialogFragment) {

    }
}
