package com.calvilio.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value storage of the app's session and settings in one SharedPreferences file.
 */
public class Obj_Save {
    SharedPreferences preferences;

    public Obj_Save(Context context) {
        preferences = context.getSharedPreferences("com.calvilio", Context.MODE_PRIVATE);
    }

    /**
     * An unknown key gives "".
     */
    public String loadString(String key) {
        return preferences.getString(key, "");
    }

    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
