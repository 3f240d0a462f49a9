/*
 * Drives the history tab through the full app. Helpers move money out of the luxury wallet and
 * switch the pager's page. They lay out each list fully and read its rows as text. The tests then
 * check the all, debit and credit tabs, the wallet filter and the detail screens. They also cover
 * paging with a failing page, and the empty and offline cases.
 */
package com.calvilio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calvilio.eventbus.Events;
import com.calvilio.fragment.HomeHistoryAllFragment;
import com.calvilio.fragment.HomeHistoryCreditFragment;
import com.calvilio.fragment.HomeHistoryDebitFragment;
import com.calvilio.utils.Obj_Save;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HistoryTest extends AppTest {
    /**
     * Indexed like the pager: position 0 is all, 1 debit, 2 credit.
     */
    static final List<Class<?>> TABS = asList(HomeHistoryAllFragment.class, HomeHistoryDebitFragment.class, HomeHistoryCreditFragment.class);

    /** Moves amount out of the luxury wallet through the wallet tab and the PIN screen. */
    void transfer(String amount) {
        type(home(), R.id.et_amount, amount);
        click(home(), R.id.btn_transfer_now);
        UserWalletTransferActivity transfer = top(UserWalletTransferActivity.class);
        type(transfer, R.id.et_passcode, PIN);
        click(transfer, R.id.btn_confirm);
        // No merchant scheme is saved, so done returns to the existing home screen, ready for the
        // next transfer.
        click(top(PaymentCompleteActivity.class), R.id.btn_done);
    }

    /** The list page of a history tab (0 all, 1 debit, 2 credit), swiped to. */
    View page(int tab) {
        ViewPager pager = home().findViewById(R.id.container);
        // smoothScroll false switches the page at once, with no scroll animation left pending.
        pager.setCurrentItem(tab, false);
        host.settle();
        Fragment history = home().getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        for (Fragment f : history.getChildFragmentManager().getFragments()) {
            // The pager can hold more than one fragment of a class; only the one whose view sits
            // in this pager is the visible page.
            if (TABS.get(tab).isInstance(f) && f.getView() != null && f.getView().getParent() == pager) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + tab);
    }

    RecyclerView list(int tab) {
        RecyclerView rv = page(tab).findViewById(R.id.lv_list);
        // A tall exact measure lays out every row, so getChildCount counts all rows and not only
        // those that fit a screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 100000);
        return rv;
    }

    /** Each row as "title amount". */
    List<String> rows(int tab) {
        RecyclerView rv = list(tab);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            rows.add(text(rv.getChildAt(i), R.id.item_name) + " " + text(rv.getChildAt(i), R.id.item_price));
        }
        return rows;
    }

    void chooseWallet(int id) {
        // Clicking the title opens the wallet dialog, and the option with the given id sets the
        // filter.
        click(home(), R.id.tv_title);
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        host.settle();
    }

    /** Ends a pull gesture the way the layout does: its refresh listener runs. */
    static Object listener(View layout) throws Exception {
        // getDeclaredField searches only the layout's own class, so the listener field must be
        // declared there under this name.
        Field field = layout.getClass().getDeclaredField("mListener");
        field.setAccessible(true);
        return field.get(layout);
    }

    @Test
    public void transferShowsInItsTabsFiltersByWalletAndOpensItsDetails() {
        HomeActivity home = loginWithPin();
        transfer("10");
        click(home, R.id.tab_history);
        // The all tab lists both sides of the transfer: the credit 5.00 first, then the debit
        // -5.00.
        assertEquals(asList("Wallet transfer 5.00", "Wallet transfer -5.00"), rows(0));
        assertEquals(View.GONE, page(0).findViewById(R.id.swipe_refresh_no_transaction).getVisibility());
        assertEquals(asList("Wallet transfer -5.00"), rows(1));
        assertEquals(asList("Wallet transfer 5.00"), rows(2));

        chooseWallet(R.id.tv_dialog_wallet_luxury);
        assertEquals(home.resources.getString(R.string.text_history_of_luxury_wallet), text(home, R.id.tv_title));
        // With the luxury filter the credit tab has no rows and shows its no-transaction view
        // instead.
        assertEquals(asList(), rows(2));
        assertEquals(View.VISIBLE, page(2).findViewById(R.id.swipe_refresh_no_transaction).getVisibility());
        assertEquals(asList("Wallet transfer -5.00"), rows(1));
        assertEquals(asList("Wallet transfer -5.00"), rows(0));

        // The server's second transaction record is the debit whose reference and date the detail
        // screen must show.
        Map<String, Object> debit = server.transactions(MOBILE).get(1);
        list(0).getChildAt(0).performClick();
        host.settle();
        HistoryDebitDetailActivity debitDetail = top(HistoryDebitDetailActivity.class);
        assertEquals("Wallet transfer", text(debitDetail, R.id.tv_merchant_name));
        assertEquals("5.00 VC", text(debitDetail, R.id.tv_total_amount));
        assertEquals(debit.get("reference_no"), text(debitDetail, R.id.et_reference_num));
        assertEquals(debit.get("transaction_date"), text(debitDetail, R.id.et_date_time));
        assertEquals("VC 5.00", text(debitDetail, R.id.et_credit_pay));
        assertEquals(home.resources.getString(R.string.text_wallet_luxury), text(debitDetail, R.id.et_wallet));
        host.back();

        chooseWallet(R.id.tv_dialog_wallet_normal);
        // The normal-wallet filter keeps only the credit side, whose row opens the credit detail
        // screen.
        assertEquals(asList("Wallet transfer 5.00"), rows(0));
        list(0).getChildAt(0).performClick();
        host.settle();
        HistoryCreditDetailActivity creditDetail = top(HistoryCreditDetailActivity.class);
        assertEquals("Wallet transfer", text(creditDetail, R.id.tv_merchant_name));
        assertEquals("5.00 VC", text(creditDetail, R.id.tv_total_amount));
        assertEquals(home.resources.getString(R.string.text_wallet_normal), text(creditDetail, R.id.et_wallet));
    }

    /**
     * Each history service event recorded as "message pageCount".
     */
    final List<String> pages = new ArrayList<>();
    boolean expireAfterPage1;

    void saveToken(String token) {
        new Obj_Save(host.app).saveString("user_token", token);
    }

    /** Records the history service's pages; after page 1 it may let the token expire. */
    @Subscribe
    public void onHistoryPage(Events.HistoryServiceEvent event) {
        pages.add(event.getMessage() + " " + event.getHistoryPageCount());
        if (expireAfterPage1 && event.getHistoryPageCount() == 1) {
            // Overwriting the saved token makes the next page request run with an invalid token.
            saveToken("expired");
        }
    }

    @Test
    public void aFailedPageEndsTheRunAndATopPullFetchesEveryPage() throws Exception {
        HomeActivity home = loginWithPin();
        // Each transfer of 2 gives two rows, 1.00 and -1.00, so 11 transfers give 22 rows.
        for (int i = 0; i < 11; i++) {
            transfer("2");
        }
        String token = saved("user_token");
        expireAfterPage1 = true;
        // Registered only after the transfers, so only the history run's pages are recorded;
        // AppTest resets the default bus before every test.
        EventBus.getDefault().register(this);
        click(home, R.id.tab_history);
        // Page 2 fails with the expired token and the run stops there, leaving page 1's 10 rows.
        assertEquals(asList("Continue 1", "OK 2"), pages);
        assertEquals(10, rows(0).size());

        expireAfterPage1 = false;
        // The real token is restored before the pull, so every page succeeds this time.
        saveToken(token);
        pages.clear();
        SwipyRefreshLayout layout = page(0).findViewById(R.id.swipe_refresh_layout);
        ((SwipyRefreshLayout.OnRefreshListener) listener(layout)).onRefresh(SwipyRefreshLayoutDirection.TOP);
        host.settle();
        // Page 1 is stored already; pages 2 and 3 follow by themselves.
        assertEquals(asList("Continue 1", "Continue 2", "finished 3"), pages);
        List<String> rows = rows(0);
        assertEquals(22, rows.size());
        assertEquals("Wallet transfer -1.00", rows.get(21));
        // A pull from the top leaves the layout's direction at TOP.
        assertEquals(SwipyRefreshLayoutDirection.TOP, layout.getDirection());
    }

    @Test
    public void emptyHistoryShowsTheNoTransactionViewAndAPullOfflineToasts() throws Exception {
        HomeActivity home = loginWithPin();
        click(home, R.id.tab_history);
        // With no transactions, every tab shows its no-transaction view, and its list never gets
        // an adapter.
        for (int tab = 2; tab >= 0; tab--) {
            assertEquals(View.VISIBLE, page(tab).findViewById(R.id.swipe_refresh_no_transaction).getVisibility());
            assertNull(list(tab).getAdapter());
        }
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        SwipeRefreshLayout none = page(0).findViewById(R.id.swipe_refresh_no_transaction);
        // Set refreshing beforehand, so the false state checked below proves the offline handler
        // stopped the spinner.
        none.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener(none)).onRefresh();
        host.settle();
        assertFalse(none.isRefreshing());
        assertEquals(home.resources.getString(R.string.text_no_internet_access), ShadowToast.getTextOfLatestToast());
    }
}
