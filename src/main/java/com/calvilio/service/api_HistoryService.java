/*
 * Downloads the user's transaction history from the app's API one page at a time and inserts or
 * updates each entry in the local DB_TransactionHistory store. onStartCommand builds the helpers
 * and picks the starting page, then droidGetTransactionHistory sends an authorized asynchronous
 * request. Its callback stores the page and posts a HistoryServiceEvent on the global bus. The
 * service is registered on that same bus, so onHistoryDatabaseUpdated receives its own event and
 * either requests the next page or stops the service. The page, event_message and isInsertToDB
 * fields carry state from one step of this chain to the next.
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
import com.calvilio.database.DB_TransactionHistory;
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

public class api_HistoryService extends Service {
    /**
     * Equals this class's fully qualified name.
     */
    public static final String SERVICE_api_HistoryService = "com.calvilio.service.api_HistoryService";
    /**
     * Extras key for the int page to start from; when it is absent, onStartCommand falls back to
     * 1.
     */
    public static final String SERVICE_BUNDLE_page = "com.calvilio.service.SERVICE_BUNDLE_page";

    AQuery aq;
    Obj_Log log;
    Obj_Save memory;
    Obj_RegularExpression re;
    Obj_InternetConnection ic;
    /**
     * Result sent with each HistoryServiceEvent: "Continue" asks for another page, while
     * "finished" and "OK" both end the chain in onHistoryDatabaseUpdated.
     */
    String event_message = "OK";
    DB_TransactionHistory db_history;
    /**
     * Page requested next; it starts at 1 or the extras value and grows by one for each
     * "Continue".
     */
    int page = 1;
    /**
     * Becomes true once any entry is inserted rather than updated, and is never cleared in this
     * class, so it covers every page fetched since the service was created.
     */
    boolean isInsertToDB = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here, before any request is sent, makes sure the event posted by the first
        // callback reaches onHistoryDatabaseUpdated.
        GlobalBus.getBus().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The helpers are rebuilt on every start command, before the fetch that uses all of them.
        aq = new AQuery(this);
        log = new Obj_Log();
        memory = new Obj_Save(this);
        re = new Obj_RegularExpression(this);
        ic = new Obj_InternetConnection(this);
        db_history = new DB_TransactionHistory(this);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            page = bundle.getInt(SERVICE_BUNDLE_page, 1);
        }

        droidGetTransactionHistory();

        // The system is not asked to recreate the service if it is killed mid-chain; paging
        // resumes only on a new start.
        return Service.START_NOT_STICKY;
    }

    private void droidGetTransactionHistory() {
        // The base URL comes from a Base64-encoded string resource decoded by re; the page and the
        // saved language code are appended as query parameters.
        String url = re.DecodeBase64(getString(R.string.app_api)) + "transaction/history?page=" + page
                + "&lang=" + memory.loadString("languageCodeApi");
        Map<String, String> header = new HashMap<>();
        // The saved user token is sent as the Authorization header value exactly as stored, with
        // no prefix added.
        header.put("Authorization", memory.loadString("user_token"));

        // Without a network the service stops at once and posts no event, so subscribers hear
        // nothing for that run.
        if (ic.isConneting()) {
            aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    // A failed page posts "OK", so no "Continue" from the page before carries over.
                    event_message = "OK";
                    if (json != null) {
                        try {
                            String status_api = json.getString("status");
                            if (status_api.equals("1")) {
                                // The histories array is looked up again for every field. Each
                                // element must have all of these keys, and detail must be an
                                // object, or a JSONException ends the loop with the earlier
                                // entries already stored.
                                for (int i = 0; i < json.getJSONArray("histories").length(); i++) {
                                    String histories_id = json.getJSONArray("histories").getJSONObject(i).getString("id");
                                    String histories_order_id = json.getJSONArray("histories").getJSONObject(i).getString("order_id");
                                    String histories_invoice_number = json.getJSONArray("histories").getJSONObject(i).getString("invoice_number");
                                    String histories_reference_no = json.getJSONArray("histories").getJSONObject(i).getString("reference_no");
                                    String histories_transaction_date = json.getJSONArray("histories").getJSONObject(i).getString("transaction_date");

                                    String histories_currency_code = json.getJSONArray("histories").getJSONObject(i).getString("currency_code");
                                    String histories_currency_rate = json.getJSONArray("histories").getJSONObject(i).getString("currency_rate");
                                    String histories_remark = json.getJSONArray("histories").getJSONObject(i).getString("remark");
                                    String histories_title = json.getJSONArray("histories").getJSONObject(i).getString("title");
                                    String histories_wallet = json.getJSONArray("histories").getJSONObject(i).getString("wallet");
                                    String histories_logo = json.getJSONArray("histories").getJSONObject(i).getString("logo");
                                    String histories_merchant_type = "";
                                    // The whole detail object is stored as its JSON text, and
                                    // total_amount is also read out of it.
                                    String histories_detail = json.getJSONArray("histories").getJSONObject(i).getJSONObject("detail").toString();
                                    String histories_total_amount = json.getJSONArray("histories").getJSONObject(i).getJSONObject("detail").getString("total_amount");

                                    String histories_type;
                                    // The sign of total_amount picks the type: "-15.00" gives
                                    // debit, while "15.00" or "0" give credit.
                                    if (histories_total_amount.startsWith("-")) {
                                        histories_type = "debit";
                                    } else {
                                        histories_type = "credit";
                                    }

                                    // Looks up an existing row by the server id; the result is
                                    // turned into a string so re.isEmpty can tell a miss from a
                                    // hit.
                                    String db_histories_id = "" + db_history.selectByWhere(0, "TransactionHistory_TRANSACTION_HISTORY_ID", histories_id);
                                    if (re.isEmpty(db_histories_id)) {
                                        // A new server id is inserted with the id converted by
                                        // re.toINT, and the insert flag is raised.
                                        db_history.insertData(
                                                re.toINT(histories_id),
                                                histories_total_amount,
                                                histories_type,
                                                histories_order_id,
                                                histories_invoice_number,
                                                histories_reference_no,
                                                histories_transaction_date,
                                                histories_currency_code,
                                                histories_currency_rate,
                                                histories_remark,
                                                histories_title,
                                                histories_wallet,
                                                histories_logo,
                                                histories_merchant_type,
                                                histories_detail
                                        );
                                        isInsertToDB = true;
                                    } else {
                                        // A known id updates the row that was found, passing the
                                        // looked-up value as the first argument alongside the
                                        // fresh fields.
                                        db_history.updateData(
                                                re.toINT(db_histories_id),
                                                re.toINT(histories_id),
                                                histories_total_amount,
                                                histories_type,
                                                histories_order_id,
                                                histories_invoice_number,
                                                histories_reference_no,
                                                histories_transaction_date,
                                                histories_currency_code,
                                                histories_currency_rate,
                                                histories_remark,
                                                histories_title,
                                                histories_wallet,
                                                histories_logo,
                                                histories_merchant_type,
                                                histories_detail
                                        );
                                    }
                                }

                                // An empty page means the server has nothing further, whatever the
                                // counts say.
                                if (json.getJSONArray("histories").length() < 1) {
                                    event_message = "finished";//no more histories
                                } else {
                                    int total_histories = json.getInt("total_histories");
                                    // Counts every cached row across all pages, to compare with
                                    // the server's total; the cursor is closed right after
                                    // counting.
                                    Cursor cached = db_history.selectAllData();
                                    int db_count = cached.getCount();
                                    cached.close();
                                    // Page 1 continues whenever the store is short; later pages
                                    // continue while this run has stored new entries.
                                    if (db_count < total_histories) {
                                        // For example, with total_histories 50 and 30 rows cached,
                                        // page 1 gives "Continue". On page 3, if every entry since
                                        // the service was created was already cached, the message
                                        // stays "OK" and the chain stops.
                                        if (page < 2 || isInsertToDB) {
                                            event_message = "Continue";
                                        }
                                    } else {
                                        event_message = "finished";//no more histories
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed or incomplete JSON is reported with the HTTP status. The
                            // event is still posted, carrying "OK", which ends the chain.
                            log.logFirebaseCrashReport("droidGetTransactionHistory - histories", "JSONException", status);
                            e.printStackTrace();
                        }
                    } else {
                        // A null result from AQuery is reported with its status and likewise ends
                        // the chain with "OK".
                        log.logFirebaseCrashReport("droidGetTransactionHistory - histories", "JSON null", status);
                    }

                    // Posted on every callback path, whether or not the page was stored; this
                    // service and any other subscriber get the message and the page it was for.
                    Events.HistoryServiceEvent historyServiceEvent = new Events.HistoryServiceEvent(event_message, page);
                    GlobalBus.getBus().post(historyServiceEvent);
                }
            }.headers(header));
        } else {
            //no internet connection
            stopSelf();
        }
    }

    @Subscribe
    public void onHistoryDatabaseUpdated(Events.HistoryServiceEvent historyServiceEvent) {
        // Only "Continue" advances. Any other message, including "OK" after an error or a status
        // other than "1", stops the service, which leads to onDestroy.
        if (historyServiceEvent.getMessage().equals("Continue")) {
            page++;
            droidGetTransactionHistory();
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering stops the bus from delivering events to a destroyed service.
        GlobalBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service only runs when started; binding to it is not supported.
        return null;
    }
}
