/*
 * Exercises the mall search screen. Popular keywords are listed at the start, and a search is
 * started by tapping a keyword, by pressing the keyboard's search key, or by pausing after typing.
 * Results open the merchant's page. advance moves time by running the main looper's delayed tasks
 * and is followed by host.settle. names reads rows from the recycler views, and dialogShowing
 * checks that no dialog, progress ones included, stays open after a search.
 */
package com.calvilio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SearchTest extends AppTest {

    /** From home's mall header, as the user opens the search. */
    MallSearchActivity openSearch() {
        HomeActivity home = loginWithPin();
        click(home, R.id.tab_mall);
        ((ViewGroup) home.findViewById(R.id.ly_header_mall)).getChildAt(0).performClick();
        host.settle();
        return top(MallSearchActivity.class);
    }

    RecyclerView list(MallSearchActivity search, int id) {
        return MallTest.laidOut(search.findViewById(id));
    }

    /**
     * Reads item_name from each child the list holds, so only attached rows are counted.
     */
    List<String> names(MallSearchActivity search, int id) {
        RecyclerView rv = list(search, id);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(text(rv.getChildAt(i), R.id.item_name));
        }
        return out;
    }

    void pressSearchKey(MallSearchActivity search) {
        ((EditText) search.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.settle();
    }

    static void advance(int seconds) {
        // Runs main-looper tasks that are due within the given seconds, such as a delayed search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static boolean dialogShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Any dialog still showing counts, progress dialogs included.
            if (dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void popularKeywordSearchesAndAResultOpensTheMerchant() {
        MallSearchActivity search = openSearch();
        // Popular keywords are shown in the server's order before anything is typed.
        assertEquals(asList("coffee", "fashion", "travel", "gadgets"), names(search, R.id.lv_search));
        list(search, R.id.lv_search).getChildAt(0).performClick();
        host.settle();
        // Tapping a keyword copies it into the search field and runs the search at once.
        assertEquals("coffee", text(search, R.id.et_search));
        assertEquals(asList("Bean There Coffee"), names(search, R.id.lv_mall));
        // The progress dialog is closed once the results arrive.
        assertFalse(dialogShowing());
        list(search, R.id.lv_mall).getChildAt(0).performClick();
        host.settle();
        MallWebViewActivity page = top(MallWebViewActivity.class);
        assertEquals("Bean There Coffee", text(page, R.id.tv_title));
        // The merchant page receives the listing URL from the result, on the local address the
        // tests use.
        assertEquals("http://127.0.0.1:8765/mall/2", page.getIntent().getStringExtra("mall_listing_url"));
    }

    @Test
    public void typingSearchesAfterTwoSecondsTheSearchKeyAtOnceAndNoMatchToasts() {
        MallSearchActivity search = openSearch();
        type(search, R.id.et_search, "U");
        advance(2);
        host.settle();
        // A single letter left for two seconds still gives the result list no adapter.
        assertNull(list(search, R.id.lv_mall).getAdapter());
        type(search, R.id.et_search, "Urban");
        // Typing again restarts the wait: one second after "Urban" nothing has run, and the search
        // fires only after the second one.
        advance(1);
        host.settle();
        assertNull(list(search, R.id.lv_mall).getAdapter());
        advance(1);
        host.settle();
        assertEquals(asList("Urban Threads"), names(search, R.id.lv_mall));

        type(search, R.id.et_search, "Pixel");
        pressSearchKey(search);
        assertEquals(asList("Pixel Gadgets"), names(search, R.id.lv_mall));
        assertFalse(dialogShowing());

        // A query with no match toasts no_result and leaves the list empty.
        type(search, R.id.et_search, "zzzz");
        pressSearchKey(search);
        assertEquals(search.resources.getString(R.string.text_no_result), ShadowToast.getTextOfLatestToast());
        assertEquals(asList(), names(search, R.id.lv_mall));
    }

    @Test
    public void searchWithoutNetworkLeavesNoDialogOpenAndToasts() {
        MallSearchActivity search = openSearch();
        ConnectivityManager cm = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, each search path must refuse before any request is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        String noInternet = search.resources.getString(R.string.text_no_internet_access);

        // A keyword tap, the search key and a typing pause are each checked to show the toast and
        // leave no dialog open.
        list(search, R.id.lv_search).getChildAt(1).performClick();
        host.settle();
        assertFalse(dialogShowing());
        assertEquals(noInternet, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        pressSearchKey(search);
        assertFalse(dialogShowing());
        assertEquals(noInternet, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        type(search, R.id.et_search, "travel");
        advance(2);
        host.settle();
        assertFalse(dialogShowing());
        assertEquals(noInternet, ShadowToast.getTextOfLatestToast());
        // The refused typed search never set an adapter on the result list.
        assertNull(list(search, R.id.lv_mall).getAdapter());
    }
}
