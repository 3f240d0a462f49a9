/*
 * Shared base for the app's screens. onCreate inflates the layout a subclass names through
 * getLayoutResourceId, builds the helper objects, then calls loadData, which copies the saved
 * language resources, device id, phone number, wallet balances and tokens into fields; onResume
 * repeats loadData so values saved by another screen are current when this one returns. Subclasses
 * read these fields and call the shared methods for login state, logout, the forgotten-PIN
 * request, starting or stopping the background API services, the store update prompt, money
 * formatting, keyboard hiding and double-back exit. The helpers exist only after onCreate, so none
 * of these methods may run before super.onCreate.
 */
package com.calvilio;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.calvilio.database.DB_CategoryListing;
import com.calvilio.database.DB_MallBookmarked;
import com.calvilio.database.DB_MallListing;
import com.calvilio.database.DB_TransactionHistory;
import com.calvilio.service.api_CheckVersionService;
import com.calvilio.service.api_GetCategoryListing;
import com.calvilio.service.api_GetMallListing;
import com.calvilio.service.api_GetUserWalletService;
import com.calvilio.service.api_HistoryService;
import com.calvilio.utils.LocaleHelper;
import com.calvilio.utils.Obj_DateTimePicker;
import com.calvilio.utils.Obj_Dialog;
import com.calvilio.utils.Obj_InternetConnection;
import com.calvilio.utils.Obj_Log;
import com.calvilio.utils.Obj_RegularExpression;
import com.calvilio.utils.Obj_Save;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {

    public static final String TAG = "com.calvilio";

    // Helpers
    AQuery aq;
    Obj_Log log;
    /**
     * Each subclass returns its layout resource; onCreate passes it to setContentView first, so a
     * subclass's findViewById calls work only after super.onCreate.
     */
    protected abstract int getLayoutResourceId();
    /**
     * Store behind every key_ constant below; the code shown reads and writes each value as a
     * string through loadString and saveString.
     */
    Obj_Save memory;
    Obj_Dialog dialog;
    Obj_RegularExpression re;
    Obj_InternetConnection ic;
    Obj_DateTimePicker dateTime;

    // Android ID
    public static final String key_android_id = "android_id";
    /**
     * The key_ strings name entries in memory; renaming one makes values already saved under the
     * old name unreachable.
     */
    public static final String key_app_latest_version = "app_latest_version";

    // Pushy
    public static final String key_pushy_token = "pushy_token";

    // Country & Languages
    public static final String key_country_code = "country_code";
    public static final String key_country_dial_code = "country_dial_code";
    /**
     * Two language codes are kept: the local one picks resources through LocaleHelper, the API one
     * is sent as the lang query parameter, and for Chinese they differ ("zh" and "cn").
     */
    public static final String key_languageCodeLocal = "languageCodeLocal";
    public static final String key_languageCodeApi = "languageCodeApi";

    // User Login Session
    public static boolean user_is_login = false;
    public static final String key_mobile_no = "mobile_no";
    public static final String key_user_wallet_normal = "user_wallet_normal";
    public static final String key_user_wallet_luxury = "user_wallet_luxury";
    public static final String key_user_wallet_transfer_rate = "user_wallet_transfer_rate";
    public static final String key_user_token = "user_token";
    public static final String key_user_pincode_status = "user_pincode_status";

    DecimalFormat formatterMoney;

    /**
     * Resources for the saved language, rebuilt on each loadData; subclasses read localized
     * strings from it rather than from getResources.
     */
    public Resources resources;
    final String device_type = "Android";
    /**
     * These copies of stored values stay empty strings until loadData runs and are refreshed on
     * every loadData.
     */
    public String device_id = "";
    public String mobile_no = "";
    public String user_wallet_normal = "";
    public String user_wallet_luxury = "";
    public String wallet_transfer_rate = "";
    public String user_token = "";
    public String pushy_token = "";

    /**
     * The texts that layouts set themselves follow the saved language too.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so it builds its own Obj_Save from base instead of using memory,
        // which does not exist yet.
        super.attachBaseContext(LocaleHelper.setLocale(base, new Obj_Save(base).loadString(key_languageCodeLocal)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceId());
        aq = new AQuery(this);
        log = new Obj_Log();
        memory = new Obj_Save(this);
        dialog = new Obj_Dialog(this);
        re = new Obj_RegularExpression(this);
        ic = new Obj_InternetConnection(this);
        dateTime = new Obj_DateTimePicker();

        // Grouped two-decimal pattern, e.g. 1234.5 gives "1,234.50", 0 gives "0.00" and 1234567
        // gives "1,234,567.00".
        formatterMoney = new DecimalFormat("#,##0.00");

        // Loaded here so every field is filled before a subclass's onCreate continues past
        // super.onCreate.
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread because another screen may have changed the language, wallet or token while this
        // one was paused.
        loadData();
    }

    public void loadData() {
        resources = LocaleHelper.setLocale(this, memory.loadString(key_languageCodeLocal)).getResources();

        device_id = memory.loadString(key_android_id);
        mobile_no = memory.loadString(key_mobile_no);
        user_wallet_normal = memory.loadString(key_user_wallet_normal);
        user_wallet_luxury = memory.loadString(key_user_wallet_luxury);
        wallet_transfer_rate = memory.loadString(key_user_wallet_transfer_rate);
        user_token = memory.loadString(key_user_token);
        pushy_token = memory.loadString(key_pushy_token);
    }

    /**
     * Refreshes the fields first so a token saved or cleared by another screen counts; an empty
     * token returns false without touching the static flag.
     */
    public boolean userIsLogin() {
        loadData();
        if (re.isEmpty(user_token)) {
            return false;
        } else {
            user_is_login = true;
            return true;
        }
    }

    /**
     * Clears the session entries but keeps the device id, both language codes and the saved latest
     * version, so the language choice survives logout; the two _old wallet entries are cleared by
     * literal name. It then stops the API services and empties the four local tables.
     */
    public void userLogout() {
        user_is_login = false;
        memory.saveString(key_mobile_no, "");
        memory.saveString(key_country_code, "");
        memory.saveString(key_country_dial_code, "");
        memory.saveString(key_user_wallet_normal, "");
        memory.saveString(key_user_wallet_luxury, "");
        memory.saveString(key_user_token, "");
        memory.saveString(key_user_pincode_status, "");
        memory.saveString(key_pushy_token, "");
        memory.saveString("user_wallet_normal_old","");
        memory.saveString("user_wallet_luxury_old","");

        stopAllApiService();

        DB_CategoryListing categoryListingDb = new DB_CategoryListing(this);
        categoryListingDb.deleteAll();

        DB_MallBookmarked mallBookmarkedDb = new DB_MallBookmarked(this);
        mallBookmarkedDb.deleteAll();

        DB_MallListing mallListingDb = new DB_MallListing(this);
        mallListingDb.deleteAll();

        DB_TransactionHistory transactionHistoryDb = new DB_TransactionHistory(this);
        transactionHistoryDb.deleteAll();
    }

    /***********/
    /** Pin   **/
    /***********/
    public void droidRequestForgotPin() {
        // Asks for confirmation; only the first button sends the request, and the other two
        // handlers do nothing.
        dialog.showAlertDialog2("" + resources.getString(R.string.app_name),
                "" + resources.getString(R.string.text_passcode_forgot),
                "" + resources.getString(R.string.text_yes),
                "" + resources.getString(R.string.text_cancel),
                new Obj_Dialog.ButtonOnClick() {
                    @Override
                    public void onClickButton1() {
                        droidForgotPin();
                    }

                    @Override
                    public void onClickButton2() {
                    }

                    @Override
                    public void onClickButton3() {
                    }
                });
    }

    /**
     * Posts the forgotten-PIN request with the user's token as the Authorization header. The
     * progress dialog opened first is closed on every path: at the start of the callback, or at
     * once when ic.isConneting is false, where a short toast is shown instead.
     */
    private void droidForgotPin() {
        dialog.showProgressDialog("" + resources.getString(R.string.app_name),
                "" + resources.getString(R.string.text_app_loading));
        if (ic.isConneting()) {
            // Reloaded so the header carries the token currently saved.
            loadData();

            // The base address comes from the app_api string passed through re.DecodeBase64; lang
            // carries the API code, e.g. "cn" after choosing Chinese.
            String url = re.DecodeBase64(getString(R.string.app_api)) + "user/forget-pin-code?lang=" + memory.loadString(key_languageCodeApi);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", user_token);

            AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    dialog.dismissProgressDialog();
                    // An HTTP 500 is only reported through log; the user sees nothing beyond the
                    // closed progress dialog.
                    if (status.getCode() == 500) {
                        log.logFirebaseCrashReport("droidForgotPin - user/forget-pin-code", "500 " + status.getError());
                    } else {
                        if (json != null) {
                            try {
                                // Only status "1" shows the sent message; any other value ends
                                // silently, and a missing status key throws JSONException, which
                                // is handled below.
                                if (json.getString("status").equals("1")) { // sent
                                    dialog.showAlertDialog("" + resources.getString(R.string.app_name),
                                            "" + resources.getString(R.string.text_passcode_forgot_sent),
                                            "" + resources.getString(R.string.text_okay));
                                }
                            } catch (JSONException e) {
                                log.logFirebaseCrashReport("droidForgotPin - user/forget-pin-code", "JSONException", status);
                                e.printStackTrace();
                            }
                        } else {
                            log.logFirebaseCrashReport("droidForgotPin - user/forget-pin-code", "JSON null", status);
                        }
                    }
                }
            }.method(AQuery.METHOD_POST);

            aq.ajax(ajaxCallback.url(url).type(JSONObject.class).headers(headers));
        } else {
            dialog.dismissProgressDialog();
            Toast.makeText(this, "" + resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
        }
    }

    /*******************/
    /** Stop Services **/
    /*******************/
    public void stopAllApiService() {
        stopService(new Intent(this, api_GetUserWalletService.class));
        stopService(new Intent(this, api_HistoryService.class));
        stopService(new Intent(this, api_CheckVersionService.class));
        stopService(new Intent(this, api_GetCategoryListing.class));
        stopService(new Intent(this, api_GetMallListing.class));
    }

    /***********************/
    /** User Wallet Sync **/
    /*********************/
    public boolean droidGetWalletBalanceService() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; each is matched on its full class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (api_GetUserWalletService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        Intent intent = new Intent(this, api_GetUserWalletService.class);
        startService(intent);

        return false;
    }

    /*****************/
    /** User History **/
    /*****************/
    public boolean droidHistoryService(int page) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (api_HistoryService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        Intent intent = new Intent(this, api_HistoryService.class);
        Bundle bundle = new Bundle();
        // The page is passed under this exact key; the mall listing below uses a different key.
        bundle.putInt("com.calvilio.service.SERVICE_BUNDLE_page", page);
        intent.putExtras(bundle);
        startService(intent);
        return false;
    }

    /***************************/
    /** User getCategoryListing **/
    /*************************/
    public boolean droidGetCategoryListingService() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (api_GetCategoryListing.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        Intent intent = new Intent(this, api_GetCategoryListing.class);
        startService(intent);
        return false;
    }

    /***********************/
    /** User MallListing **/
    /*********************/
    public boolean droidGetMallListingService(int page) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (api_GetMallListing.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        Intent intent = new Intent(this, api_GetMallListing.class);
        Bundle bundle = new Bundle();
        bundle.putInt("com.calvilio.service.SERVICE_BUNDLE_mall_page", page);
        intent.putExtras(bundle);
        startService(intent);
        return false;
    }

    /**********************/
    /** Check Version **/
    /**********************/
    public boolean droidCheckVersionService() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (api_CheckVersionService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        Intent intent = new Intent(this, api_CheckVersionService.class);
        startService(intent);
        return false;
    }

    /**********************/
    /** Version Update **/
    /************************/
    public void droidVersionUpdateDialog() {
        // A single-button prompt: tapping it opens the store listing and then finishes this
        // activity.
        dialog.showAlertDialog1(resources.getString(R.string.app_name),
                resources.getString(R.string.text_app_update_to_latest_version),
                resources.getString(R.string.text_okay),
                new Obj_Dialog.ButtonOnClick() {
                    @Override
                    public void onClickButton1() {
                        droidAppGooglePlayStore();
                        finish();
                    }

                    @Override
                    public void onClickButton2() {
                    }

                    @Override
                    public void onClickButton3() {
                    }
                });
    }

    public void droidAppGooglePlayStore() {
        String appPackageName = getPackageName();
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.vending");
            ComponentName componentName = new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
            intent.setComponent(componentName);
            intent.setData(Uri.parse("market://details?id=" + appPackageName));
            startActivity(intent);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-home.example/")));
        }
    }

    /*****************/
    /**  Advert App **/
    /*****************/
    public void downloadShervon() {
        // Opens a fixed web address in whatever app handles ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://partner-app.example/")));
    }


    /***********/
    /** Print **/
    /***********/
    public String toMoneyFormat(String value) {
        return formatterMoney.format(re.toDouble(value));
    }

    public String toMoneyFormat(double value) {
        return formatterMoney.format(value);
    }

    /************/
    /**  Extra **/
    /************/
    public void hideKeyboard() {
        // Keeps the keyboard hidden whenever this window gains focus; the View overload below
        // closes a keyboard that is already open.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The token comes from view, so view must be attached to this activity's window for the
        // keyboard to close.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**********/
    /** Exit **/
    /**********/
    boolean doubleBackToExitPressedOnce = false;

    /**
     * The first call sets the flag, shows a toast and posts a reset 900 ms later; a second call
     * before the reset finishes the activity. For example, presses at 0 ms and 600 ms exit, while
     * presses at 0 ms and 1000 ms only open a new window.
     */
    public void doubleBackToExit() {
        if (doubleBackToExitPressedOnce) {
            finish();
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "" + resources.getString(R.string.text_exit_double_back), Toast.LENGTH_SHORT).show();

            // new Handler() uses the calling thread's Looper, so this must be called on the UI
            // thread for the reset to run there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 900);

        }
    }

    /***********/
    /** BACK  **/
    /***********/
    public void btn_backOnClick(View view) {
        // The single View parameter lets a layout's android:onClick attribute bind to this method.
        finish();
    }

}
