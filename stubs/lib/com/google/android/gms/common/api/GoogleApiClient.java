/* Stand-in for Google Play services (not served; needs Google's device app): called members only. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/** Connects at once (on the next turn of the main looper): every API here works on the device alone. */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context.getApplicationContext() != null ? builder.context.getApplicationContext() : builder.context;
        callbacks = builder.callbacks;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Always connects on a later turn of the main looper; Play services can fail to connect and
     * report it to failure listeners.
     */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected)
                    return;
                connected = true;
                for (ConnectionCallbacks callback : callbacks)
                    callback.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /**
         * The listener is dropped, so no connection failure is ever reported.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
