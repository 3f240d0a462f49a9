/*
 * Fetches the user's wallet balances from the backend, caches them in Obj_Save and then signals
 * completion on the shared event bus. onStartCommand builds the helpers and a Resources object for
 * the saved local language before sending one authenticated request. The callback posts a
 * GetUserWalletServiceEvent with "Logout" for an HTTP 500 reply and "OK" for every other reply,
 * whether or not the balances were saved. The service registers on the bus in onCreate and stops
 * when its own event comes back through onUserWalletUpdated; when offline, it shows a toast and
 * stops directly.
 */
package com.calvilio.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.calvilio.R;
import com.calvilio.eventbus.Events;
import com.calvilio.eventbus.GlobalBus;
import com.calvilio.utils.LocaleHelper;
import com.calvilio.utils.Obj_InternetConnection;
import com.calvilio.utils.Obj_Log;
import com.calvilio.utils.Obj_RegularExpression;
import com.calvilio.utils.Obj_Save;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class api_GetUserWalletService extends Service {

    public static final String SERVICE_api_GetUserWallet = "com.calvilio.service.api_GetUserWalletService";

    Resources resources;
    AQuery aq;
    Obj_Log log;
    Obj_Save memory;
    Obj_RegularExpression re;
    Obj_InternetConnection ic;

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalBus.getBus().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        aq = new AQuery(this);
        log = new Obj_Log();
        memory = new Obj_Save(this);
        re = new Obj_RegularExpression(this);
        ic = new Obj_InternetConnection(this);

        // Built before the request because the offline branch needs it to read the no-internet
        // message in the user's chosen local language.
        resources = LocaleHelper.setLocale(this, memory.loadString("languageCodeLocal")).getResources();

        droidGetWalletBalance();

        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // =============================================================================================

    private void droidGetWalletBalance() {

        // The saved API language code goes in the query, and the saved user token is sent as the
        // Authorization header.
        String url = re.DecodeBase64(getString(R.string.app_api)) + "user/wallet?lang=" + memory.loadString("languageCodeApi");
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", memory.loadString("user_token"));

        if (ic.isConneting()) {

            aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {

                    // A 500 status is treated as a logged-out session whatever body came back, and
                    // nothing is saved.
                    if (status.getCode() == 500) {
                        log.logFirebaseCrashReport("droidGetWalletBalance - user/wallet", "500 Logout " + status.getError());

                        // Event Bus
                        Events.GetUserWalletServiceEvent getUserWalletServiceEvent = new Events.GetUserWalletServiceEvent(
                                "Logout");
                        GlobalBus.getBus().post(getUserWalletServiceEvent);
                    }
                    else {
                        if (json != null) {
                            try {

                                // Only a status of "1" overwrites the three cached values;
                                // otherwise the previous balances stay in Obj_Save.
                                if (json.getString("status").equals("1")) {

                                    // The values are stored as the strings the backend sent,
                                    // without being parsed into numbers.
                                    memory.saveString("user_wallet_normal", json.getString("normal_wallet"));
                                    memory.saveString("user_wallet_luxury", json.getString("luxury_wallet"));
                                    memory.saveString("user_wallet_transfer_rate", json.getString("wallet_transfer_rate"));
                                }

                            } catch (JSONException e) {
                                log.logFirebaseCrashReport("droidGetWalletBalance - user/wallet", "JSONException", status);
                                e.printStackTrace();
                            }
                        }
                        else {
                            log.logFirebaseCrashReport("droidGetWalletBalance - user/wallet", "JSON null", status);
                        }


                        // Event Bus
                        Events.GetUserWalletServiceEvent getUserWalletServiceEvent = new Events.GetUserWalletServiceEvent(
                                "OK");
                        // Also posted after a parse failure or a null body, so "OK" marks only
                        // that the request finished, not that the balances were refreshed.
                        GlobalBus.getBus().post(getUserWalletServiceEvent);
                    }
                }
            }.headers(headers));
        }
        else {
            // The toast reads its text from the localized resources built in onStartCommand, so
            // the message follows the local language setting.
            Toast.makeText(this, "" + resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
            stopSelf();
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Subscribe
    public void onUserWalletUpdated(Events.GetUserWalletServiceEvent getUserWalletServiceEvent) {
        // Both "Logout" and "OK" end the service here, since any GetUserWalletServiceEvent on the
        // bus triggers this handler.
        stopSelf();
    }

    // =============================================================================================

    @Override
    public void onDestroy() {
        // Unregisters before the superclass teardown so no further events are delivered to a
        // destroyed service.
        GlobalBus.getBus().unregister(this);
        super.onDestroy();
    }
}
