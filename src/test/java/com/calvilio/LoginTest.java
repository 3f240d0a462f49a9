package com.calvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.mukesh.countrypicker.CountryPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * These tests cover the login screen against the test server. loginScreen launches the app and
 * picks English to reach login. submit types the phone number, sets the terms box and presses
 * okay. The tests cover a full login, local validation, a number the server refuses, and a
 * cancelled TAC followed by a second login that gets the same TAC.
 */
public class LoginTest extends AppTest {

    UserLoginActivity loginScreen() {
        host.launch();
        click(host.top(), R.id.btn_english);
        return top(UserLoginActivity.class);
    }

    void submit(UserLoginActivity login, String phone, boolean terms) {
        type(login, R.id.et_phone, phone);
        ((CheckBox) login.findViewById(R.id.cb_tnc)).setChecked(terms);
        click(login, R.id.btn_okay);
    }

    @Test
    public void newUserLogsInAndSeesTheServersBalances() {
        login();
        top(UserPinResetActivity.class);
        HomeActivity home = home();
        // The balances shown are those the server returned for this user.
        assertEquals("100.00", text(home, R.id.tv_point_normal));
        assertEquals("500.00", text(home, R.id.tv_point_luxury));
    }

    @Test
    public void badNumberAndUntickedTermsAreStoppedAndTheTermsPageOpens() {
        UserLoginActivity login = loginScreen();
        submit(login, "123", true);
        // "123" is rejected on the device with a toast, and an unticked terms box is stopped the
        // same way.
        assertEquals(login.getString(R.string.text_phone_invalid), ShadowToast.getTextOfLatestToast());
        submit(login, PHONE, false);
        assertEquals(login.getString(R.string.text_tnc_read), ShadowToast.getTextOfLatestToast());
        top(UserLoginActivity.class);
        // No TAC is pending on the server, so neither rejected attempt reached it.
        assertNull(server.pendingTac(MOBILE));

        ((ViewGroup) login.findViewById(R.id.ly_tnc)).getChildAt(2).performClick();
        host.settle();
        WebView page = top(WebViewActivity.class).findViewById(R.id.web_view);
        assertEquals(login.getString(R.string.app_tnc_url) + "?lang=en", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void numberTheServerRefusesShowsItsMessage() {
        UserLoginActivity login = loginScreen();
        click(login, R.id.ly_country);
        CountryPicker picker = (CountryPicker) login.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ViewGroup list = (ViewGroup) picker.getView();
        ((EditText) list.getChildAt(0)).setText("Niue");
        ((ListView) list.getChildAt(1)).performItemClick(null, 0, 0);
        host.settle();
        assertEquals("NU", text(login, R.id.tv_country));

        submit(login, "7012", true);
        // The server's refusal is shown in a dialog with the server's own message, and login stays
        // on top.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Invalid mobile number", shadowOf(dialog).getMessage().toString());
        top(UserLoginActivity.class);
    }

    @Test
    public void cancelledTacThenASecondLoginWithinFiveMinutesGoesOnToTheSameTac() {
        UserLoginActivity login = loginScreen();
        submit(login, PHONE, true);
        host.back();
        // The TAC the server issued for this number is kept, to compare with the one from the
        // second attempt.
        String tac = server.pendingTac(MOBILE);
        click(top(UserTacVerifyActivity.class), R.id.btn_cancel);
        login = top(UserLoginActivity.class);
        // Cancelling the TAC screen returns to login without saving the number.
        assertEquals("", saved("mobile_no"));

        submit(login, PHONE, true);
        host.back();
        // A second login within five minutes gets the same TAC rather than a new one.
        assertEquals(tac, server.pendingTac(MOBILE));
        // Typing the TAC alone is enough to reach home, and the session token there is the one the
        // server holds for this number.
        type(top(UserTacVerifyActivity.class), R.id.et_passcode, tac);
        assertEquals(server.tokenOf(MOBILE), home().user_token);
    }
}
