/*
 * Writes verbose messages under one fixed tag and sends Firebase crash reports. Each report is a
 * logged line followed by an exception whose message is the first argument.
 */
package com.calvilio.utils;

import android.util.Log;

import com.androidquery.callback.AjaxStatus;
import com.google.firebase.crash.FirebaseCrash;

import java.util.Map;

public class Obj_Log {
    final String TAG = "com.calvilio";

    public Obj_Log() {
    }

    public void logv(String s) {
        Log.v(TAG, "xxxxxx = " + s);
    }

    public void logv(String s1, String s2) {
        Log.v(TAG, "xxxxxx " + s1 + " = " + s2);
    }

    public void logv(Map<String, Object> params) {
        for (String key : params.keySet()) {
            // Each map entry is logged as its key and its value's string form.
            logv(key, params.get(key).toString());
        }
    }

    public void logFirebaseCrashReport(String s1, String s2) {
        FirebaseCrash.log(s1 + " " + s2);
        FirebaseCrash.report(new Exception(s1));
    }

    public void logFirebaseCrashReport(String s1, String s2, AjaxStatus status) {
        // Adds the AjaxStatus code and error so the report shows why the request failed.
        FirebaseCrash.log(s1 + " | " + s2
                + " | status.getCode = " + status.getCode()
                + " | status.getError = " + status.getError());
        FirebaseCrash.report(new Exception(s1));
    }
}
