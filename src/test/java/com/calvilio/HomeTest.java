/*
 * These tests drive the home screen after a PIN login: the drawer's items, the bottom tabs and the
 * back button. The helpers work together. openDrawer clicks the menu label and waits out the
 * drawer's slide with drawerOpen. chinese resolves a string under a Chinese locale so it can be
 * compared with the switched UI. shown reads the fragment in the content container, so each tab is
 * checked by the fragment type it puts there.
 */
package com.calvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;

import com.calvilio.fragment.HomeHistoryFragment;
import com.calvilio.fragment.HomeMallFragment;
import com.calvilio.fragment.HomeWalletFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

public class HomeTest extends AppTest {

    /** Robolectric draws no frames, so the drawer's slide is run as frames would run it. */
    boolean drawerOpen(HomeActivity home) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Thirty steps of 20 ms give the drawer 600 ms of looper time, and computeScroll moves its
        // scroller one frame per step, so the open or close animation has finished before the
        // state is read.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    void openDrawer(HomeActivity home) {
        ArrayList<View> menu = new ArrayList<>();
        // Every view whose text matches the menu label is collected, and the first one is clicked;
        // if there is none, get(0) throws and the test fails there.
        home.getWindow().getDecorView().findViewsWithText(menu, home.getString(R.string.text_menu), View.FIND_VIEWS_WITH_TEXT);
        menu.get(0).performClick();
        assertTrue(drawerOpen(home));
    }

    String chinese(int id) {
        // A copy of the app configuration is used, so the app's own resources keep their locale
        // and only the derived context resolves Chinese strings.
        Configuration config = new Configuration(host.app.getResources().getConfiguration());
        config.setLocale(Locale.CHINESE);
        return host.app.createConfigurationContext(config).getString(id);
    }

    Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    @Test
    public void drawerShowsThePhoneAndOpensProfileLanguageVersionAndTerms() {
        HomeActivity home = loginWithPin();
        openDrawer(home);
        assertEquals(MOBILE, text(home, R.id.nav_menu_phone_item));
        click(home, R.id.nav_menu_profile);
        top(UserProfileActivity.class);
        // Back from the profile screen finishes it, and the home activity is resumed under it.
        host.back();

        click(home, R.id.nav_menu_language);
        assertEquals(View.VISIBLE, home.findViewById(R.id.nav_menu_view2_language).getVisibility());
        // Picking Chinese relabels the same home instance in place, and both the tab and the
        // drawer texts must match the Chinese resources.
        click(home, R.id.nav_menu_view2_language_cn);
        assertEquals(chinese(R.string.text_home_wallet), text(home, R.id.tab_wallet));
        assertEquals(chinese(R.string.text_logout), text(home, R.id.nav_menu_logout));
        // The second drawer panel is expected to be hidden only after 100 ms of looper time, not
        // at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, home.findViewById(R.id.nav_menu_view2).getVisibility());

        click(home, R.id.nav_menu_version);
        assertEquals(View.VISIBLE, home.findViewById(R.id.nav_menu_view2_version).getVisibility());
        click(home, R.id.nav_menu_back);
        assertEquals(View.GONE, home.findViewById(R.id.nav_menu_view2).getVisibility());

        click(home, R.id.nav_menu_tnc);
        WebView page = top(WebViewActivity.class).findViewById(R.id.web_view);
        // After the switch, the terms page is loaded with the Chinese code appended to the terms
        // URL.
        assertEquals(home.getString(R.string.app_tnc_url) + "?lang=cn", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void bottomTabsSwitchTheContent() {
        HomeActivity home = loginWithPin();
        // The wallet fragment is what home shows before any tab is clicked.
        assertTrue(shown(home) instanceof HomeWalletFragment);
        click(home, R.id.tab_mall);
        assertTrue(shown(home) instanceof HomeMallFragment);
        // The mall header is shown only while the mall tab is selected and is hidden again on the
        // history tab.
        assertEquals(View.VISIBLE, home.findViewById(R.id.ly_header_mall).getVisibility());
        click(home, R.id.tab_history);
        assertTrue(shown(home) instanceof HomeHistoryFragment);
        assertEquals(View.GONE, home.findViewById(R.id.ly_header_mall).getVisibility());
        click(home, R.id.tab_wallet);
        assertTrue(shown(home) instanceof HomeWalletFragment);
        click(home, R.id.tab_scan);
        top(CaptureActivity.class);
    }

    @Test
    public void backClosesTheDrawerThenExitsOnlyOnADoubleBackWithin900ms() {
        HomeActivity home = loginWithPin();
        openDrawer(home);
        host.back();
        // The first back press only closes the drawer, so no toast has been shown yet.
        assertFalse(drawerOpen(home));
        assertNull(ShadowToast.getTextOfLatestToast());

        host.back();
        // With the drawer closed, one back press shows the double-back hint instead of leaving.
        assertEquals(home.getString(R.string.text_exit_double_back), ShadowToast.getTextOfLatestToast());
        // Idling 1 s passes the 900 ms window, so the next press counts as a first press again and
        // home keeps running; the press right after it falls inside the window and finishes home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.back();
        assertFalse(home.isFinishing());
        host.back();
        assertTrue(home.isFinishing());
    }
}
