// Stand-in for Firebase Crash Reporting's FirebaseCrash: a small working replacement of the
// members this app calls (writes to logcat instead of a crash-reporting backend).
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void report(Throwable t) {
        Log.w(TAG, t == null ? "null" : t.getMessage(), t);
    }
}
