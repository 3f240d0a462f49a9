package com.calvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class VersionTest extends AppTest {

    int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The update dialog is up once, from this screen alone; its button opens the store and closes the screen. */
    void updateDialogOpensTheStore(Activity screen) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.text_app_update_to_latest_version), shadowOf(dialog).getMessage().toString());
        int shown = 0;
        for (Dialog each : ShadowDialog.getShownDialogs()) {
            shown += each.isShowing() && each instanceof AlertDialog && !(each instanceof ProgressDialog) ? 1 : 0;
        }
        assertEquals(1, shown);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertStoreOpened(screen);
    }

    void assertNoDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(dialog != null && dialog.isShowing());
    }

    void assertStoreOpened(Activity screen) {
        assertEquals(Intent.ACTION_VIEW, host.external.get(host.external.size() - 1).getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void homeShowsTheLatestVersionAndOffersTheUpdate() {
        HomeActivity home = loginWithPin();
        assertEquals("1.0.0", text(home, R.id.nav_menu_view2_version_latest));
        assertEquals(View.GONE, visibility(home, R.id.nav_menu_version_new));
        assertEquals(View.GONE, visibility(home, R.id.nav_menu_view2_version_update));

        server.setVersions("1.0.0", "1.2.0");
        host.shutdown();
        home = (HomeActivity) host.launch();
        assertEquals("1.2.0", text(home, R.id.nav_menu_view2_version_latest));
        assertEquals(View.VISIBLE, visibility(home, R.id.nav_menu_version_new));
        assertEquals(View.VISIBLE, visibility(home, R.id.nav_menu_view2_version_update));
        assertNoDialog();
        click(home, R.id.nav_menu_version);
        click(home, R.id.nav_menu_view2_version_update);
        assertStoreOpened(home);

        // Compared part by part: 1.1 is newer than 1.0.0 with fewer digits.
        server.setVersions("1.0.0", "1.1");
        host.shutdown();
        home = (HomeActivity) host.launch();
        assertEquals(View.VISIBLE, visibility(home, R.id.nav_menu_version_new));

        host.shutdown();
        server.setVersions("1.1.0", "1.2.0");
        updateDialogOpensTheStore(host.launch());
    }

    @Test
    public void loginScreenAsksForTheUpdateOnlyBelowTheMinimum() {
        server.setVersions("1.0.0", "2.0.0");
        host.launch();
        click(host.top(), R.id.btn_english);
        top(UserLoginActivity.class);
        assertNoDialog();

        server.setVersions("1.1.0", "2.0.0");
        host.shutdown();
        updateDialogOpensTheStore(host.launch());
    }
}
