/*
 * Fragment that inflates the about layout and fills its version label with "Version " followed by
 * the app's version name.
 */
package com.rb.teke_driver.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rb.teke_driver.R;
import com.rb.teke_driver.controllers.Common;

public class Fragment_About extends Fragment {
    private static final String TAG = "Fragment_About";


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        Log.v(TAG, "Start of " + "Help Fragment");

        TextView textVersion = (TextView) rootView.findViewById(R.id.textVersion);
        // The version name comes from the Common application instance reached through its static
        // accessor, since a fragment has no getApplication of its own.
        String versionName = "Version " + Common.getApplication().getAppVersionName();

        if (!TextUtils.isEmpty(versionName)) {
            textVersion.setText(versionName);
        }

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
