/*
 * Adds a global-layout listener to the activity's content view. On each layout pass it compares
 * the visible window frame with the root height, and it calls the listener only when the keyboard
 * state flips.
 */
package com.calvilio.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells a listener when the soft keyboard shows or hides, judged by how much of the window's
 * height the visible frame loses.
 */
public class KeyboardUtils {

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    public static void addKeyboardToggleListener(Activity activity, final SoftKeyboardToggleListener listener) {
        final View root = activity.findViewById(android.R.id.content);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts as null so the first layout pass always reports a state.
            Boolean wasVisible;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                root.getWindowVisibleDisplayFrame(frame);
                int height = root.getRootView().getHeight();
                // Example: root height 2000 and frame bottom 1200 leave 800 hidden, which is above
                // the 300 threshold, so the keyboard counts as visible.
                boolean isVisible = height - frame.bottom > height * 0.15;
                // Later layout passes with the same state are ignored, so the listener hears each
                // show or hide once.
                if (wasVisible == null || wasVisible != isVisible) {
                    wasVisible = isVisible;
                    listener.onToggleSoftKeyboard(isVisible);
                }
            }
        });
    }
}
