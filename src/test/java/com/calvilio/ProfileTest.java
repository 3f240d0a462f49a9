/*
 * Checks editing the profile reached from the home drawer. A new user's form opens editable; fill
 * enters values through the gender dialog and the date picker; update sends them to the server and
 * turns the form read-only. The validation test shows that checking stops at the first bad field
 * and that nothing is saved on failure. messageDialog and shownMessage are static so PinTest can
 * read result dialogs the same way.
 */
package com.calvilio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class ProfileTest extends AppTest {

    @Test
    public void newUserFillsInTheProfileAndItIsSavedAndShownReadOnly() {
        UserProfileActivity profile = openProfile();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_update).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btn_edit).getVisibility());
        // Name, email and address must be plain text fields; the mask keeps only the class bits
        // and drops flags.
        for (int id : new int[]{R.id.et_name, R.id.et_email, R.id.et_address}) {
            assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) profile.findViewById(id)).getInputType() & InputType.TYPE_MASK_CLASS);
        }

        fill(profile, "Ann Lee", "ann@example.com");
        click(profile, R.id.btn_update);

        Map<String, String> saved = server.profile(MOBILE);
        assertEquals("Ann Lee", saved.get("name"));
        // Female is stored as gender id "2".
        assertEquals("2", saved.get("gender_id"));
        // The month and day are saved without zero padding; the picker's month 2 is March, since
        // months count from 0.
        assertEquals("2020-3-7", saved.get("dob"));
        assertEquals("ann@example.com", saved.get("email"));
        assertEquals("1 Main Road", saved.get("delivery_address"));
        assertEquals(profile.resources.getString(R.string.text_successfully_updated), shownMessage());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_edit).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btn_update).getVisibility());
        // After saving, the form shows the gender label and the date instead of raw ids.
        assertEquals(profile.resources.getString(R.string.text_female), text(profile, R.id.et_gender));
        assertEquals("2020-3-7", text(profile, R.id.et_dob));
    }

    @Test
    public void checksStopAtTheFirstBadFieldAndSendNothing() {
        UserProfileActivity profile = openProfile();
        // Both name and email are bad, yet only the empty-name toast appears, so the check stops
        // at the first field.
        fill(profile, "", "not-an-email");
        click(profile, R.id.btn_update);
        assertEquals(profile.resources.getString(R.string.text_cannot_be_empty), ShadowToast.getTextOfLatestToast());

        type(profile, R.id.et_name, "Ann Lee");
        click(profile, R.id.btn_update);
        assertEquals(profile.resources.getString(R.string.text_invalid_email), ShadowToast.getTextOfLatestToast());
        // With the name fixed, the email check refuses, the server's name is still empty, and
        // update stays visible.
        assertEquals("", server.profile(MOBILE).get("name"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_update).getVisibility());
    }

    UserProfileActivity openProfile() {
        HomeActivity home = loginWithPin();
        click(home, R.id.nav_menu_profile);
        return top(UserProfileActivity.class);
    }

    /** Types name and email, picks female and 7 March 2020 through the pickers, adds an address. */
    void fill(UserProfileActivity profile, String name, String email) {
        type(profile, R.id.et_name, name);
        touch(profile, R.id.et_gender);
        // Tapping the option view in the latest dialog picks female.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_female).performClick();
        host.settle();
        touch(profile, R.id.et_dob);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so 2 means March.
        picker.updateDate(2020, 2, 7);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        type(profile, R.id.et_email, email);
        type(profile, R.id.et_address, "1 Main Road");
    }

    void touch(UserProfileActivity profile, int id) {
        // The gender and date fields are opened with a touch-down event rather than a click; the
        // event is at (0, 0) with times 0.
        profile.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        host.settle();
    }

    /** The message dialog on screen (progress dialogs are AlertDialogs too). */
    static AlertDialog messageDialog() {
        // The first shown dialog that is still showing and is an AlertDialog but not a
        // ProgressDialog is returned.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                return (AlertDialog) d;
            }
        }
        // Fails the test when no message dialog is open.
        throw new AssertionError("no message dialog");
    }

    static String shownMessage() {
        return shadowOf(messageDialog()).getMessage().toString();
    }
}
