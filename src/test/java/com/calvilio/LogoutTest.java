package com.calvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.calvilio.database.DB_CategoryListing;
import com.calvilio.database.DB_MallBookmarked;
import com.calvilio.database.DB_MallListing;
import com.calvilio.database.DB_TransactionHistory;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

/**
 * This test covers logout from the drawer. rows counts a cursor's rows and closes it. tables
 * counts the four cached tables, so the test can show they are filled before logout and empty
 * after it. confirm opens the logout dialog and checks its message. Cancelling keeps the session.
 * Confirming stops the services, clears the session preferences and tables, keeps the language and
 * returns to login.
 */
public class LogoutTest extends AppTest {

    int rows(Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            // The cursor is closed even if getCount throws.
            cursor.close();
        }
    }

    int[] tables() {
        return new int[]{rows(new DB_CategoryListing(host.app).selectAllData()), rows(new DB_MallListing(host.app).selectAllData()),
                rows(new DB_MallBookmarked(host.app).selectAllData()), rows(new DB_TransactionHistory(host.app).selectAllData())};
    }

    AlertDialog confirm(HomeActivity home) {
        click(home, R.id.nav_menu_logout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.text_logout_confirm), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void confirmedLogoutClearsTheSessionTablesAndServices() {
        HomeActivity home = loginWithPin();
        // A bookmark and a history row, as the mall and history services store them.
        new DB_MallBookmarked(host.app).insertData(1, "u", "l", "Golden Wok Kitchen", "true", "[]");
        new DB_TransactionHistory(host.app).insertData(1, "-1.00", "", "", "", "RN1", "", "", "", "", "t", "normal", "", "", "{}");
        for (int count : tables()) {
            assertNotEquals(0, count);
        }
        assertEquals("100.00", saved("user_wallet_normal"));

        confirm(home).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button keeps home on top and leaves the saved token unchanged.
        host.settle();
        assertEquals(home, top(HomeActivity.class));
        assertEquals(server.tokenOf(MOBILE), saved("user_token"));

        confirm(home).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the looper is run, not settle, because settle would use up the stop requests before
        // they could be counted.
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> stopped = new HashSet<>();
        for (Intent intent; (intent = shadowOf(host.app).getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getShortClassName());
        }
        assertEquals(5, stopped.size()); // all five api_ services
        host.settle();
        top(UserLoginActivity.class);
        // Each session key is read back as empty, and the key name is given as the assertion
        // message.
        for (String key : new String[]{"user_token", "mobile_no", "user_wallet_normal", "user_wallet_luxury"}) {
            assertEquals(key, "", saved(key));
        }
        // The language choice survives logout.
        assertEquals("en", saved("languageCodeLocal"));
        for (int count : tables()) {
            assertEquals(0, count);
        }
    }
}
