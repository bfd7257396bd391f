/* Stand-in for Google Play services (not served; needs Google's device app): called members only. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/** A result worked out on a background thread and handed to its callback on the main thread. */
public class PendingResult<R extends Result> {
    private final Callable<R> work;

    public PendingResult(Callable<R> work) {
        this.work = work;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                R result;
                try {
                    result = work.call();
                } catch (Exception e) {
                    result = null;
                }
                final R delivered = result;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(delivered);
                    }
                });
            }
        }).start();
    }
}
