/*
 * Covers setting, changing and recovering the PIN on the reset screen. Each flow starts by
 * requesting a TAC and typing the one the server holds pending. A user without a PIN then goes
 * straight to the new-PIN fields; a user with a PIN sees the old-PIN field first. No submit button
 * is clicked: typing the confirmation field is what makes the screen act, and server.pinOf shows
 * what was stored.
 */
package com.calvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PinTest extends AppTest {
    /**
     * Differs from PIN, so the server's stored PIN shows whether a change went through.
     */
    static final String NEW_PIN = "87654321";

    @Test
    public void newUserIsSentToSetAPinAndTheServerKeepsIt() {
        // A plain login without a PIN lands on the reset screen rather than home.
        login();
        UserPinResetActivity pin = top(UserPinResetActivity.class);
        requestAndEnterTac(pin);
        assertEquals(View.VISIBLE, pin.findViewById(R.id.ly_pin2).getVisibility());
        assertEquals(View.GONE, pin.findViewById(R.id.ly_pin_old).getVisibility());
        type(pin, R.id.et_passcode2, NEW_PIN);
        type(pin, R.id.et_passcode3, NEW_PIN);

        // The result comes in a message dialog; pressing its button leads on to home.
        assertEquals(pin.resources.getString(R.string.text_reset_pin_successful), ProfileTest.shownMessage());
        pressDialogButton();
        top(HomeActivity.class);
        assertEquals(NEW_PIN, server.pinOf(MOBILE));
        // The saved PIN status changes to "0" once a PIN is set.
        assertEquals("0", saved("user_pincode_status"));
    }

    @Test
    public void withAPinSetTheOldPinComesFirstAndAWrongOneLeadsBackToIt() {
        UserPinResetActivity pin = openFromDrawer();
        requestAndEnterTac(pin);
        assertEquals(View.VISIBLE, pin.findViewById(R.id.ly_pin_old).getVisibility());
        assertEquals(View.GONE, pin.findViewById(R.id.ly_pin2).getVisibility());

        // A wrong old PIN is refused by the server: the dialog returns to the old-PIN field, and
        // the stored PIN is unchanged.
        enterPins(pin, "11112222");
        assertEquals(pin.resources.getString(R.string.text_reset_pin_oldpincode_invalid), ProfileTest.shownMessage());
        pressDialogButton();
        assertEquals(View.VISIBLE, pin.findViewById(R.id.ly_pin_old).getVisibility());
        assertEquals(PIN, server.pinOf(MOBILE));

        // Retried with the right old PIN, the same new entries are accepted.
        enterPins(pin, PIN);
        assertEquals(NEW_PIN, server.pinOf(MOBILE));
    }

    @Test
    public void aWrongTacOrAMismatchedConfirmationIsRefusedWhereItWasEntered() {
        login();
        UserPinResetActivity pin = top(UserPinResetActivity.class);
        click(pin, R.id.btn_tac);
        // The real TAC is read from the server so the test can type a different one.
        String tac = server.pendingPinTac(server.tokenOf(MOBILE));
        // Picks a value that can't match the real TAC, whatever it is.
        type(pin, R.id.et_passcode_tac, tac.equals("000000") ? "111111" : "000000");
        assertEquals(pin.resources.getString(R.string.text_passcode_error), ShadowToast.getTextOfLatestToast());
        // The wrong TAC keeps the TAC layout on screen and the new-PIN layout hidden.
        assertEquals(View.VISIBLE, pin.findViewById(R.id.ly_pin).getVisibility());
        assertEquals(View.GONE, pin.findViewById(R.id.ly_pin2).getVisibility());

        // Cleared so the mismatch toast below can't be confused with the TAC toast.
        ShadowToast.reset();
        type(pin, R.id.et_passcode_tac, tac);
        type(pin, R.id.et_passcode2, NEW_PIN);
        type(pin, R.id.et_passcode3, "11112222");
        assertEquals(pin.resources.getString(R.string.text_passcode_error), ShadowToast.getTextOfLatestToast());
        // A mismatched confirmation leaves the user on the confirmation field, and nothing reaches
        // the server, whose PIN stays null.
        assertEquals(View.VISIBLE, pin.findViewById(R.id.ly_pin3).getVisibility());
        assertNull(server.pinOf(MOBILE));
    }

    @Test
    public void forgotPinHasTheServerSendANewOne() {
        UserPinResetActivity pin = openFromDrawer();
        click(pin, R.id.tv_forgot_pin_code);
        // The forgot-PIN link first asks for confirmation; the positive button sends the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(pin.resources.getString(R.string.text_passcode_forgot_sent), ProfileTest.shownMessage());
        assertNotNull(server.pinOf(MOBILE));
        // The server now holds a PIN that is set and differs from the old one.
        assertNotEquals(PIN, server.pinOf(MOBILE));
    }

    /**
     * Needs a user whose PIN is already set, so the screen opens through the drawer menu rather
     * than the first login.
     */
    UserPinResetActivity openFromDrawer() {
        HomeActivity home = loginWithPin();
        click(home, R.id.nav_menu_pin);
        return top(UserPinResetActivity.class);
    }

    void requestAndEnterTac(UserPinResetActivity pin) {
        click(pin, R.id.btn_tac);
        assertEquals(View.VISIBLE, pin.findViewById(R.id.et_passcode_tac).getVisibility());
        // Types the TAC the server holds pending for this user's token, so the TAC step always
        // passes.
        type(pin, R.id.et_passcode_tac, server.pendingPinTac(server.tokenOf(MOBILE)));
    }

    /**
     * Fills old, new and confirmation fields in that order; the last entry triggers the change.
     */
    void enterPins(UserPinResetActivity pin, String oldPin) {
        type(pin, R.id.et_passcode_old, oldPin);
        type(pin, R.id.et_passcode2, NEW_PIN);
        type(pin, R.id.et_passcode3, NEW_PIN);
    }

    /** Presses the only button (negative) of the message dialog on screen. */
    void pressDialogButton() {
        ProfileTest.messageDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
    }
}
