/* Stand-in for KDImagePicker (not served): the builder chain the app calls; start opens the device's image picker. */
package com.kissdevs.imagepicker.features;

import android.app.Activity;
import android.content.Intent;

public class KDImagePicker {
    private final Activity activity;

    private KDImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static KDImagePicker create(Activity activity) {
        return new KDImagePicker(activity);
    }

    public KDImagePicker returnAfterFirst(boolean returnAfterFirst) {
        return this;
    }

    public KDImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public KDImagePicker folderTitle(String title) {
        return this;
    }

    public KDImagePicker imageTitle(String title) {
        return this;
    }

    public KDImagePicker single() {
        return this;
    }

    public KDImagePicker showCamera(boolean showCamera) {
        return this;
    }

    public void start(int requestCode) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        activity.startActivityForResult(pick, requestCode);
    }
}
