/* Stand-in for Firebase (not served; a push service): called members only. */
package com.google.firebase.analytics;

import android.content.Context;

/** Records nothing: there is no analytics service here. */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }
}
