/*
 * Runs the app for a person at a terminal instead of asserting anything. Steps act on whichever
 * activity is on top at that moment, so a click that opens a screen sends the next step to that
 * screen. host.settle runs after every step, and after the last step two seconds of idling let
 * delayed work finish before the screen is read. The printed text comes from a depth-first walk of
 * the visible views, followed by the latest dialog if it is still open.
 */
package com.calvilio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, against the API stand-in that the README starts:
 * launches the manifest's launcher, does the steps of -Dsteps (separated by ";"), prints the text
 * of the screen it ends on and saves it as target/screen.png. Not one of the tests.
 *
 * Steps: click:ID, type:ID=TEXT (TEXT "?" asks for it on the terminal, e.g. a TAC from the
 * stand-in's console), check:ID, back, dialog:positive|negative, wait:SECONDS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        // The camera permission is granted up front so the scanner can open during a
        // click:tab_scan step.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        host.launch();
        // An empty or missing property gives no steps; blank pieces between separators are
        // skipped.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            // Only the first ":" splits, so an argument may itself contain colons.
            String[] parts = step.trim().split(":", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "click":
                    view(host.top(), arg).performClick();
                    break;
                case "type":
                    // Only the first "=" splits, so the typed text may contain "=".
                    String[] field = arg.split("=", 2);
                    String text = field[1].equals("?") ? ask(field[0]) : field[1];
                    ((TextView) view(host.top(), field[0])).setText(text);
                    break;
                case "check":
                    ((CheckBox) view(host.top(), arg)).setChecked(true);
                    break;
                case "back":
                    host.top().onBackPressed();
                    break;
                case "dialog":
                    ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(arg.equals("positive")
                            ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                    break;
                case "wait":
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            host.settle();
        }
        // Gives posted work, such as a search that waits two seconds after typing, time to run
        // before the screen is captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.settle();

        Activity top = host.top();
        View screen = top.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("Screen: " + top.getClass().getSimpleName() + "\n");
        texts(screen, out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialogs have their own window, so their text is walked separately from the activity's
        // views.
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        System.out.println(out);

        // The bitmap matches the decor view's laid-out size; the NATIVE graphics mode on the class
        // is what makes drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument has no effect; the path is relative to the
            // working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        host.shutdown();
    }

    static View view(Activity activity, String id) {
        // The id name, e.g. "btn_submit", is resolved to its resource id in the app's package
        // before lookup.
        View view = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        if (view == null) {
            throw new IllegalArgumentException("no view " + id + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    static String ask(String id) throws Exception {
        System.out.print("Value for " + id + ": ");
        System.out.flush();
        // Reads from the terminal device rather than standard input.
        try (BufferedReader tty = new BufferedReader(new FileReader("/dev/tty"))) {
            return tty.readLine().trim();
        }
    }

    static void texts(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields extend TextView, so their labels and contents are printed too;
        // empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
