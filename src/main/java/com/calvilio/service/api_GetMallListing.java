/*
 * Pages through the backend's mall list, caching each mall in DB_MallListing and keeping
 * DB_MallBookmarked in step with each mall's bookmark flag. onStartCommand takes the starting page
 * from the intent extras and sends the first request. After each reply the callback decides
 * whether more pages are needed and posts a MallListingServiceEvent carrying that decision and the
 * page number. The service subscribes to its own event in onMallListingDatabaseUpdated: "Continue"
 * raises the page and requests again, and anything else stops the service. So page, event_message
 * and isInsertToDB are state shared across every request of one run.
 */
package com.calvilio.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.calvilio.R;
import com.calvilio.database.DB_MallBookmarked;
import com.calvilio.database.DB_MallListing;
import com.calvilio.eventbus.Events;
import com.calvilio.eventbus.GlobalBus;
import com.calvilio.utils.Obj_InternetConnection;
import com.calvilio.utils.Obj_Log;
import com.calvilio.utils.Obj_RegularExpression;
import com.calvilio.utils.Obj_Save;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class api_GetMallListing extends Service {

    public static final String SERVICE_api_GetMallListing = "com.calvilio.service.api_GetMallListing";
    /**
     * Intent extra key holding the first page to request; when it is absent the run starts at page
     * 1.
     */
    public static final String SERVICE_BUNDLE_mall_page = "com.calvilio.service.SERVICE_BUNDLE_mall_page";

    /**
     * Outcome sent with each event: "OK", "Continue" or "finished"; only "Continue" keeps the
     * paging going.
     */
    String event_message = "OK";
    /**
     * Page number of the next request; starts at 1 and goes up by one for each "Continue".
     */
    int page = 1;

    AQuery aq;
    Obj_Log log;
    Obj_Save memory;
    Obj_RegularExpression re;

    DB_MallListing db_mallListing;
    DB_MallBookmarked db_mallBookmarked;
    Obj_InternetConnection ic;

    // ---------------------------------------------------------------------------------------------

    boolean isInsertToDB = false;

    // =============================================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        // Must register before the first request, since both paging and stopping are driven by the
        // service receiving its own events.
        GlobalBus.getBus().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        aq = new AQuery(this);
        log = new Obj_Log();
        memory = new Obj_Save(this);
        re = new Obj_RegularExpression(this);
        ic = new Obj_InternetConnection(this);

        db_mallBookmarked = new DB_MallBookmarked(this);
        db_mallListing = new DB_MallListing(this);

        // A bundle without the page key also falls back to 1 through getInt's default value.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            page = bundle.getInt(SERVICE_BUNDLE_mall_page, 1);
        }

        droidGetMallListing();

        // START_NOT_STICKY means a killed process does not resume paging on its own.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // =============================================================================================

    private void droidGetMallListing() {

        // The page and the saved API language code go in the query, and the saved user token from
        // Obj_Save becomes the Authorization header.
        String url = re.DecodeBase64(getString(R.string.app_api)) + "mall/listing"
                + "?page=" + page
                + "&lang=" + memory.loadString("languageCodeApi");
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", memory.loadString("user_token"));

        if (ic.isConneting()) {

            aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {

                    // Set for each response, so a "Continue" from the previous page does not carry
                    // over to a failed one.
                    event_message = "OK";

                    if (json != null) {
                        try {

                            String responseStatus = json.getString("status");

                            // A status other than "1" skips both caching and the paging decision,
                            // so event_message stays "OK" and the service stops after the post.
                            if (responseStatus.equals("1")) {

                                for (int i = 0; i < json.getJSONArray("malls").length(); i++) {

                                    String mall_id = json.getJSONArray("malls").getJSONObject(i).getString("id");
                                    String malls_url = json.getJSONArray("malls").getJSONObject(i).getString("url");
                                    String malls_logo = json.getJSONArray("malls").getJSONObject(i).getString("logo");
                                    String malls_company_name = json.getJSONArray("malls").getJSONObject(i).getString("company_name");
                                    String malls_bookmarked = json.getJSONArray("malls").getJSONObject(i).getString("bookmarked");
                                    // mall_category is kept as the text of its JSON array, not
                                    // split into separate rows.
                                    String malls_mall_category = json.getJSONArray("malls").getJSONObject(i).getJSONArray("mall_category").toString();

                                    // ---------------------------------------------------------------------------------

                                    // If no cached data, insert new data
                                    String db_mall_id = ""+ db_mallListing.selectByWhere(0, "MallListingMALL_LISTING_ID", mall_id);

                                    // If db not contain this ID, create new
                                    if (re.isEmpty(db_mall_id)) {

                                        // An empty lookup result means the mall is not cached yet;
                                        // inserting it also sets isInsertToDB, which lets later
                                        // pages continue.
                                        db_mallListing.insertData(
                                                re.toINT(mall_id),
                                                malls_url,
                                                malls_logo,
                                                malls_company_name,
                                                malls_bookmarked,
                                                malls_mall_category
                                        );

                                        isInsertToDB = true;
                                    }
                                    // If db contain this ID, update
                                    else {

                                        // Rewrites the cached row found by the lookup with the
                                        // reply's current values, including the bookmark flag.
                                        db_mallListing.updateData(
                                                re.toINT(db_mall_id),
                                                re.toINT(mall_id),
                                                malls_url,
                                                malls_logo,
                                                malls_company_name,
                                                malls_bookmarked,
                                                malls_mall_category
                                        );
                                    }

                                    // ---------------------------------------------------------------------------------

                                    // If no cached data, insert new data
                                    String db_bookmarked_id = ""+ db_mallBookmarked.selectByWhere(0, "MallBookmarkedMALL_BOOKMARKED_ID", mall_id);

                                    // If db not contain this ID, create new
                                    if (re.isEmpty(db_bookmarked_id)) {

                                        // A mall without a bookmark row gets one only when the
                                        // reply's flag is exactly the string "true".
                                        if (malls_bookmarked.equals("true")) {
                                            db_mallBookmarked.insertData(re.toINT(mall_id), malls_url, malls_logo, malls_company_name, malls_bookmarked, malls_mall_category);
                                        }
                                    }
                                    // If db contain this ID, update
                                    else {

                                        // An existing bookmark row is refreshed first even when
                                        // the flag has turned off; the delete below then removes
                                        // it.
                                        db_mallBookmarked.updateData(re.toINT(db_bookmarked_id), re.toINT(mall_id), malls_url, malls_logo, malls_company_name, malls_bookmarked, malls_mall_category);
                                    }

                                    // If db not Bookmarked, remove data
                                    if (!malls_bookmarked.equals("true")) {
                                        // Example: mall 12 has a bookmark row and now reports
                                        // "false", so the row is updated and then deleted here,
                                        // leaving no bookmark for 12; with no row and "false",
                                        // nothing is inserted and this delete still runs.
                                        db_mallBookmarked.deleteData("MallBookmarkedMALL_BOOKMARKED_ID", mall_id);
                                    }
                                }

                                // If empty malls
                                if (json.getJSONArray("malls").length() < 1) {
                                    // An empty page ends the paging regardless of total_malls.
                                    event_message = "finished";
                                }
                                // If new cached data has not reached the NUMBER of malls, request for new data
                                else {

                                    // total_malls is the backend's count of all malls; a missing
                                    // key throws here before event_message changes.
                                    int total_malls = json.getInt("total_malls");

                                    Cursor cached = db_mallListing.selectAllData();
                                    // The count covers every cached mall, not just those from this
                                    // run, and the cursor is closed right away to release it.
                                    int db_count = cached.getCount();
                                    cached.close();
                                    // Example: with total_malls 50 and an empty cache, page 1
                                    // stores 20 malls and 20 < 50 gives "Continue"; page 2 stores
                                    // 20 more, 40 < 50 and isInsertToDB is true, so "Continue";
                                    // page 3 brings the count to 50 and gives "finished".
                                    if (db_count < total_malls) {

                                        // Page 1 continues whenever the cache is short. Later
                                        // pages continue while this run has stored new malls.
                                        if (page < 2 || isInsertToDB) {
                                            event_message = "Continue";
                                        }
                                    }
                                    else {
                                        event_message = "finished";
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Every throwing call comes before event_message is changed, so a
                            // parse failure posts "OK" and the service stops; rows written before
                            // the failure stay cached.
                            log.logFirebaseCrashReport("droidGetCategoryListing - category/listing", "JSONException", status);
                            e.printStackTrace();
                        }
                    }
                    else {
                        // A null body still falls through to the post below with "OK".
                        log.logFirebaseCrashReport("droidGetCategoryListing - category/listing", "JSON null", status);
                    }

                    // Event Bus
                    Events.MallListingServiceEvent mallListingServiceEvent = new Events.MallListingServiceEvent(
                            event_message,
                            page
                    );
                    // The service's own subscriber receives this post and either fetches the next
                    // page or stops the service.
                    GlobalBus.getBus().post(mallListingServiceEvent);
                }
            }.headers(headers));
        }
        else {
            // When offline no event is posted, so only this stopSelf ends the run.
            stopSelf();
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Subscribe
    public void onMallListingDatabaseUpdated(Events.MallListingServiceEvent serviceEvent) {

        // Runs for every MallListingServiceEvent on the bus, including the ones this service posts
        // itself.
        if (serviceEvent.getMessage().equals("Continue")) {
            page++;
            // Reuses the same helpers and table wrappers; the next reply repeats the whole cycle
            // with the raised page number.
            droidGetMallListing();
        }
        else {
            stopSelf();
        }
    }

    // =============================================================================================

    @Override
    public void onDestroy() {
        GlobalBus.getBus().unregister(this);
        super.onDestroy();
    }
}
