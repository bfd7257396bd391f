/*
 * Waits briefly, then routes the user. onCreateView posts the route runnable with a delay of 1500
 * ms. When it runs, it opens the dashboard if Common has a current user, and otherwise replaces
 * the content with Fragment_Login. onDestroyView removes the pending runnable so it does not run
 * once the view is gone.
 */
package com.rb.teke_driver.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rb.teke_driver.R;
import com.rb.teke_driver.controllers.Common;

/**
 * Shows the app's name for a moment, then opens the dashboard for a logged-in user, else the login form.
 */
public class Fragment_Splash extends Fragment {

    private static final String TAG = "Fragment_Splash";
    /**
     * Delay in milliseconds before routing.
     */
    private static final long SPLASH_DELAY = 1500;
    private final Handler handler = new Handler();

    private final Runnable route = new Runnable() {
        @Override
        public void run() {
            // Without this check, getActivity could be null if the fragment was detached before
            // the delay ran out.
            if (!isAdded())
                return;
            Common myCommonClass = (Common) getActivity().getApplication();
            if (myCommonClass.fetchCurrentUser(TAG) != null) {
                startActivity(new Intent(getActivity(), Activity_Dashboard.class));
                getActivity().finish();
            } else {
                // commitAllowingStateLoss avoids the exception a plain commit throws if the delay
                // ends after the activity has saved its state.
                getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new Fragment_Login())
                        .commitAllowingStateLoss();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        handler.postDelayed(route, SPLASH_DELAY);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(route);
        super.onDestroyView();
    }
}
