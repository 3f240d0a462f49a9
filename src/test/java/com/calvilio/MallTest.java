package com.calvilio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.calvilio.database.DB_CategoryListing;
import com.calvilio.database.DB_MallBookmarked;
import com.calvilio.database.DB_MallListing;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * These tests cover the mall tab and its local tables. laidOut gives a RecyclerView one layout
 * pass tall enough that every row exists as a child. texts then reads one text view from each row
 * in order. This is how the categories and merchants from the server, the category search and the
 * merchant page are checked. The upgrade test checks that the three mall tables come back empty.
 */
public class MallTest extends AppTest {

    /** A RecyclerView after a layout pass big enough for every row. */
    static RecyclerView laidOut(View view) {
        RecyclerView rv = (RecyclerView) view;
        // RecyclerView creates children only for the area it is laid out in. A 1000 by 100000 px
        // exact size is enough for every row, so getChildCount equals the item count.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 100000);
        return rv;
    }

    List<String> texts(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(text(rv.getChildAt(i), id));
        }
        return out;
    }

    @Test
    public void mallTabShowsCategoriesAndMerchantsThatOpenSearchAndTheMerchantsPage() {
        HomeActivity home = loginWithPin();
        click(home, R.id.tab_mall);
        RecyclerView categories = laidOut(home.findViewById(R.id.lv_category));
        assertEquals(asList("Food & Beverage", "Fashion", "Electronics", "Travel"), texts(categories, R.id.item_name));
        assertEquals(asList("\uf0f5", "\uf290", "\uf109", "\uf072"), texts(categories, R.id.item_icon));
        // Page 1 went on to page 2 by itself: all 14 merchants, none pulled.
        RecyclerView malls = laidOut(home.findViewById(R.id.lv_mall));
        assertEquals(14, malls.getChildCount());
        // The stored row for "Camera Corner" gives "14", the same id the merchant page receives
        // below.
        assertEquals("14", new DB_MallListing(home).selectByWhere(1, DB_MallListing.FIELD_MALL_LISTING_COMPANY_NAME, "Camera Corner"));

        // Child 1 is "Fashion". Search gets it as an extra, puts it in its search box and lists
        // four merchants. "Jetset Luggage" also appears under Travel, so a merchant can belong to
        // more than one category.
        categories.getChildAt(1).performClick();
        host.settle();
        MallSearchActivity search = top(MallSearchActivity.class);
        assertEquals("Fashion", search.getIntent().getStringExtra("category_search_keyword"));
        assertEquals("Fashion", text(search, R.id.et_search));
        assertEquals(asList("Urban Threads", "Silk Road Boutique", "Street Style Co", "Jetset Luggage"),
                texts(laidOut(search.findViewById(R.id.lv_mall)), R.id.item_name));
        host.back();

        // Child 13 is the last of the 14 rows, "Camera Corner". Its id, logo and a bookmarked flag
        // passed as the string "false" all travel in the intent extras.
        laidOut(home.findViewById(R.id.lv_mall)).getChildAt(13).performClick();
        host.settle();
        MallWebViewActivity page = top(MallWebViewActivity.class);
        Intent intent = page.getIntent();
        assertEquals(14, intent.getIntExtra("mall_listing_id", 0));
        assertEquals("http://127.0.0.1:8765/logo/14.png", intent.getStringExtra("mall_listing_logo"));
        assertEquals("false", intent.getStringExtra("mall_listing_bookmarked"));
        assertEquals("Camera Corner", text(page, R.id.tv_title));
        assertEquals("http://127.0.0.1:8765/mall/14", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void anUpgradeRecreatesTheMallTablesEmpty() {
        DB_MallListing malls = new DB_MallListing(host.app);
        malls.insertData(1, "url", "logo", "Shop", "false", "[]");
        DB_MallBookmarked bookmarks = new DB_MallBookmarked(host.app);
        bookmarks.insertData(1, "url", "logo", "Shop", "true", "[]");
        DB_CategoryListing categories = new DB_CategoryListing(host.app);
        categories.insertData(1, "cn", "fa-cutlery", "f0f5", "en");
        for (SQLiteOpenHelper table : asList(malls, bookmarks, categories)) {
            // Every helper is upgraded from version 1 to 2 on its own writable database, and each
            // table is found empty afterwards.
            table.onUpgrade(table.getWritableDatabase(), 1, 2);
        }
        assertEquals(0, malls.selectAllData().getCount());
        assertEquals(0, bookmarks.selectAllData().getCount());
        assertEquals(0, categories.selectAllData().getCount());
    }

    @Test
    public void inChineseCategoriesShowAndSearchTheirChineseNames() {
        HomeActivity home = loginWithPin();
        click(home, R.id.tab_mall);
        // The drawer's Chinese option is clicked while the mall tab is showing, so the categories
        // already loaded are expected to show their Chinese names.
        click(home, R.id.nav_menu_view2_language_cn);
        RecyclerView categories = laidOut(home.findViewById(R.id.lv_category));
        assertEquals(asList("餐饮", "时尚", "电子产品", "旅游"), texts(categories, R.id.item_name));
        categories.getChildAt(3).performClick();
        host.settle();
        MallSearchActivity search = top(MallSearchActivity.class);
        // The search box gets the Chinese name, and the search matches by it, giving the Travel
        // merchants.
        assertEquals("旅游", text(search, R.id.et_search));
        assertEquals(asList("SkyHigh Travel", "Island Hopper Tours", "Jetset Luggage", "Camera Corner"),
                texts(laidOut(search.findViewById(R.id.lv_mall)), R.id.item_name));
    }
}
