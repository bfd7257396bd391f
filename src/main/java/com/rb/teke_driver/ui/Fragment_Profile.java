/*
 * Shows the signed-in driver's profile in editable fields, loads the stored photo as a circle into
 * the host activity's image view, and sends edits to the server. A text watcher tracks edits
 * through the static changes flag. A local broadcast drives the work: the "updateUserProfile"
 * filter calls saveUser and the "profPicSelected" filter records a newly picked picture. saveUser
 * posts the names, processServerResponse stores the accepted details in the local database, and a
 * differing picture path then leads initImageUpload to fetch an upload link that
 * sendImageMultipart posts the scaled image to in a background task. One static progress dialog
 * spans this chain, and a double tap on the export button writes the local log table to a CSV file
 * on external storage and offers to share it.
 */
package com.rb.teke_driver.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.BitmapCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.CommunicationConfig;
import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.communication.Utility_DataLoader;
import com.rb.teke_driver.communication.libraries.ConnectionDetector;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.Name_holder;
import com.rb.teke_driver.storage.DataObjects;
import com.rb.teke_driver.storage.assets_prefs.MyAssetsManager;
import com.rb.teke_driver.storage.assets_prefs.MySharedPreferences;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Much of the screen's state sits in static fields, so currentUserObj, fname, lname, changes and
 * progressDialog are shared by every instance and outlive a single view of this fragment.
 */
public class Fragment_Profile extends Fragment {



    private static final String TAG = "Fragment_Profile";
    private TextInputEditText firstnameView;
    private TextInputEditText lastnameView;
    private TextInputEditText emailView;
    private TextInputEditText mobilenoView;
    private Button logExport;

    /**
     * User record last read from the local store; getUserInfo refreshes it, its email goes into
     * each request, and its image value is the baseline that selectedImagePath is compared against
     * to decide whether a photo upload is needed.
     */
    private static DataObjects.DataObject_User currentUserObj;
    /**
     * Set by getUserInfo and reused as the record id when processServerResponse writes the updated
     * user back to the local database.
     */
    private static String currentUserId ="";
    /**
     * First and last name baselines: getUserInfo loads them from the stored user, the text watcher
     * compares the fields against them, and getUserDetails replaces them with the typed text
     * before saveUser validates them.
     */
    private static String fname;
    /**
     * Raised by the text watcher when a name field differs from its baseline and cleared only
     * after a successful local save or photo upload, so it decides whether saveUser sends names or
     * only checks the picture.
     */
    public  static boolean changes;
    /**
     * Raised when the receiver gets a non-empty picked picture path and lowered after a successful
     * upload; the upload decisions in this class compare paths rather than read this flag.
     */
    public  static boolean imageChanged;
    private static String lname;
    Name_holder name_holder = new Name_holder();
    /**
     * Starts as the stored image value and is replaced by the path of a newly picked picture; a
     * difference from currentUserObj's image value triggers the upload, and sendImageMultipart
     * decodes the file at this path.
     */
    private String selectedImagePath = "";
    /**
     * Taken from the picked-picture broadcast and sent as the filename of the multipart file part;
     * stays empty until a picture is picked.
     */
    private String selectedImageName = "";
    private Context appContext;
    private ConnectionDetector connDetector;
    private Common myCommonClass;
    public MyAssetsManager myAManager;
    /**
     * These preference helpers are static and reassigned on every onCreateView, so they always
     * refer to the context of the most recently built view.
     */
    public static MySharedPreferences mySPreferencesManager;
    public static SharedPreferences sPreferences;
    public static SharedPreferences.Editor mainEditor;



    /**
     * The framework recreates fragments through this no-argument constructor, so all setup is done
     * in onCreateView rather than here.
     */
    public Fragment_Profile() {
        // Required empty public constructor
    }
    /**
     * Single dialog used by the static show and dismiss helpers; onCreateView must create it
     * before either is called, and each step of the save-and-upload chain either leaves it open
     * for the next step or dismisses it when the chain ends.
     */
    static ProgressDialog progressDialog;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        Log.v(TAG, "Start of Settings Fragment");


        // The host activity is the context for everything below; the later casts to
        // AppCompatActivity rely on the fragment being placed in one.
        appContext = getActivity();
        connDetector = new ConnectionDetector(appContext);
        mySPreferencesManager = new MySharedPreferences(appContext);
        myAManager = new MyAssetsManager(appContext);
        sPreferences = mySPreferencesManager.getSharedPreferences();
        mainEditor = mySPreferencesManager.getMainEditor();
        // The application object is cast to Common, which supplies the database, the current user
        // lookup, the IMEI, the app version and the date formatting used in this class.
        myCommonClass = (Common) ((AppCompatActivity) appContext).getApplication();

        progressDialog = new ProgressDialog(appContext);
        // Neither a back press nor a touch outside can close the dialog, so it stays until
        // dismissProgressDialog runs.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);




        firstnameView = (TextInputEditText) view.findViewById(R.id.edit_profile_text_first_name);
        lastnameView = (TextInputEditText) view.findViewById(R.id.edit_profile_text_last_name);
        emailView = (TextInputEditText) view.findViewById(R.id.edit_profile_text_email);
        RelativeLayout pass = (RelativeLayout) view.findViewById(R.id.profilePassWrapper);
        mobilenoView = (TextInputEditText) view.findViewById(R.id.edit_profile_text_mobile_no);
        logExport = (Button) view.findViewById(R.id.dbExport);





        // Tapping the password row replaces this fragment in the content frame with
        // Fragment_Change_Password; addToBackStack(null) lets back return here, after which
        // onCreateView builds the view again.
        pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = ((AppCompatActivity)appContext).getSupportFragmentManager().beginTransaction();

                Fragment_Change_Password newFragSwapMenu = new Fragment_Change_Password();
                fragmentTransaction.replace(R.id.content_frame, newFragSwapMenu);

                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });


        // Every touch event goes to a GestureDetector and onTouch returns true, so the button's
        // ordinary click handling never runs and only a double tap does anything.
        logExport.setOnTouchListener(new View.OnTouchListener() {

            // The detector is built once for this listener and recognises the double tap from the
            // raw events handed to it in onTouch.
            private GestureDetector gestureDetector = new GestureDetector(appContext, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    Log.w("LOG", "onDoubleTap at export");

                    // the export needs write access to the external storage
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Log.e(TAG, "Permission to access storage is missing");

                        // When the permission is missing, this tap only asks for it with request
                        // code 106 and starts no export.
                        ActivityCompat.requestPermissions(
                                getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                106);

                    } else {
                        // create an async task to manage the file creation
                        AsyncTask<Void, Void, String> logExporter = new AsyncTask<Void, Void, String>() {

                            // Both are written in doInBackground and read in onPostExecute, which
                            // runs after it, to decide whether to offer sharing and which file to
                            // attach.
                            boolean successExporting = false;
                            String filePath = "";

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                // Red text with the exporting label marks the work in progress;
                                // onPostExecute restores the colour and clears the text.
                                logExport.setTextColor(Color.RED);
                                logExport.setText(appContext.getString(R.string.exporting_logs));
                            }

                            @Override
                            protected String doInBackground(Void... params) {
                                // The result starts as an error text and every branch replaces it
                                // with another non-empty message, so onPostExecute always has
                                // something to show.
                                String result = "Error exporting!";
                                try {
                                    File sd = Environment.getExternalStorageDirectory();

                                    // The export runs only when the external storage root can be
                                    // written; otherwise the result reports that storage cannot be
                                    // written.
                                    if (sd.canWrite()) {

                                        String MSG_APP_VERSION_CODE = "0.0.0";//set default version number in case the next is not possible

                                        // The shared database instance is opened here and closed
                                        // again after the cursor is closed.
                                        myCommonClass.getDB().open();
                                        // The cursor returned for 0L supplies every row written
                                        // below; when it holds no rows, no file is created.
                                        Cursor  localLogData = myCommonClass.getDB().getLogs(0L);


                                        // moveToFirst is false for an empty cursor, so that case
                                        // goes straight to the "No logs available!" result.
                                        if(localLogData.moveToFirst()){

                                            // The file name carries the user's first name, or
                                            // "User" when no current user is found.
                                            String txtMaxxUser = "User";
                                            DataObjects.DataObject_User currentUserdata = myCommonClass.fetchCurrentUser(TAG);
                                            if (currentUserdata!=null)
                                                txtMaxxUser = currentUserdata.getValue("firstName");

                                            // A failed version lookup keeps the "0.0.0" default,
                                            // so the file name can still be built.
                                            PackageInfo pInfo = null;
                                            try {
                                                pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                                                MSG_APP_VERSION_CODE = String.valueOf(pInfo.versionName);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // With first name Ann, version 1.2 and a clock of
                                            // 1,234,567 ms the name is TekeDLog_Ann_1.2_1234.csv;
                                            // dividing by 1000 gives whole seconds, so two exports
                                            // in the same second produce the same name.
                                            String msg_backupDBName = "TekeDLog_" + txtMaxxUser + "_" + MSG_APP_VERSION_CODE + "_" + (System.currentTimeMillis() / 1000) + ".csv";

                                            // open the destination file
                                            filePath = sd + File.separator + msg_backupDBName;
                                            File outFile = new File(filePath);

                                            // if file already exists, delete it
                                            if (outFile.exists()) {
                                                // A file of the same name can only come from an
                                                // export in the same second; if the delete fails,
                                                // nothing is reported and the FileWriter below
                                                // truncates the file anyway.
                                                boolean success = outFile.delete();
                                                if (success) {
                                                    Log.v(TAG, "Old Log file deleted");
                                                }

                                            }

                                            // initialise write to a CSV file
                                            CSVWriter csvWrite = new CSVWriter(new FileWriter(filePath));

                                            // write every log row; a failing row is skipped
                                            do {

                                                try {
                                                    // The stored timestamp is parsed as a long before
                                                    // formatting; a value that is not a number throws
                                                    // here, and the catch below drops only that row.
                                                    String current_RawDate = localLogData.getString(localLogData.getColumnIndex("logTimestamp"));
                                                    String current_SQLDate = myCommonClass.getMySQLDate(Long.parseLong(current_RawDate), true);


                                                    // Each CSV row has four columns in this order: row
                                                    // id, log source, log content and formatted date; no
                                                    // header row is written.
                                                    String row[] = new String[]{
                                                            localLogData.getString(localLogData.getColumnIndex("_id")),
                                                            localLogData.getString(localLogData.getColumnIndex("logSource")),
                                                            localLogData.getString(localLogData.getColumnIndex("logContent")),
                                                            current_SQLDate
                                                    };

                                                    csvWrite.writeNext(row);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            } while (localLogData.moveToNext());


                                            // close the connection to the CSV file
                                            csvWrite.close();

                                            // return success
                                            successExporting = true;
                                            // Getting here means the writer closed without error;
                                            // any exception earlier jumps to the outer catch and
                                            // leaves the generic error text and a false success
                                            // flag.
                                            Log.w(TAG, "Log Exported!");
                                            result = "Log Exported to "+filePath;

                                        }
                                        else {
                                            Log.e(TAG, "No logs available");
                                            result = "No logs available!";
                                        }


                                        // close the cursor
                                        localLogData.close();
                                        myCommonClass.getDB().close();


                                    } else {
                                        // cannot write to storage
                                        Log.e(TAG, "Error exporting db. Cannot write to storage!");
                                        result = "Cannot write to storage!";
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "Error exporting db!");
                                }

                                return result;
                            }

                            @Override
                            protected void onPostExecute(String resultToReturn) {

                                // Because every path sets a non-empty result, a toast always
                                // appears, ahead of the share offer when the export succeeded.
                                if (!TextUtils.isEmpty(resultToReturn)){
                                    Toast.makeText(appContext, resultToReturn, Toast.LENGTH_SHORT).show();
                                }

                                if (successExporting) {

                                    // The share offer appears only after a successful export and
                                    // attaches the file at filePath from the background step.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext, R.style.GeneralDialogueTheme);
                                    builder.setTitle("Logs Exported!");
                                    builder.setMessage("Would you like to share the logs?");
                                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            intent.setType("text/csv");
                                            intent.putExtra(Intent.EXTRA_SUBJECT, "Teke Driver Logs");
                                            intent.putExtra(Intent.EXTRA_TEXT, "Please find the attached logs file");
                                            // The attachment is a file URI built from the same
                                            // path the CSV was written to.
                                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                                            // resolveActivity returns null when no installed app
                                            // accepts a text/csv send, and then nothing is
                                            // started.
                                            if (intent.resolveActivity(appContext.getPackageManager()) != null) {
                                                Intent chooser = Intent.createChooser(intent, "Choose app to share:");
                                                // FLAG_ACTIVITY_NEW_TASK opens the chooser in a new
                                                // task.
                                                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                appContext.startActivity(chooser);
                                            }
                                        }
                                    });
                                    // Choosing No only closes the dialog; the file stays on
                                    // storage.
                                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    builder.show();

                                }

                                // The button's colour and text are reset on every outcome, whether
                                // the export succeeded or not.
                                logExport.setTextColor(ContextCompat.getColor(appContext,R.color.activityDark));
                                logExport.setText("");

                            }
                        };

                        // The three nulls fill the Void parameters, which doInBackground ignores.
                        logExporter.execute(null, null, null);// start the async process
                    }


                    // The value returned here has no effect, because onTouch returns true
                    // regardless of what the detector reports.
                    return super.onDoubleTap(e);
                }

            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("LOG", "Raw event: " + event.getAction() + ", (" + event.getRawX() + ", " + event.getRawY() + ")");
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });




        // currentUserObj must be set before the image and field code below; getUserInfo also sets
        // the id and name baselines that the text watchers compare against.
        currentUserObj = getUserInfo();


        //check if the user has an image stored
        selectedImagePath = currentUserObj.getValue("image");
               Log.w(TAG, "Full image path to display is: " + selectedImagePath);
        // When no image is stored, this code leaves the activity's image view as it is.
        if (!TextUtils.isEmpty(selectedImagePath)){

            try {

                // The placeholder icon shows while loading, and caching both source and decoded
                // data lets a later visit load the picture from disk.
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.ic_account_circle_white_64dp)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                // The bitmap goes into Activity_Profile.userImageView, a static view held by the
                // activity, not into a view of this fragment's layout.
                Glide.with(appContext)
                        .setDefaultRequestOptions(options)
                        .asBitmap()
                        .load(selectedImagePath)
                        .into(new BitmapImageViewTarget(Activity_Profile.userImageView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                // The load can finish after the fragment has detached; getActivity
                                // is then null and getResources would throw, so the bitmap is
                                // dropped.
                                if (getActivity() != null) {

                                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                                    // setCircular clips the bitmap to a circle so the avatar
                                    // appears round.
                                    circularBitmapDrawable.setCircular(true);
                                    Activity_Profile.userImageView.setImageDrawable(circularBitmapDrawable);
                                }
                            }

                        });

            } catch (Exception e){
                e.printStackTrace();
            }

        }





        displayUserInfo(currentUserObj);

        // The watchers are added only after displayUserInfo has filled the fields, so that filling
        // does not raise changes; each field gets its own watcher instance.
        firstnameView.addTextChangedListener(new myTextWatcher());
        lastnameView.addTextChangedListener(new myTextWatcher());






        // register dataSyncReceiver to receive messages.
        LocalBroadcastManager localBrManager = LocalBroadcastManager.getInstance(appContext);
        // Only broadcasts with this action reach dataSyncReceiver, which reads the filter extra to
        // choose its work.
        IntentFilter actionFilter = new IntentFilter("broadcastSettingsActions");
        Log.d(TAG, "Registering receiver for change in data mode");
        // The view is made again after the password screen; the receiver is registered once.
        localBrManager.unregisterReceiver(dataSyncReceiver);
        localBrManager.registerReceiver(dataSyncReceiver, actionFilter);


        return view;
    }



    /**
     * Reads the current user through the application class, records its id, first name and last
     * name in the static fields, and returns the record so callers can keep it as currentUserObj.
     * The lookup result is used without a null check, so a current user must exist when this runs.
     */
    public DataObjects.DataObject_User getUserInfo(){


        DataObjects.DataObject_User userDetails = myCommonClass.fetchCurrentUser(TAG);
        currentUserId = userDetails.getValue("_id");
        Log.v(TAG,"Next, set data from database. User Id: "+ currentUserId);


        fname = userDetails.getValue("firstName");
        lname = userDetails.getValue("lastName");

        return userDetails;
    }


    /**
     * Copies the user's names, email and phone number into the four fields, stores "first last" as
     * the client name in Name_holder and shows the same text as the app bar title. It uses
     * setText, so calling it after the watchers are attached compares the new text against the
     * baselines.
     */
    public void displayUserInfo(DataObjects.DataObject_User userDetails){

        Log.v(TAG,"Next, set data to the XML fields");


        firstnameView.setText(userDetails.getValue("firstName"));
        lastnameView.setText(userDetails.getValue("lastName"));
        emailView.setText(userDetails.getValue("email"));
        mobilenoView.setText(userDetails.getValue("phoneNumber"));

        Name_holder.setClientname(userDetails.getValue("firstName")+
                " "+userDetails.getValue("lastName"));



        //update the appbar title
        Activity_Profile.appUserTitle.setText(  userDetails.getValue("firstName") + " "+userDetails.getValue("lastName"));
    }



    /**
     * Builds the update-profile request: a random id of the configured length, the fixed app type
     * and transaction type, the IMEI and app version, the stored email, the names as typed and a
     * false phone status. fname and lname are overwritten with the typed text first, so afterwards
     * they hold the form's values rather than the stored ones.
     */
    private JSONObject getUserDetails(){

        JSONObject userDetailsJSON = new JSONObject();

        fname = firstnameView.getText().toString();
        lname = lastnameView.getText().toString();

        if (!TextUtils.isEmpty(fname)){
            if(!fname.contentEquals(firstnameView.getText().toString())){
                changes = true;
            }
        }

        if (!TextUtils.isEmpty(lname)){
            if(!lname.contentEquals(lastnameView.getText().toString())){
                changes = true;
            }
        }

        try {

            userDetailsJSON.put(CommunicationConfig.TAG_UUID, Utility_DataLoader.randomString(CommunicationConfig.TAG_UUID_LENGTH));
            userDetailsJSON.put(CommunicationConfig.TAG_APP_TYPE, "driver");
            userDetailsJSON.put(CommunicationConfig.TAG_TRANS_TYPE, "driver-update-profile");
            userDetailsJSON.put(CommunicationConfig.TAG_IMEI, myCommonClass.getImeinumber());
            userDetailsJSON.put(CommunicationConfig.TAG_APP_VERSION, myCommonClass.getAppVersionName());



            // The email comes from the stored user, not from emailView, so text typed into the
            // email field is not sent.
            userDetailsJSON.put(CommunicationConfig.TAG_EMAIL, currentUserObj.getValue("email"));
            userDetailsJSON.put(CommunicationConfig.TAG_FIRST_NAME, fname);
            userDetailsJSON.put(CommunicationConfig.TAG_LAST_NAME, lname);

            userDetailsJSON.put(CommunicationConfig.TAG_PHONE_STATUS, false);

        } catch (JSONException e) {
            // A JSONException is only printed; the partly filled object is still returned and
            // sent.
            e.printStackTrace();
        }

        return userDetailsJSON;

    }



    /**
     * Entry point for the updateUserProfile broadcast. With changes raised it validates the names
     * and posts them, leaving the rest to processServerResponse; without changes it only checks
     * whether a new picture needs uploading. Branches that end the work dismiss the progress
     * dialog, and branches that hand off keep it open.
     */
    public void saveUser(){
        Log.w(TAG, "Start of saveUser method");
        final JSONObject userDetails = getUserDetails();


          if(changes){
              // Trimming affects the emptiness check and later reads of fname and lname;
              // userDetails was built before this and holds the names as typed.
              if (!TextUtils.isEmpty(fname))
                  fname = fname.trim();
              if (!TextUtils.isEmpty(lname))
                  lname = lname.trim();

              // A name made only of spaces trims to empty and is refused; the error always appears
              // on the first name field, whichever name is empty.
              if(TextUtils.isEmpty(fname) || TextUtils.isEmpty(lname)) {
                  firstnameView.setError("Name cannot be empty");
                  firstnameView.requestFocus();
                  dismissProgressDialog();
              }

              else {

                  try {

                      // Without a connection nothing is posted; the toast and dismiss below end
                      // the attempt.
                      if (connDetector.isConnectedToInternet()) {

                          Map<String, String> keyMap = new HashMap<>();


                          // The whole request JSON travels as one string value under the
                          // request-data key.
                          keyMap.put(CommunicationConfig.COMM_REQUESTDATA, userDetails.toString());

                          // The dialog opens before the request and stays up until an error
                          // branch, processServerResponse or the photo upload step closes it.
                          showProgressDialog("Please wait...");

                          // The request goes through the shared HTTPUtility under the call name
                          // updateProfile as a POST, and the listener receives the raw response
                          // string.
                          HTTPUtility.getInstance().openConnection("updateProfile", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, keyMap, new Common.ResponseListener<String>() {
                              @Override
                              public void getResult(String response) {

                                  String errorStatus = "";
                                  try {

                                      //check if response is a array or object
                                      Object json = new JSONTokener(response).nextValue();
                                      if (json instanceof JSONObject) {
                                          JSONObject jsonObject = new JSONObject(response);
                                          errorStatus = jsonObject.getString("status");

                                          // "00" is the only success status here;
                                          // processServerResponse checks result and status again
                                          // before saving.
                                          if (errorStatus != null && errorStatus.equals("00")) {
                                              // generic save

                                              processServerResponse(response);

                                          } else {
                                              //End of Error status trace

                                              dismissProgressDialog();

                                              Log.e(TAG, "Generic error with status: " + errorStatus);

                                              //if status has failed but message body included
                                              try {
                                                  // A failed response may carry message.body; when it
                                                  // is missing or malformed, the fallback toast shows
                                                  // the status instead.
                                                  String messageX = jsonObject.getJSONObject("message").getString("body");
                                                  Toast.makeText(appContext, messageX, Toast.LENGTH_SHORT).show();
                                              } catch (Exception e) {
                                                  Toast.makeText(appContext, "Error occurred with status" + errorStatus + " Please retry.", Toast.LENGTH_SHORT).show();
                                              }

                                          }
                                      } else {
                                          Log.e(TAG, "Response is not an object: " + response);
                                          dismissProgressDialog();

                                          Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                                      }

                                  } catch (Exception dx) {
                                      dx.printStackTrace();
                                      Log.e(TAG, "Error occurred with status: " + errorStatus);
                                      dismissProgressDialog();
                                  }

                              }
                          });

                      } else {
                          Toast.makeText(appContext, "No internet connection", Toast.LENGTH_SHORT).show();
                          dismissProgressDialog();
                      }

                  } catch (Exception t) {
                      t.printStackTrace();
                  }

              }





          }

          else {
              // With no name changes, a picked picture alone still starts the upload chain;
              // matching paths end with the "No changes made!" toast.
              if (!currentUserObj.getValue("image").equals(selectedImagePath)){
                        //image changed. call img upload process
                  initImageUpload();
              }

              else {
                  Log.e(TAG, "No change made whatsoever. Not even image");
                  dismissProgressDialog();
                  Toast.makeText(myCommonClass, "No changes made!", Toast.LENGTH_SHORT).show();
              }

          }


    }


    /**
     * Static so the network callbacks can use it. It sets the message even when the dialog is
     * already open, installs empty cancel and dismiss listeners that replace earlier ones, and
     * shows the dialog only when hidden; an exception from show is printed and ignored.
     * progressDialog must already exist.
     */
    public static void showProgressDialog(String message){
        progressDialog.setMessage(message);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        if(!progressDialog.isShowing()){
            try{progressDialog.show();} catch(Exception e){e.printStackTrace();}
        }
    }



    /**
     * Does nothing when the dialog is null or hidden, so every failure branch can call it without
     * checking first.
     */
    private static void dismissProgressDialog(){
        if(progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }




    /**
     * Runs after saveUser's status check. It requires result OK and status 00, writes a user
     * record built from the form fields to the local database, refreshes the baselines, then
     * either starts the photo upload or dismisses the dialog and leaves the screen. Every failure
     * dismisses the dialog and shows the same not-saved toast.
     */
    public void processServerResponse(final String response){

        Log.d(TAG, "Process Server Response from: updateProfile Raw Response Log In Request: \n "+response);


        // An empty response or the generic error constant is rejected before any parsing.
        if (!TextUtils.isEmpty(response) && !response.equals(CommunicationConfig.ERROR_GENERIC)){
            try{

                final JSONObject initialResponse = new JSONObject(response);

                // Check if "result" is passed back from the server
                if (initialResponse.has("result")){
                    if (initialResponse.getString("result").contentEquals("OK")) {
                        if (initialResponse.getString("status").contentEquals("00")) {

                            //refresh the time of update locally
                            String stampVal = String.valueOf(System.currentTimeMillis());

                            DataObjects.DataObject_User userForSave;


                            //save locally what was input, not what the server returned
                            userForSave = new DataObjects.DataObject_User(currentUserId,
                                         firstnameView.getText().toString(),
                                         "",
                                         lastnameView.getText().toString(),
                                         mobilenoView.getText().toString(),
                                         emailView.getText().toString(),
                                         lastnameView.getText().toString(),
                                         currentUserObj.getValue("password"),
                                         currentUserObj.getValue("image"),
                                         currentUserObj.getValue("cabCompany"),
                                         currentUserObj.getValue("plateNumber"),
                                         "1","","",
                                         stampVal);


                            Log.w(TAG, "details saved online; now save locally. Last name: " + userForSave.getValue("lastName"));


                            long newUserLocal;
                            // Open, save and close run back to back on the shared database
                            // instance; a result of -1 means the save failed.
                            myCommonClass.getDB().open();
                            newUserLocal = myCommonClass.getDB().saveUser(userForSave);
                            myCommonClass.getDB().close();


                            if (newUserLocal != -1) {

                                // Clearing changes before the photo step means a later saveUser
                                // will not resend the names if only the upload fails.
                                changes = false;
                                // Reloading the user also resets fname and lname from the saved
                                // record.
                                currentUserObj = getUserInfo();


                                // The server's message body is shown when present; a malformed
                                // message is only printed.
                                if (initialResponse.has("message")) {
                                    try {
                                        Toast.makeText(appContext, initialResponse.getJSONObject("message").getString("body"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }


                                Log.w(TAG, "Compare image paths. Stored: "+ currentUserObj.getValue("image")+  " vs " + selectedImagePath);

                                // currentUserObj now holds the saved record, whose image was
                                // copied from the old one, so a picked picture still differs here
                                // and the upload starts with the dialog left open.
                                if (!currentUserObj.getValue("image").equals(selectedImagePath)){
                                    //image changed. call img upload process
                                    initImageUpload();
                                }
                                else {
                                    // With no picture to upload, the chain ends here: the dialog
                                    // closes and the back press leaves the profile screen.
                                    dismissProgressDialog();

                                    ((AppCompatActivity)appContext).onBackPressed();
                                }



                            } else {
                                //Local save failed
                                dismissProgressDialog();

                                Toast.makeText(appContext, "User Details not saved!", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            //Unexpected status
                            dismissProgressDialog();

                            Toast.makeText(appContext, "User Details not saved!", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        //Generic server error
                        dismissProgressDialog();

                        Toast.makeText(appContext, "User Details not saved!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    //Invalid server response
                    dismissProgressDialog();

                    Toast.makeText(appContext, "User Details not saved!", Toast.LENGTH_SHORT).show();
                }



            }

            catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "onResponse: Exception thrown connecting to Internet.");
                dismissProgressDialog();

                Toast.makeText(appContext, "User Details not saved!", Toast.LENGTH_SHORT).show();
            }

        }


        else {
            //Null or Invalid response
            try{
                dismissProgressDialog();

                Toast.makeText(appContext, "User Details not saved!", Toast.LENGTH_SHORT).show();

            } catch (Exception e){
                e.printStackTrace();
            }

        }

    }

    /**
     * First step of the photo upload: asks the server, using the common request data for
     * driver-upload-photo, for a link to post the image to, and hands that link to
     * sendImageMultipart. The dialog opened here or by saveUser stays up through both steps; each
     * failure closes it with a toast.
     */
    private void initImageUpload() {
        Log.w(TAG, "Start of initImageUpload method");

        if(connDetector.isConnectedToInternet()) {

            Map<String, String> keyMap = new HashMap<>();


            JSONObject jsonValue = Utility_DataLoader.getInstance().populateCommonData("driver-upload-photo");

            keyMap.put(CommunicationConfig.COMM_REQUESTDATA, jsonValue.toString());

            // When the dialog is already open from the profile save, only a toast announces the
            // upload, so the same dialog carries on.
            if (progressDialog != null && progressDialog.isShowing()) {
                Toast.makeText(appContext, "Uploading photo...", Toast.LENGTH_SHORT).show();
            } else {
                showProgressDialog("Uploading photo...");
            }

            HTTPUtility.getInstance().openConnection("uploadProfileImage", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, keyMap, new Common.ResponseListener<String>() {


                @Override
                public void getResult(String response) {

                    String errorStatus = "";
                    try {

                        //check if response is an object
                        Object json = new JSONTokener(response).nextValue();
                        if (json instanceof JSONObject) {
                            JSONObject jsonObject = new JSONObject(response);
                            errorStatus = jsonObject.getString("status");

                            // On status 00 the upload link is read from the data field;
                            // sendImageMultipart closes the dialog when its upload finishes.
                            if (errorStatus != null && errorStatus.equals("00")) {

                                String upload_uri = jsonObject.getString("data");
                                Log.w(TAG, "Upload link to use is: "+ upload_uri);
                                sendImageMultipart(upload_uri);




                            } else {
                                //End of Error status trace

                                dismissProgressDialog();

                                Log.e(TAG, "Generic error with status: " + errorStatus);

                                //if status has failed but message body included
                                try {
                                    String messageX = jsonObject.getJSONObject("message").getString("body");
                                    Toast.makeText(appContext, messageX, Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(appContext, "Photo Upload failed! Please retry", Toast.LENGTH_SHORT).show();
                                }

                            }
                        } else {
                            Log.e(TAG, "Response is not an object: " + response);
                            dismissProgressDialog();

                            Toast.makeText(appContext, "Photo Upload failed! Please retry", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception dx) {
                        dx.printStackTrace();
                        Log.e(TAG, "Error occurred with status: " + errorStatus);
                        dismissProgressDialog();

                        Toast.makeText(appContext, "Photo Upload failed! Please retry", Toast.LENGTH_SHORT).show();
                    }


                }
            });

        }
        else {
            // Dismissing here also closes a dialog left open by the profile save step.
            dismissProgressDialog();
            Toast.makeText(appContext, "No internet connection", Toast.LENGTH_SHORT).show();
        }

    }



    /**
     * Marks the form as changed once either name differs from its baseline. It only sets changes
     * to true, so editing a name back leaves the flag raised, and an empty baseline is never
     * compared: with baseline Ann, typing Anna raises changes, but with no stored first name,
     * first name edits raise nothing.
     */
    private class myTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (!TextUtils.isEmpty(fname)){
                if(!fname.contentEquals(firstnameView.getText().toString())){
                    changes = true;
                }
            }

            if (!TextUtils.isEmpty(lname)){
                if(!lname.contentEquals(lastnameView.getText().toString())){
                    changes = true;
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {


        }
    }









    /**
     * Second step of the photo upload, run in an AsyncTask. The background part decodes the picked
     * file, shrinks it to about 300,000 bytes of bitmap memory when larger, encodes it as PNG and
     * posts it with the user's email as a multipart form to linkToUse. onPostExecute closes the
     * dialog and, on status 00, stores the returned link as the user's image.
     */
    private void sendImageMultipart(final String linkToUse) {

        Log.v(TAG, "Start of sendImageMultipart method");


        AsyncTask<String, Void, String> heavyOperations = new AsyncTask<String, Void, String>() {




            @Override
            protected String doInBackground(String... print) {
                // Stays empty when the request fails before a response code is read.
                String responseToReturn ="";

                StringBuffer response = null;
                int responseCode = -1;

                String crlf = "\r\n";
                String twoHyphens = "--";
                // The same boundary string goes into the Content-Type header, before each part and
                // into the closing marker, so all of them must match.
                String boundary =  "*****" +Long.toString(System.currentTimeMillis())+ "*****";




                // Form fields sent after the file part; only the stored email is added.
                Map<String,String> aboveMap = new HashMap <> (1);

                aboveMap.put(CommunicationConfig.TAG_EMAIL, currentUserObj.getValue("email"));


                DataOutputStream dos = null;
                // The image bytes are copied to the connection in chunks of at most 1,048,576
                // bytes.
                int maxBufferSize = 1024 * 1024;



                int i = 0;



                try {
                    URL url = new URL(linkToUse);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();



                    // decodeFile returns a bitmap in memory, so the size checks below measure
                    // pixel memory rather than file size.
                    Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath);
                    Log.e(TAG, "Image path to upload: " + bitmap);
                    Log.d(TAG, "Image to upload decoded to initial size (KB): " + BitmapCompat.getAllocationByteCount(bitmap));


                    // scale the image down if it is greater than the allowed size
                    int allocationByteSize = 300000;// allow to upload 300KB in size


                    // The check and the loop below both count allocated bytes.
                    if(BitmapCompat.getAllocationByteCount(bitmap) > allocationByteSize) {
                        i =1;
                        while (true) {

                            // Byte count of the bitmap shrunk by i on each side, compared against
                            // the same 300000 limit. For 2000x1500 at 4 bytes a pixel (12,000,000
                            // bytes): i=6 gives 333,333 and i=7 gives 244,898, so the loop stops
                            // with i=7. It always ends because the count falls as i grows.
                            double byteCount = BitmapCompat.getAllocationByteCount(bitmap) * (1 / Math.pow(i, 2));
                            // increase the scale factor until the byte count fits
                            if(byteCount > allocationByteSize) {
                                i++;
                                continue;
                            }


                            Log.d(TAG, "scale factor = "+i);

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality argument 0 has no effect; these
                            // bytes are decoded again below with subsampling.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);

                            byte[] bitmapData = baos.toByteArray();

                            ByteArrayInputStream bis = new ByteArrayInputStream(bitmapData);

                            if (i > 1) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // BitmapFactory rounds inSampleSize down to a power of two, so i=7
                                // gives 6, then 4, and 2000x1500 decodes as 500x375 (750,000
                                // bytes); since i-1 still failed the loop test, this decode stays
                                // above the target and the resize below brings it down.
                                options.inSampleSize = i - 1;


                                Bitmap compressedBitmap = BitmapFactory.decodeStream(bis, null, options);
                                int scaledHeight = compressedBitmap.getHeight(), scaledWidth = compressedBitmap.getWidth();



                                Log.d(TAG, "1st scale operation dimensions - width: "+ scaledWidth +" height: "+ scaledHeight);

                                // rescale to the allowed byte count keeping the aspect ratio
                                double aspectRatio = scaledWidth /(double)scaledHeight;
                                double bytesPerPixel = BitmapCompat.getAllocationByteCount(compressedBitmap) / ((double) scaledWidth * scaledHeight);
                                // The first decode only shrinks roughly, so this step resizes to
                                // about allocationByteSize bytes while keeping the shape.
                                // targetSide becomes the height and the width is that height times
                                // the aspect ratio. A 4:3 image at 4 bytes a pixel gives
                                // sqrt(75000 / 1.333), about 237 high and 316 wide, which is
                                // 74,892 pixels or 299,568 bytes, whatever size the first decode
                                // returned.
                                double targetSide = Math.sqrt(allocationByteSize / bytesPerPixel / aspectRatio);
                                int targetHeight = (int) targetSide;
                                int targetWidth = (int) (targetSide / scaledHeight * scaledWidth);
                                bitmap = Bitmap.createScaledBitmap(compressedBitmap, targetWidth, targetHeight, true);
                                // The intermediate bitmap is released once the scaled copy exists;
                                // from here bitmap refers to that copy.
                                compressedBitmap.recycle();

                            }



                            break;
                        }
                    }



                    Log.d(TAG, "TO UPLOAD IMAGE OF SIZE(KB): " + BitmapCompat.getAllocationByteCount(bitmap));

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // These PNG bytes are what get sent, and their size differs from the
                    // 300,000-byte bitmap memory figure used for scaling.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);

                    byte[] bitmapData = stream.toByteArray();
                    ByteArrayInputStream bis = new ByteArrayInputStream(bitmapData);
                    ByteArrayInputStream bs = bis;


                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);

                    connection.setRequestMethod("POST");
                    // The Content-Type header announces the boundary that separates the parts
                    // written below.
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);


                    dos = new DataOutputStream(connection.getOutputStream());


                    // The file part opens with the boundary line and names the form field "file"
                    // with selectedImageName as filename; the blank line written below separates
                    // these headers from the image bytes.
                    dos.writeBytes(twoHyphens + boundary  + crlf);
                    dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + selectedImageName + "\"" + crlf);

                    dos.writeBytes("Content-Type : multipart/form-data; boundary=" + boundary + crlf);
                    dos.writeBytes("Content-Transfer-Encoding: binary" + crlf);

                    dos.writeBytes(crlf);

                    //from here on, is filedata
                    int bytesAvailable = bs.available();
                    // The byte stream reports exactly the bytes still unread, so each pass copies
                    // up to 1 MiB and the loop ends once nothing remains, because a zero-length
                    // read returns 0.
                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    byte[] buffer = new byte[bufferSize];


                    int bytesRead = bs.read(buffer, 0, bufferSize);
                    while (bytesRead > 0) {
                        dos.write(buffer, 0, bufferSize);
                        bytesAvailable = bs.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = bs.read(buffer, 0, bufferSize);

                    }

                    //mark end of file feed
                    dos.writeBytes(crlf);


                    //Now start adding any other values
                    for (String key : aboveMap.keySet()) {

                        // Each extra field becomes its own part: a boundary line, a
                        // Content-Disposition naming the key, a blank line and the value.
                        String value = aboveMap.get(key);

                        dos.writeBytes(twoHyphens + boundary + crlf);
                        dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + crlf);
                        dos.writeBytes(crlf);
                        dos.writeBytes(value);

                        dos.writeBytes(crlf);
                    }


                    // The closing boundary ends with two extra hyphens, which tells the server
                    // that no more parts follow.
                    dos.writeBytes(twoHyphens + boundary + twoHyphens);//mark the end of all data

                    System.out.println("\nSending 'POST' request to URL : " + linkToUse);


                    // getResponseCode sends the request and waits for the server's status line.
                    responseCode = connection.getResponseCode();

                    System.out.println("Response Code : " + responseCode);


                    BufferedReader in = null;
                    // getInputStream throws for error statuses; the reader then stays null and the
                    // response becomes the numeric code.
                    try {
                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    } catch (Exception e) {
                        e.printStackTrace();

                    }


                    response = new StringBuffer();
                    String inputLine;

                    if (in != null){
                        // Lines are appended without separators, so a multi-line body arrives
                        // joined into one string.
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();
                    } else {
                        response.append(String.valueOf(responseCode));
                    }

                    // print result
                    dos.flush();
                    dos.close();

                    System.out.println(response.toString());

                } catch (Exception ex) {
                    //Exception handling
                    ex.printStackTrace();
                }



                // Preference order: the body text, then the status code as text, then empty when
                // the request failed before a code was read.
                if(!TextUtils.isEmpty(response)){
                    responseToReturn  = response.toString();
                }
                else if (responseCode != -1){
                    responseToReturn  = String.valueOf(responseCode);
                }


                return responseToReturn;
            }



            @Override
            protected void onPostExecute(final String responseX){
                super.onPostExecute(responseX);

                Log.v(TAG, "Response from upload is: "+ responseX);

                // The dialog is closed first, so every outcome below leaves it hidden.
                dismissProgressDialog();
                try{
                    if(!TextUtils.isEmpty(responseX)){


                        Object json = new JSONTokener(responseX).nextValue();
                        if (json instanceof JSONObject){
                            final JSONObject jsonObject = new JSONObject(responseX);
                            String errorStatus = jsonObject.getString("status");

                            if (errorStatus!=null && errorStatus.equals("00")){

                                // A success response must carry both link and message; if either
                                // is missing, getString throws, the outer catch prints it, and no
                                // toast appears.
                                String uploadedLink = jsonObject.getString("link");
                                String message = jsonObject.getString("message");



                                try{
                                    // The returned record replaces currentUserObj and getUserInfo
                                    // refreshes the id and name baselines; a failure here is
                                    // printed and the screen still closes below.
                                    currentUserObj  = currentUserObj.saveValue(myCommonClass, "image", uploadedLink);
                                    getUserInfo();
                                } catch (Exception e){
                                    e.printStackTrace();
                                }

                                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();

                                // Both flags are reset only after a successful upload.
                                changes = false;
                                imageChanged = false;

                                //now go back to the previous screen
                                ((AppCompatActivity)appContext).onBackPressed();

                            } else {
                                Log.e(TAG, "Generic error with status: "+ errorStatus + " and message: "+ responseX);
                                Toast.makeText(appContext, "Error occurred with status"+ errorStatus, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Log.e(TAG, "Response is not an object: "+ responseX);
                            Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Log.e(TAG, "Response is empty");

                        Toast.makeText(appContext, "Error! Please retry.", Toast.LENGTH_SHORT).show();
                    }


                } catch (Exception e){
                    e.printStackTrace();
                }



            }



        };

        try{
            heavyOperations.execute();
        } catch (Exception e){
            e.printStackTrace();
        }


    }



    /**
     * Marks this fragment as active in the activity's static field and calls invalidateOptionsMenu
     * so the activity builds its options menu again.
     */
    @Override
    public void onStart() {
        super.onStart();

        Activity_Profile.activeFragment = "fragProfile";

        //makes the options menu appear again
        ((AppCompatActivity)appContext).invalidateOptionsMenu();

    }

    @Override
    public void onStop() {
        super.onStop();
    }





    @Override
    public void onResume() {
        super.onResume();

        // The app bar is expanded only while the activity's active-fragment marker, set in
        // onStart, still names this fragment.
        if (Activity_Profile.activeFragment.equals("fragProfile")){

            //keep the top appbar expanded while this fragment is shown
            Activity_Profile.appBar.setExpanded(true);

        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Unregisters the receiver through the activity context captured in onCreateView, the same
     * manager it was registered with.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister dataSyncReceiver when this fragment is not in use.
        LocalBroadcastManager localBroadcastManager;
        Log.w(TAG, "Next,unregister the dataSyncReceiver");
        localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
        localBroadcastManager.unregisterReceiver(dataSyncReceiver);

    }


    /**
     * This receiver processes the settings broadcasts sent to this fragment
     */

    private BroadcastReceiver dataSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "onReceive at broadcast receiver");
            // A broadcast without extras is only logged.
            Bundle b = intent.getExtras();

            if (b != null) {
                String filter = b.getString("filter");


                Log.w(TAG, "Filter type received is: " + filter);


                // An empty or missing filter does nothing, and unknown filters fall to the default
                // case.
                if (!TextUtils.isEmpty(filter)) {

                    switch (filter) {

                        // This filter needs no data from the sender, because saveUser reads the
                        // fields and the static state.
                        case "updateUserProfile":

                            //push the profile changes to the server
                            saveUser();

                            break;


                        case "profPicSelected":

                            // The picture's path comes from itemGeneralData and its name from
                            // itemId; they feed the path comparison in saveUser and the upload in
                            // sendImageMultipart.
                            selectedImagePath = b.getString("itemGeneralData");
                            selectedImageName = b.getString("itemId");


                            if (!TextUtils.isEmpty(selectedImagePath)) {

                                imageChanged = true;

                            }

                            break;

                        default:
                            break;

                    }




                }

            } else {
                Log.e(TAG, "bundle is null ");
            }

        }
    };


}
