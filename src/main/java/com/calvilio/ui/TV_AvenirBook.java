/*
 * Sets a text view's font, and shares one static cache of asset typefaces with the other custom
 * text views that call font().
 */
package com.calvilio.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

public class TV_AvenirBook extends AppCompatTextView {
    /**
     * Static, so one Typeface per asset path is kept for the whole process and shared by all
     * views.
     */
    static final Map<String, Typeface> fonts = new HashMap<>();

    public TV_AvenirBook(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(font(context, "fonts/Avenir-Book.ttf"));
    }

    /**
     * Fonts from assets, loaded once each.
     */
    public static Typeface font(Context context, String path) {
        // Only a path not yet in the map reads the asset file; later calls return the cached
        // object.
        if (!fonts.containsKey(path)) {
            fonts.put(path, Typeface.createFromAsset(context.getAssets(), path));
        }
        return fonts.get(path);
    }
}
