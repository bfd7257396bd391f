/*
 * Hosts the profile settings screen. onCreate fills static references to views and preference
 * helpers, sets up the toolbar, and puts a Fragment_Profile into content_frame. Saving is asked
 * for by sending the local broadcast "broadcastSettingsActions" with filter "updateUserProfile",
 * either from the save menu item or from the unsaved-changes dialog on back press. The photo flow
 * goes from the FAB to pickImage, then to a gallery or camera intent, then to onActivityResult and
 * saveImage. The saved path is broadcast with filter "profPicSelected" and shown as a circle
 * through Glide. The static activeFragment decides which branches the back, save and menu code
 * take.
 */
package com.rb.teke_driver.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.kissdevs.imagepicker.features.KDImagePicker;
import com.rb.teke_driver.R;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.controllers.libraries.ExceptionHandler;
import com.rb.teke_driver.storage.assets_prefs.MyAssetsManager;
import com.rb.teke_driver.storage.assets_prefs.MySharedPreferences;
import com.rb.teke_driver.ui.components.SimpleDialogue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Activity that holds the profile and password fragments. Most of its fields are static, so other
 * classes can reach the views and preference helpers of the most recently created instance.
 */
public class Activity_Profile extends AppCompatActivity{

    private static final String TAG="Activity_Profile";
    /**
     * Tag values compared against activeFragment. Only Frag_Profile turns on the save item and the
     * unsaved-changes check.
     */
    public static final String Frag_Profile = "fragProfile";
    public static final String Frag_Password = "fragChangePasword";

    /**
     * Shared, static screen selector that starts as Frag_Profile. onBackPressed,
     * onOptionsItemSelected, onCreateOptionsMenu and onPrepareOptionsMenu all branch on it, so it
     * must name the fragment currently visible.
     */
    public static String activeFragment = Frag_Profile;

    /**
     * Set to this activity in onCreate. It is later cast to AppCompatActivity to get the
     * Application and to request permissions.
     */
    private Context appContext;
    /**
     * Text placed on the support action bar by setupToolBar.
     */
    private String topTitle = "Settings";

    private FloatingActionButton fabUserPic;

    /**
     * These static view references are set in onCreate and point at the views of the latest
     * instance of this activity.
     */
    public static TextView appUserTitle;
    public static ImageView userImageView;
    public static Toolbar myToolbar;
    public static AppBarLayout appBar;
    static View snackBarView;

    /**
     * Kept from onCreate so onBackPressed can inflate the confirm dialog layout.
     */
    private LayoutInflater globalLayoutInflater;

    //Storage and data related
    public static Common applicationClass;
    //SharedPreference Management Class
    public static MySharedPreferences mySPreferencesManager;
    //Assets Management
    public static MyAssetsManager myAManager;

    //SharedPreferences related
    public static SharedPreferences sPreferences;
    public static SharedPreferences.Editor mainEditor;

    private static Bundle receivedBundle;

    /**
     * Request code for the gallery pick. onActivityResult uses it to choose the branch that reads
     * a content Uri.
     */
    private static final int SELECT_FILE_IMAGE = 0;
    /**
     * Request code for the camera capture. onActivityResult uses it to choose the branch that
     * reads the thumbnail from the extras.
     */
    private static final int CAMERA_REQUEST = 1;
    /** This has the value 1, the same as CAMERA_REQUEST. */
    private static int SELECT_FILE_PROF_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The order matters here. setContentView must run before any findViewById, and myToolbar
        // must be found before setupToolBar passes it to setSupportActionBar.
        super.onCreate(savedInstanceState);

        //Exception Handling
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
                Activity_Profile.this));

        setContentView(R.layout.activity_profile);

        appContext = this;

        globalLayoutInflater = getLayoutInflater();
        // The Application object is read through appContext cast back to an activity, so this only
        // works while appContext is this activity.
        applicationClass  = (Common) ((AppCompatActivity) appContext).getApplication();
        mySPreferencesManager = new MySharedPreferences(appContext);
        myAManager = new MyAssetsManager(appContext);
        sPreferences = mySPreferencesManager.getSharedPreferences();
        mainEditor = mySPreferencesManager.getMainEditor();

        appBar = (AppBarLayout) findViewById(R.id.appBar);
        myToolbar = (Toolbar) findViewById(R.id.appToolbarHuge);
        snackBarView = findViewById(R.id.coordinator_layout);
        userImageView = findViewById(R.id.userImage);
        fabUserPic = (FloatingActionButton) findViewById(R.id.fabUserPic);
        // Tapping the FAB opens the gallery-or-camera chooser in pickImage.
        fabUserPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                pickImage();
            }
        });
        appUserTitle = findViewById(R.id.appUserTitle);

        //Setup up the toolbar
        setupToolBar();

        /***** Launch Fragments *******/
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment fragProfile = new Fragment_Profile();

        // replace rather than add, so any fragment already in content_frame, such as one restored
        // after recreation, is swapped for a fresh Fragment_Profile.
        fragmentTransaction.replace(R.id.content_frame, fragProfile );

        // commit is asynchronous, so the fragment is attached after onCreate returns, not at this
        // line.
        fragmentTransaction.commit();

    }

    /************** Manage Toolbar **************/
    public void setupToolBar(){
        // Must come before getSupportActionBar, which otherwise returns null and skips the title
        // and up-arrow setup.
        setSupportActionBar(myToolbar);
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(topTitle);
                getSupportActionBar().setHomeButtonEnabled(false); // enable ability to interact with icon
                // The up arrow sends the item id android.R.id.home, which onOptionsItemSelected
                // routes to onBackPressed.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button / premade icon
            }
        }catch(Exception i){
            i.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // Holds the superclass result for items this method does not handle itself.
        boolean built = false;
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.v(TAG, "Calling back press next");
                // Sends the toolbar arrow through onBackPressed, so it gets the same
                // unsaved-changes check as the hardware back key.
                onBackPressed();
                return true;

            case R.id.action_save:
                try{
                    // The save item does nothing unless the profile fragment is active, but it
                    // still returns true, so the click counts as handled.
                    if(activeFragment.equals(Frag_Profile)){
                        Fragment_Profile.showProgressDialog("Please wait...");
                        // The keyboard is hidden using the focused view's window token. A new View
                        // stands in when nothing has focus, so the call always has a view to read
                        // a token from.
                        View view = this.getCurrentFocus();
                        // if nothing is currently
                        // focused, then create new one
                        if (view == null) {
                            view = new View(this);
                        }
                        InputMethodManager imm = (InputMethodManager) this.
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        // Update profile
                        Log.e(TAG, "Send profile update broadcast");
                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
                        // Receivers must register for the action "broadcastSettingsActions" and
                        // tell requests apart by the "filter" extra. Here the value is
                        // "updateUserProfile".
                        Intent broadcastProfile = new Intent("broadcastSettingsActions");
                        broadcastProfile.putExtra("filter", "updateUserProfile");
                        broadcastManager.sendBroadcast(broadcastProfile);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                return true;//No further processing is needed

            default:
                built = super.onOptionsItemSelected(item);

        }

        return built;
    }

    @Override
    public void onBackPressed(){
        Log.e(TAG, "On back pressed");
        // Only the profile fragment is checked for unsaved edits. Every other fragment goes
        // straight to the default back behaviour.
        if(activeFragment.equals(Frag_Profile)){
            // Either flag in Fragment_Profile, for text changes or for a new image, is enough to
            // show the save prompt.
            if(Fragment_Profile.changes || Fragment_Profile.imageChanged){
                final SimpleDialogue simpleConfirmDialog = new SimpleDialogue(Activity_Profile.this);
                // The dialog cannot be cancelled or dismissed by an outside touch, so the user
                // must press Yes or No.
                simpleConfirmDialog.setCancelable(false);
                simpleConfirmDialog.setCanceledOnTouchOutside(false);
                simpleConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                ViewGroup viewGroup = (ViewGroup) findViewById(R.id.coordinator_layout);
                // The view is inflated against the coordinator layout only for its layout params.
                // With attachToRoot false it is not added there, and the parent check below makes
                // sure setContentView gets a view with no parent.
                View dialogView = globalLayoutInflater.inflate(R.layout.form_general_confirm, viewGroup, false);
                try {
                    if (dialogView.getParent() != null) {
                        ((ViewGroup)dialogView.getParent()).removeView(dialogView);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                //prepare the message to show
                TextView texttitle =(TextView) dialogView.findViewById(R.id.titleView);
                texttitle.setText("Do you want to \nSave changes first?");

                Button yesButton = (Button)dialogView.findViewById(R.id.yesView);
                Button noButton = (Button)dialogView.findViewById(R.id.noView);

                noButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        if(simpleConfirmDialog.isShowing()){
                            simpleConfirmDialog.dismiss();
                        }
                        //Clear all changes
                        Fragment_Profile.changes = false;
                        Fragment_Profile.imageChanged = false;
                        //Now back press
                        Activity_Profile.this.onBackPressed();
                    }

                });

                yesButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // Yes only dismisses the dialog and asks for a profile update. It does not
                        // leave the screen, and this method leaves the change flags as they are.
                        simpleConfirmDialog.dismiss();
                        // Update profile
                        Log.e(TAG, "Send profile update broadcast");
                        LocalBroadcastManager broadcastManagerProfileUpdate = LocalBroadcastManager.getInstance(appContext);
                        Intent broadcastProfileUpdate = new Intent("broadcastSettingsActions");
                        broadcastProfileUpdate.putExtra("filter", "updateUserProfile");
                        broadcastManagerProfileUpdate.sendBroadcast(broadcastProfileUpdate);
                    }
                });

                simpleConfirmDialog.setContentView(dialogView);
                if(simpleConfirmDialog.getWindow() != null){
                    // A transparent window background lets the inflated layout's own shape show
                    // instead of the default dialog frame.
                    simpleConfirmDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                }
                if(!simpleConfirmDialog.isShowing()){
                    simpleConfirmDialog.show();
                }


            }else{
                //No changes
                super.onBackPressed();

            }
        }else{
            //Other fragments
            super.onBackPressed();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        // Sets the first visibility of the save item. onPrepareOptionsMenu repeats the same rule
        // every time the menu is prepared.
        MenuItem finishMenu = menu.findItem(R.id.action_save);
        Log.w(TAG, "manage menu items. Active fragment is: "+activeFragment);
        if(activeFragment.equals(Frag_Profile)){
            finishMenu.setVisible(true);
        }else{
            finishMenu.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        try{
            // The menu is cleared before it is inflated again. Without the clear, each preparation
            // would add a second copy of every item, and re-inflating makes the save item's
            // visibility follow the current activeFragment.
            menu.clear();
            getMenuInflater().inflate(R.menu.menu_profile, menu);
            Log.w(TAG, "manage menu items. Active fragment is: "+activeFragment);
            if(activeFragment.equals(Frag_Profile)){
                MenuItem finishMenu = menu.findItem(R.id.action_save);
                finishMenu.setVisible(true);
            }else{
                menu.findItem(R.id.action_save).setVisible(false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
    ***********************Pick image from gallery or take photo*********
     */
    public void pickImage(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select photo ");
        String[] pictureDialogItems = {
                "Select photo from gallery", "Capture photo from camera"};
        // The value of which is the position in pictureDialogItems: 0 opens the gallery and 1
        // opens the camera. Any other value does nothing.
        builder.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                choosePhotoFromGallary();
                                break;
                            case 1:
                                takePhotoFromCamera();
                                break;
                        }
                    }
                });
        builder.show();
    }

    public void choosePhotoFromGallary(){
        // An ACTION_PICK on the external images collection returns the chosen image as a content
        // Uri in data.getData().
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(intent, SELECT_FILE_IMAGE);
    }

    private void takePhotoFromCamera() {

        // If camera permission is missing, this call only asks for it and does not start the
        // capture. The user has to choose the camera option again after granting.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        Common.CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            // CAMERA_REQUEST sends the result to the camera branch of onActivityResult, which
            // reads the thumbnail from the extras.
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, CAMERA_REQUEST);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled result returns early. Any other result code carries on to the
        // request-code branches.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // Gallery picks come back under SELECT_FILE_IMAGE and camera captures under CAMERA_REQUEST.
        if (requestCode == SELECT_FILE_IMAGE) {

            // A gallery result with no Intent is ignored without any message.
            if(data != null){
                Uri selectedImage = data.getData();
                Log.e(TAG, "Image gotten: "+selectedImage);
                try {
                    // The full image is decoded from the Uri. An IOException here jumps to the
                    // catch below and skips the save, the broadcast and the Glide load.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);

                    // The bitmap is re-encoded into a new JPEG file, so the broadcast path points
                    // at that copy and not at the picked original.
                    String imagePath = saveImage(bitmap);
                    Log.e(TAG, "Absolute path is: "+imagePath);
                    String imagePathElements[] = imagePath.split("/");
                    String imageName = imagePathElements[imagePathElements.length-1];
                    Log.e(TAG, "Image name is: "+imageName);
                    // Update user image
                    userImageView.setImageBitmap(bitmap);
                    //Send Broadcast
                    LocalBroadcastManager broadcastManagerPP = LocalBroadcastManager.getInstance(this);
                    Intent broadcastIntentPP = new Intent("broadcastSettingsActions");
                    broadcastIntentPP.putExtra("filter", "profPicSelected");
                    broadcastIntentPP.putExtra("itemGeneralData", imagePath);
                    broadcastIntentPP.putExtra("itemId", imageName);

                    // The broadcast is sent only when saveImage returned a real path. The empty
                    // string means the write failed.
                    if (!TextUtils.isEmpty(imagePath))
                        broadcastManagerPP.sendBroadcast(broadcastIntentPP);

                    //Glide
                    try {
                        // The placeholder icon shows while Glide loads, and DiskCacheStrategy.ALL
                        // caches both the source and the transformed result.
                        RequestOptions requestOptions = new RequestOptions();
                        requestOptions.placeholder( R.drawable.ic_account_circle_white_64dp);
                        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

                        // Glide is bound to this activity through appContext, so the request
                        // follows the activity's lifecycle.
                        Glide.with(appContext)
                                .setDefaultRequestOptions(requestOptions)
                                .asBitmap()
                                .load(imagePath)
                                .into(new BitmapImageViewTarget(userImageView) {
                                    @Override
                                    protected void setResource(Bitmap bitmap) {

                                        RoundedBitmapDrawable circularBitmapDrawable =
                                                RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                        circularBitmapDrawable.setCircular(true);
                                        userImageView.setImageDrawable(circularBitmapDrawable);
                                    }
                                });

                    }catch (Exception gE){
                        gE.printStackTrace();
                    }


                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == CAMERA_REQUEST && data != null && data.getExtras() != null) {

            // A capture intent with no output location returns only a small thumbnail bitmap under
            // the "data" extra, not a full-size file. Some camera apps return no data at all.
            Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
            Log.e(TAG, "Image gotten: "+thumbnail);
            // Update user image
            userImageView.setImageBitmap(thumbnail);
            String savedImagePath = saveImage(thumbnail);
            // For a path like "/sdcard/demonuts/123.jpg" the last element is "123.jpg". If
            // saveImage returned "", split gives one empty element, so imageName is "" and nothing
            // throws; no broadcast is sent then.
            String imagePathElements[] = savedImagePath.split("/");
            String imageName = imagePathElements[imagePathElements.length-1];
            Log.e(TAG, "Image name is: "+imageName);
            //Send Broadcast
            LocalBroadcastManager broadcastManagerPP = LocalBroadcastManager.getInstance(this);
            Intent broadcastIntentPP = new Intent("broadcastSettingsActions");
            broadcastIntentPP.putExtra("filter", "profPicSelected");
            broadcastIntentPP.putExtra("itemGeneralData", savedImagePath);
            broadcastIntentPP.putExtra("itemId", imageName);

            if (!TextUtils.isEmpty(savedImagePath))
                broadcastManagerPP.sendBroadcast(broadcastIntentPP);
            //Glide
            try {
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.placeholder( R.drawable.ic_account_circle_white_64dp);
                requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

                Glide.with(appContext)
                        .setDefaultRequestOptions(requestOptions)
                        .asBitmap()
                        .load(savedImagePath)
                        .into(new BitmapImageViewTarget(userImageView) {
                            @Override
                            protected void setResource(Bitmap bitmap) {

                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                circularBitmapDrawable.setCircular(true);
                                userImageView.setImageDrawable(circularBitmapDrawable);
                            }
                        });

            }catch (Exception gE){
                gE.printStackTrace();
            }

        }
    }

    /**
     * Appended to the external storage root's path string, which is why it begins with a slash.
     */
    private static final String IMAGE_DIRECTORY = "/demonuts";
    public String saveImage(Bitmap myBitmap) {
        // The bitmap is compressed to JPEG at quality 90 in memory first. The file code below only
        // writes these bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File wallpaperDirectory = new File(
                Environment.getExternalStorageDirectory() + IMAGE_DIRECTORY);
        // have the object build the directory structure, if needed.

        if (!wallpaperDirectory.exists()) {
            // The result of mkdirs is ignored. A directory that could not be created shows up as
            // an IOException when the file is created or opened below.
            wallpaperDirectory.mkdirs();
        }

        try {
            // The file is named by the current epoch milliseconds plus ".jpg", so two saves in the
            // same millisecond target the same file, and FileOutputStream overwrites it.
            File f = new File(wallpaperDirectory, Calendar.getInstance().getTimeInMillis() + ".jpg");
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            // finally closes the stream even when write throws. The exception then reaches the
            // IOException catch, and the method returns "".
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }
            // Scanning the new file as image/jpeg lets media-store based gallery apps list it. No
            // completion callback is passed.
            MediaScannerConnection.scanFile(this,
                    new String[]{f.getPath()},
                    new String[]{"image/jpeg"}, null);
            Log.d("TAG", "File Saved::--->" + f.getAbsolutePath());

            return f.getAbsolutePath();
        }
        catch (IOException e1) {
            e1.printStackTrace();
        }
        // An empty string means the write failed. Callers still split it but send no broadcast.
        return "";
    }

    /************  Handle image selection **********/
    public class ImageSelectionHandler implements View.OnClickListener{
        /**
         * Checks storage permission first and camera permission second, and asks only for the
         * first one that is missing, ending the click there. The KDImagePicker starts only when
         * both are granted. It is set for a single image, returns after the first pick, shows a
         * camera tile, and reports back under SELECT_FILE_PROF_IMAGE.
         */
        public void onClick(View view){

            try{
                if (ActivityCompat.checkSelfPermission(Activity_Profile.this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Permission to access storage is missing");
                    ActivityCompat.requestPermissions(Activity_Profile.this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            Common.STORAGE_PERMISSION_REQUEST_CODE);
                }else if (ActivityCompat.checkSelfPermission(appContext,
                        android.Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Permission to access camera is missing");
                    // The permission request goes through appContext cast to an activity, which
                    // holds because appContext is this activity.
                    ActivityCompat.requestPermissions((AppCompatActivity) appContext,
                            new String[]{Manifest.permission.CAMERA},
                            Common.CAMERA_PERMISSION_REQUEST_CODE);
                } else {
                    //Launch image picker
                    KDImagePicker.create(Activity_Profile.this)
                            .returnAfterFirst(true)
                            .folderMode(false)
                            .folderTitle("Folder")
                            .imageTitle("Tap to select")
                            .single()
                            .showCamera(true)
                            .start(SELECT_FILE_PROF_IMAGE);
                }
            }
            catch (ActivityNotFoundException e){
                e.printStackTrace();
            }

        }
    }

}
