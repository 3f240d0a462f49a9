/*
 * Asks the backend whether this app build is still supported and broadcasts the answer on the
 * shared event bus. onStartCommand builds the helpers and fires one GET request, whose callback
 * turns the JSON reply into a CheckVersionServiceEvent and posts it. The service registers itself
 * on the bus in onCreate, so it also receives its own event and stops through onCheckedVersion;
 * the failure paths call stopSelf directly instead. Unregistering in onDestroy pairs with that
 * registration.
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
import com.calvilio.eventbus.Events;
import com.calvilio.eventbus.GlobalBus;
import com.calvilio.utils.Obj_InternetConnection;
import com.calvilio.utils.Obj_Log;
import com.calvilio.utils.Obj_RegularExpression;
import com.calvilio.utils.Obj_Save;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class api_CheckVersionService extends Service {

    public static final String SERVICE_api_CheckVersionService = "com.calvilio.service.api_CheckVersionService";

    AQuery aq;
    Obj_Log log;
    Obj_Save memory;
    Obj_RegularExpression re;
    Obj_InternetConnection ic;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration has to happen before the request goes out, otherwise the self-posted event
        // would never reach onCheckedVersion and a successful check would leave the service
        // running.
        GlobalBus.getBus().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        aq = new AQuery(this);
        log = new Obj_Log();
        memory = new Obj_Save(this);
        re = new Obj_RegularExpression(this);
        ic = new Obj_InternetConnection(this);

        droidGetCheckVersion();

        // START_NOT_STICKY means that if the process is killed, the check is not rerun until
        // something starts the service again.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // =============================================================================================

    private void droidGetCheckVersion() {

        // The base address comes from decoding the app_api string resource; the query adds the app
        // slug, the platform, this build's version string and the API language code saved in
        // Obj_Save.
        String url = re.DecodeBase64(getString(R.string.app_api)) + "application/check-version" +
                "?application_slug=vlife-pay" +
                "&platform=android" +
                "&v=" + getString(R.string.app_version) +
                "&lang=" + memory.loadString("languageCodeApi");

        if (ic.isConneting()) {

            aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {

                    if (json != null) {
                        // The first argument "OK" marks a successful fetch; the other four values
                        // are copied as strings, and a missing key throws JSONException before
                        // anything is posted.
                        try {

                            // Event Bus
                            Events.CheckVersionServiceEvent checkVersionServiceEvent = new Events.CheckVersionServiceEvent(
                                    "OK",
                                    json.getString("status"),
                                    json.getString("minimum_version"),
                                    json.getString("build_version"),
                                    json.getString("application_url")
                            );
                            // The service's own onCheckedVersion also receives this event, and
                            // that handler is what stops the service on the success path.
                            GlobalBus.getBus().post(checkVersionServiceEvent);

                        } catch (JSONException e) {
                            log.logFirebaseCrashReport("droidGetCheckVersion - check-version", "JSONException", status);
                            e.printStackTrace();
                            stopSelf();
                        }
                    }
                    else {
                        log.logFirebaseCrashReport("droidGetCheckVersion - check-version", "JSON null", status);
                        stopSelf();
                    }
                }
            });
        }
        else {
            stopSelf();
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Subscribe
    public void onCheckedVersion(Events.CheckVersionServiceEvent checkVersionServiceEvent) {
        // Runs for any CheckVersionServiceEvent on the bus, including the one this service posts,
        // so one completed check ends the service.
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
