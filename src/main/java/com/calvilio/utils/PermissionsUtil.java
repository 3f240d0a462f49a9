/*
 * Holds the permission groups and checks them. A check that finds any permission missing starts
 * the system request and returns false, and the answer arrives later in the activity's
 * onRequestPermissionsResult with REQUEST_CODE.
 */
package com.calvilio.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class PermissionsUtil {
    /**
     * Callers compare requestCode with this in onRequestPermissionsResult to recognise the answer.
     */
    public static final int REQUEST_CODE = 100;

    /**
     * Every permission the app uses.
     */
    public static final String[] PERMISSIONS_ = {Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA};
    public static final String[] PERMISSIONS_CAMERA = {Manifest.permission.CAMERA};

    public static void requestPermissions(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    /**
     * True when every permission is granted; otherwise the missing ones are requested and it is
     * false.
     */
    public static boolean checkAndRequestPermissions(Activity activity, View view, String[] permissions) {
        // An empty array passes the loop and gives true without any request.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // The whole array is requested, granted entries included, at the first missing
                // permission.
                requestPermissions(activity, permissions);
                return false;
            }
        }
        return true;
    }
}
