/*
 * Reports whether the device has an active network, using a ConnectivityManager fetched once at
 * construction.
 */
package com.calvilio.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public class Obj_InternetConnection {
    ConnectivityManager cm;
    Context context;

    public Obj_InternetConnection(Context c) {
        context = c;
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConneting() {
        // Checks only that an active network is present, not whether it reaches a server.
        if (cm.getActiveNetworkInfo() != null) {
            return true;// Internet connection available...
        } else {
            return false;// Internet connection not available...
        }
    }
}
