/* Stand-in for Firebase (not served; a push service): called members only. */
package com.google.firebase.iid;

import java.util.UUID;

/** The push token of this install: generated once, the same for the rest of the run. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
