package com.rb.teke_driver.controllers.libraries;

import android.app.Activity;
import android.util.Log;

import com.rb.teke_driver.storage.database.DatabaseAdapter;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records an uncaught exception in the logs table, then hands it on to the handler that was there before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ExceptionHandler";

    private final Activity activity;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public ExceptionHandler(Activity activity) {
        this.activity = activity;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Each screen installs a new one: hand on past the ones installed before, not to them
        while (current instanceof ExceptionHandler)
            current = ((ExceptionHandler) current).previousHandler;
        this.previousHandler = current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        try {
            DatabaseAdapter.getInstance(activity).open()
                    .saveALog(activity.getClass().getSimpleName(), stackTrace.toString(), String.valueOf(System.currentTimeMillis()));
        } catch (Exception e) {
            Log.e(TAG, "Could not record the crash", e);
        }
        if (previousHandler != null)
            previousHandler.uncaughtException(thread, exception);
    }
}
