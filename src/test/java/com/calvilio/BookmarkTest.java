/*
 * Covers the favourites screen's edit mode through the full app. Each test first builds a state
 * where malls 3 and 5 are bookmarked on the server and listed locally. Taps in edit mode only
 * queue changes; leaving edit mode sends them. The server's set and the redrawn grid are then
 * checked, both online and offline.
 */
package com.calvilio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvilio.database.DB_MallBookmarked;
import com.calvilio.database.DB_MallListing;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashSet;

public class BookmarkTest extends AppTest {

    /**
     * The favourites screen over malls 3 and 5. The server starts with no bookmarks and the app
     * can only toggle rows it already lists here, so they go into the app's own table and one
     * edit round trip (store-or-destroy toggles) stores them on the server.
     */
    MallBookmarkedActivity favourites() {
        // Logs in with a PIN already set, so the home screen is not covered by PIN setup before
        // the mall tab is clicked.
        HomeActivity home = loginWithPin();
        DB_MallBookmarked table = new DB_MallBookmarked(home);
        for (String[] mall : new String[][]{{"3", "Urban Threads"}, {"5", "Pixel Gadgets"}}) {
            table.insertData(Integer.parseInt(mall[0]), "http://127.0.0.1:8765/mall/" + mall[0],
                    "http://127.0.0.1:8765/logo/" + mall[0] + ".png", mall[1], "true", "[]");
        }
        click(home, R.id.tab_mall);
        ((ViewGroup) home.findViewById(R.id.ly_header_mall)).getChildAt(1).performClick();
        host.settle();
        MallBookmarkedActivity favourites = top(MallBookmarkedActivity.class);
        // Enter edit mode, tap both rows to queue them, leave edit mode: one round trip toggles
        // both malls on, because the server started with none.
        click(favourites, R.id.btn_edit);
        tap(favourites, 0);
        tap(favourites, 1);
        click(favourites, R.id.btn_edit);
        // LinkedHashSet equality compares contents only, so the order the server returns ids in
        // does not matter.
        assertEquals(new LinkedHashSet<>(asList("3", "5")), server.bookmarks(MOBILE));
        // Dismissing this dialog leaves it as the latest one, so a later check that the latest
        // dialog is not showing proves no new dialog opened.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return favourites;
    }

    static RecyclerView grid(MallBookmarkedActivity favourites) {
        // Looked up again on every call, so rows redrawn after an edit round trip are the ones
        // counted and tapped.
        return MallTest.laidOut(favourites.findViewById(R.id.lv_mall));
    }

    void tap(MallBookmarkedActivity favourites, int position) {
        grid(favourites).getChildAt(position).performClick();
        host.settle();
    }

    static int heart(MallBookmarkedActivity favourites, int position) {
        ImageView fav = grid(favourites).getChildAt(position).findViewById(R.id.iv_fav);
        // getCreatedFromResId reports which drawable resource the heart was inflated from, telling
        // the filled and the outline heart apart.
        return shadowOf(fav.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void editModeUnbookmarksTheQueuedMerchantOnTheServerAndInTheGrid() {
        MallBookmarkedActivity favourites = favourites();
        assertEquals(favourites.resources.getString(R.string.text_favourites_merchants), text(favourites, R.id.tv_title));
        assertEquals(2, grid(favourites).getChildCount());
        // Outside edit mode the heart overlay of each row is hidden.
        assertEquals(View.GONE, grid(favourites).getChildAt(0).findViewById(R.id.ly_fav).getVisibility());

        click(favourites, R.id.btn_edit);
        assertEquals(View.VISIBLE, grid(favourites).getChildAt(0).findViewById(R.id.ly_fav).getVisibility());
        // In edit mode a tap flips the heart to the outline, which marks mall 3 for removal
        // without contacting the server yet.
        tap(favourites, 0);
        assertEquals(R.drawable.ic_favorite_border_white_24dp, heart(favourites, 0));
        // Two taps on mall 5 cancel each other, so its heart stays filled and nothing is queued
        // for it.
        tap(favourites, 1);
        tap(favourites, 1);
        assertEquals(R.drawable.ic_favorite_white_24dp, heart(favourites, 1));
        click(favourites, R.id.btn_edit);

        // Only mall 3 was sent as a toggle, so mall 5 remains bookmarked on the server.
        assertEquals(new LinkedHashSet<>(asList("5")), server.bookmarks(MOBILE));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(favourites.resources.getString(R.string.text_favourites_updated), shadowOf(done).getMessage().toString());
        RecyclerView grid = grid(favourites);
        assertEquals(1, grid.getChildCount());
        // Outside edit mode a tap opens the merchant page, titled with the stored company name.
        grid.getChildAt(0).performClick();
        host.settle();
        assertEquals("Pixel Gadgets", text(top(MallWebViewActivity.class), R.id.tv_title));
        // The local mall listing table now holds "false" for mall 3 and "true" for mall 5 in the
        // column read at index 5.
        assertEquals("false", new DB_MallListing(favourites).selectByWhere(5, "MallListingMALL_LISTING_ID", "3"));
        assertEquals("true", new DB_MallListing(favourites).selectByWhere(5, "MallListingMALL_LISTING_ID", "5"));
    }

    @Test
    public void leavingEditModeOfflineTellsTheUserAndChangesNothing() {
        MallBookmarkedActivity favourites = favourites();
        click(favourites, R.id.btn_edit);
        tap(favourites, 0);
        ConnectivityManager cm = (ConnectivityManager) favourites.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app's connectivity check fail.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(favourites, R.id.btn_edit);
        assertEquals(favourites.resources.getString(R.string.text_no_internet_access), ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the one dismissed in favourites(), so the app opened no
        // confirmation.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Nothing was sent: the server keeps both bookmarks and the grid keeps both rows.
        assertEquals(new LinkedHashSet<>(asList("3", "5")), server.bookmarks(MOBILE));
        assertEquals(2, grid(favourites).getChildCount());
    }
}
