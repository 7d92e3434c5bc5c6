package com.elnodor.car;

import android.util.Log;

/** Shared helpers. */
final class Utils {
    private static final String TAG = "Pusicar";

    private Utils() {}

    /** All diagnostic lines of the app go to the log under one tag. */
    static void log(String message) {
        Log.i(TAG, message);
    }
}
