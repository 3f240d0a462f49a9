/*
 * Downloads the category list from the backend and mirrors it into the local DB_CategoryListing
 * table. onStartCommand creates the helpers and the table wrapper, then droidGetCategoryListing
 * sends one authenticated GET request. The callback walks the categories array and, for each
 * entry, looks up the category id in the table to choose between inserting a new row and updating
 * the existing one. Unlike the other services here it posts no event: the callback ends the
 * service itself once the reply is handled, and a missing connection stops it at once.
 */
package com.calvilio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.calvilio.R;
import com.calvilio.database.DB_CategoryListing;
import com.calvilio.utils.Obj_InternetConnection;
import com.calvilio.utils.Obj_Log;
import com.calvilio.utils.Obj_RegularExpression;
import com.calvilio.utils.Obj_Save;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class api_GetCategoryListing extends Service {

    public static final String SERVICE_api_GetCategoryListing = "com.calvilio.service.api_GetCategoryListing";

    AQuery aq;
    Obj_Log log;
    Obj_Save memory;
    Obj_RegularExpression re;

    DB_CategoryListing db_categoryListing;
    Obj_InternetConnection ic;

    // ---------------------------------------------------------------------------------------------

    boolean isInsertToDB = false;

    // =============================================================================================

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        aq = new AQuery(this);
        log = new Obj_Log();
        memory = new Obj_Save(this);
        re = new Obj_RegularExpression(this);
        ic = new Obj_InternetConnection(this);

        // The table wrapper has to exist before the request is sent, because the callback reads
        // and writes rows through it.
        db_categoryListing = new DB_CategoryListing(this);

        droidGetCategoryListing();

        // START_NOT_STICKY means a killed process does not restart the sync on its own.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // =============================================================================================

    private void droidGetCategoryListing() {

        // No query string is added, so the listing request carries no language code; the saved
        // user token goes in the Authorization header unchanged.
        String url = re.DecodeBase64(getString(R.string.app_api)) + "category/listing";
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", memory.loadString("user_token"));

        if (ic.isConneting()) {

            aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {

                    if (json != null) {
                        try {

                            String responseStatus = json.getString("status");

                            // Any status other than "1" leaves the table untouched and falls
                            // through to the stopSelf at the end of the callback.
                            if (responseStatus.equals("1")) {

                                // Each pass reads the categories array from the reply again; an
                                // empty array skips the loop and nothing is written.
                                for (int i = 0; i < json.getJSONArray("categories").length(); i++) {

                                    // If no cached data, insert new data
                                    String categories_id = json.getJSONArray("categories").getJSONObject(i).getString("category_id");
                                    String categories_cn_name = json.getJSONArray("categories").getJSONObject(i).getString("cn_name");
                                    String categories_icon_class = json.getJSONArray("categories").getJSONObject(i).getString("icon_class");
                                    String categories_icon_unicode = json.getJSONArray("categories").getJSONObject(i).getString("icon_unicode");
                                    String categories_en_name = json.getJSONArray("categories").getJSONObject(i).getString("en_name");

                                    // Looks up the stored row by category id; the result is turned
                                    // into a string so re.isEmpty can decide whether the category
                                    // is cached yet.
                                    String db_category_id = ""+ db_categoryListing.selectByWhere(0, "CategoryListingCATEGORY_LISTING_ID", categories_id);

                                    // If db not contain this ID, create new
                                    if (re.isEmpty(db_category_id)) {

                                        db_categoryListing.insertData(
                                                re.toINT(categories_id),
                                                categories_cn_name,
                                                categories_icon_class,
                                                categories_icon_unicode,
                                                categories_en_name
                                        );

                                        isInsertToDB = true;
                                    }

                                    // If db contain this ID, update
                                    else {

                                        // The first argument is the value found by the lookup and
                                        // the second the id from the reply, so the existing row is
                                        // rewritten with the latest names and icon data rather
                                        // than duplicated.
                                        db_categoryListing.updateData(
                                                re.toINT(db_category_id),
                                                re.toINT(categories_id),
                                                categories_cn_name,
                                                categories_icon_class,
                                                categories_icon_unicode,
                                                categories_en_name
                                        );
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A missing field aborts the remaining entries, while categories
                            // already written before the failure stay in the table.
                            log.logFirebaseCrashReport("droidGetCategoryListing - category/listing", "JSONException", status);
                            e.printStackTrace();
                            stopSelf();
                        }
                    }
                    else {
                        log.logFirebaseCrashReport("droidGetCategoryListing - category/listing", "JSON null", status);
                        stopSelf();
                    }

                    // Runs after every branch above, so the service stops once each reply is
                    // handled, whatever its content.
                    stopSelf();
                }
            }.headers(headers));
        }
        else {
            stopSelf();
        }
    }

    // =============================================================================================

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
