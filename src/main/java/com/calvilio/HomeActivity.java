/*
 * Runs the signed-in home screen: a bottom tab bar swaps wallet, mall and history fragments into
 * one container, a camera tab launches a QR scanner, and a side drawer offers profile, PIN,
 * language, version and logout actions. onCreate binds views, wires listeners, applies the stored
 * language (which also loads the first tab) and starts the history, version, category and mall
 * requests. Those requests report back through event-bus subscriptions that update public paging
 * fields or the version UI. onResume re-checks login and handles any payment link stored by
 * another app. Both the scanner result and that stored link end in droidQrCodeResult, which opens
 * the payment summary.
 */
package com.calvilio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilio.eventbus.Events;
import com.calvilio.eventbus.GlobalBus;
import com.calvilio.fragment.HomeHistoryFragment;
import com.calvilio.fragment.HomeMallFragment;
import com.calvilio.fragment.HomeWalletFragment;
import com.calvilio.ui.KeyboardUtils;
import com.calvilio.utils.LocaleHelper;
import com.calvilio.utils.Obj_Dialog;
import com.calvilio.utils.PermissionsUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Inherits memory, resources, re, log, dialog, mobile_no and the login, keyboard and service
 * helpers from BaseActivity; resources is swapped for a locale-specific instance by
 * setLanguageChange.
 */
public class HomeActivity extends BaseActivity {

    /**
     * Passed as the request code when the scanner starts, and compared against the result code in
     * onActivityResult.
     */
    public static final int QrActivityResultCode = 1048;
    /**
     * Intent extra key under which the scanner returns the decoded QR text.
     */
    public static final String QrActivityScanResult = "qrScanResult";

    /**
     * Paging state for the history list, overwritten by onHistoryDatabaseUpdated; public so other
     * classes can read it.
     */
    public int historyPageCount = 1;
    public String historyPageStatus = "OK";

    /**
     * Paging state for the mall list, overwritten by onMallListingDatabaseUpdated.
     */
    public int mallListingPageCount = 1;
    public String mallListingPageStatus = "OK";

    DrawerLayout drawer;
    LinearLayout ly_header_mall, ly_tab;
    LinearLayout nav_menu_back, nav_menu_phone, nav_menu_profile, nav_menu_pin
            , nav_menu_language, nav_menu_version, nav_menu_tnc, nav_menu_view2
            , nav_menu_view2_language, nav_menu_view2_version;
    TextView nav_menu_welcome, nav_menu_welcome2, nav_menu_phone_title, nav_menu_pin_title
            , nav_menu_language_title, nav_menu_version_title, nav_menu_profile_title
            , nav_menu_tnc_title, nav_menu_phone_item, nav_menu_pin_item, nav_menu_language_item
            , nav_menu_version_item, nav_menu_version_new, nav_menu_logout, nav_menu_back_title
            , nav_menu_view2_language_title, nav_menu_view2_language_en, nav_menu_view2_language_cn
            , nav_menu_view2_version_title, nav_menu_view2_version_current_title
            , nav_menu_view2_version_latest_title, nav_menu_view2_version_latest
            , nav_menu_view2_version_update;

    public TextView tv_title;
    TextView tab_wallet, tab_scan, tab_mall, tab_history;

    /**
     * Reassigned on every real tab switch; only the most recent fragment and transaction are held.
     */
    Fragment fragment;
    FragmentTransaction transaction;

    Animation anim_lefttoright, anim_righttoleft_out;

    /**
     * Currently shown tab: 0 wallet, 2 mall, 3 history; starts at 0, so the first load shows the
     * wallet.
     */
    int tabId = 0;

    //==============================================================>BASE.CLASS<==================//

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_home;
    }

    //====================================================================================>ON.CREATED<====//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration must come before the service calls below so their result events reach the
        // @Subscribe methods.
        GlobalBus.getBus().register(this);

        tv_title = findViewById(R.id.tv_title);

        drawer = findViewById(R.id.drawer_layout);
        ly_header_mall = findViewById(R.id.ly_header_mall);
        ly_tab = findViewById(R.id.ly_tab);

        tab_wallet = findViewById(R.id.tab_wallet);
        tab_scan = findViewById(R.id.tab_scan);
        tab_mall = findViewById(R.id.tab_mall);
        tab_history = findViewById(R.id.tab_history);

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Returning false leaves menu items unselected; the drawer's rows are plain views with
        // their own click listeners set in viewsOnClick.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        return false;
                    }
                }
        );

        nav_menu_welcome = navigationView.findViewById(R.id.nav_menu_welcome);
        nav_menu_welcome2 = navigationView.findViewById(R.id.nav_menu_welcome2);

        nav_menu_phone = navigationView.findViewById(R.id.nav_menu_phone);
        nav_menu_profile = navigationView.findViewById(R.id.nav_menu_profile);
        nav_menu_pin = navigationView.findViewById(R.id.nav_menu_pin);
        nav_menu_language = navigationView.findViewById(R.id.nav_menu_language);
        nav_menu_tnc = navigationView.findViewById(R.id.nav_menu_tnc);
        nav_menu_version = navigationView.findViewById(R.id.nav_menu_version);

        nav_menu_phone_title = navigationView.findViewById(R.id.nav_menu_phone_title);
        nav_menu_phone_item = navigationView.findViewById(R.id.nav_menu_phone_item);
        nav_menu_pin_title = navigationView.findViewById(R.id.nav_menu_pin_title);
        nav_menu_pin_item = navigationView.findViewById(R.id.nav_menu_pin_item);
        nav_menu_language_title = navigationView.findViewById(R.id.nav_menu_language_title);
        nav_menu_language_item = navigationView.findViewById(R.id.nav_menu_language_item);
        nav_menu_version_title = navigationView.findViewById(R.id.nav_menu_version_title);
        nav_menu_version_item = navigationView.findViewById(R.id.nav_menu_version_item);

        nav_menu_profile_title = navigationView.findViewById(R.id.nav_menu_profile_title);
        nav_menu_tnc_title = navigationView.findViewById(R.id.nav_menu_tnc_title);
        nav_menu_logout = navigationView.findViewById(R.id.nav_menu_logout);

        nav_menu_view2 = navigationView.findViewById(R.id.nav_menu_view2);
        nav_menu_back = navigationView.findViewById(R.id.nav_menu_back);
        nav_menu_view2_language = navigationView.findViewById(R.id.nav_menu_view2_language);
        nav_menu_view2_version = navigationView.findViewById(R.id.nav_menu_view2_version);

        nav_menu_back_title = navigationView.findViewById(R.id.nav_menu_back_title);
        nav_menu_view2_language_title = navigationView.findViewById(R.id.nav_menu_view2_language_title);
        nav_menu_view2_language_en = navigationView.findViewById(R.id.nav_menu_view2_language_en);
        nav_menu_view2_language_cn = navigationView.findViewById(R.id.nav_menu_view2_language_cn);

        nav_menu_version_new = navigationView.findViewById(R.id.nav_menu_version_new);
        nav_menu_view2_version_title = navigationView.findViewById(R.id.nav_menu_view2_version_title);
        nav_menu_view2_version_current_title = navigationView.findViewById(R.id.nav_menu_view2_version_current_title);
        nav_menu_view2_version_latest_title = navigationView.findViewById(R.id.nav_menu_view2_version_latest_title);
        nav_menu_view2_version_latest = navigationView.findViewById(R.id.nav_menu_view2_version_latest);
        nav_menu_view2_version_update = navigationView.findViewById(R.id.nav_menu_view2_version_update);

        // Slide-in animation
        anim_lefttoright = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_lefttoright);
        // Slide-out animation
        anim_righttoleft_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_righttoleft_out);

        // The secondary language/version panel starts hidden; it slides in only from the language
        // or version rows.
        nav_menu_view2.setVisibility(View.GONE);

        // Listeners must exist before setLanguageChange runs, because that method posts a click on
        // nav_menu_back.
        viewsOnClick();

        // Any stored value other than "zh" falls back to English; setLanguageChange also builds
        // the initial tab fragment.
        if (memory.loadString("languageCodeLocal").equals("zh")) {
            setLanguageChange(1);
        } else {
            setLanguageChange(0);
        }

        // Starts the first page of history and mall listings plus version and category lookups;
        // results arrive later as bus events.
        droidHistoryService(1);
        droidCheckVersionService();
        droidGetCategoryListingService();
        droidGetMallListingService(1);

        // A failure here is logged to the crash report and swallowed, so the home screen still
        // opens.
        try {
            PermissionsUtil.checkAndRequestPermissions(this, tv_title,
                    PermissionsUtil.PERMISSIONS_);
        } catch (Exception e) {
            e.printStackTrace();
            log.logFirebaseCrashReport("HomeActivity - onCreate - PermissionsUtil", e.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only defers to the superclass; getIntent() keeps returning the intent that first started
        // this activity.
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so a session lost while the app was in the background sends the
        // user back to login.
        if (!userIsLogin()) {
            Toast.makeText(this, "" + resources.getString(R.string.text_logout), Toast.LENGTH_SHORT).show();
            userLogout();
            startActivity(new Intent(this, UserLoginActivity.class));
            finish();
        } else {
            hideKeyboard();

            // Refreshes the labels here as well, so texts match the current resources after
            // returning from another screen.
            textLanguageSelected();

            // A stored status of "1" fires the PIN row's click, opening UserPinResetActivity
            // straight away.
            if (memory.loadString("user_pincode_status").equals("1")) {
                nav_menu_pin_item.performClick();
            }

            // Payment request handed over from another app
            String uri_trans_apps_payment = memory.loadString("URI_VTRANS_APPS_PAYMENT");
            // Another app can leave a payment link in storage; when one is present it is processed
            // once, then this screen closes.
            if (!re.isEmpty(uri_trans_apps_payment)) {
                tabClickChange(0, false);
                droidQrCodeResult(uri_trans_apps_payment);
                // Cleared before finish so a later resume does not open the same payment again.
                memory.saveString("URI_VTRANS_APPS_PAYMENT", "");

                finish();
            }
        }
    }

    //=============================================================>on.ACTIVITY.RESULT<==================//

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is tested; the request code is ignored, so any child activity
        // returning 1048 is treated as a scan.
        if (resultCode == QrActivityResultCode) {
            Bundle extras = data.getExtras();
            // The scanned text travels under QrActivityScanResult and is parsed by
            // droidQrCodeResult.
            String result = extras.getString(QrActivityScanResult);

            droidQrCodeResult(result);
        }
    }

    // Expects "...apps=<pay_type>-<pay_id>"
    private void droidQrCodeResult(String QrScanedResult) {

        try {
            // Takes the text after the first "apps=" and splits it on "-", e.g. "pay?apps=M-42"
            // gives ["M","42"]; with "M-42-7" the trailing "7" is ignored.
            String[] result_apps_type = QrScanedResult.split("apps=")[1].split("-");

            Intent intent = new Intent(HomeActivity.this, PaymentSummaryActivity.class);
            Bundle bundle = new Bundle();
            // Element 0 becomes pay_type and element 1 pay_id for PaymentSummaryActivity.
            bundle.putString("pay_type", result_apps_type[0]);
            bundle.putString("pay_id", result_apps_type[1]);
            intent.putExtras(bundle);
            startActivity(intent);

        } catch (Exception e) {
            // A missing "apps=", no "-" after it, or a null input all throw inside the try and end
            // here with an "invalid QR" toast instead of a crash.
            Toast.makeText(HomeActivity.this, "" + resources.getString(R.string.text_qr_invalid), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    //======================================================================>TEXT.LANGUAGE.SELECTED<=======//

    private void textLanguageSelected() {
        // Reads every label from the current resources, so it must run again after
        // setLanguageChange replaces them.
        nav_menu_welcome.setText(resources.getString(R.string.text_welcome));
        nav_menu_welcome2.setText(resources.getString(R.string.text_welcome2));
        // The two leading spaces pad the row titles away from their icons.
        nav_menu_phone_title.setText("  " + resources.getString(R.string.text_phone_num));
        nav_menu_pin_title.setText("  " + resources.getString(R.string.text_reset_pin_code));
        nav_menu_language_title.setText("  " + resources.getString(R.string.text_language));
        nav_menu_version_title.setText("  "+ resources.getString(R.string.text_app_version));

        nav_menu_profile_title.setText("  "+ resources.getString(R.string.text_my_profile));
        nav_menu_tnc_title.setText("  "+ resources.getString(R.string.text_tnc2));
        nav_menu_logout.setText(resources.getString(R.string.text_logout));

        nav_menu_language_item.setText(resources.getString(R.string.text_language_selected));
        nav_menu_version_item.setText(resources.getString(R.string.app_version));

        nav_menu_back_title.setText(resources.getString(R.string.text_back_to_menu));
        // Shows the user's mobile number inherited from the base class rather than a translated
        // string.
        nav_menu_phone_item.setText(mobile_no);

        nav_menu_view2_language_title.setText("  " + resources.getString(R.string.text_language));

        nav_menu_view2_version_title.setText("  " +resources.getString(R.string.text_app_version));
        nav_menu_view2_version_current_title.setText(resources.getString(R.string.text_app_new_current));
        nav_menu_view2_version_latest_title.setText(resources.getString(R.string.text_app_new_latest));
        nav_menu_view2_version_update.setText(resources.getString(R.string.text_update));

        tab_wallet.setText(resources.getString(R.string.text_home_wallet));
        tab_scan.setText(resources.getString(R.string.text_home_scan));
        tab_mall.setText(resources.getString(R.string.text_home_mall));
        tab_history.setText(resources.getString(R.string.text_home_history));
    }

    /**
     * Language id 1 selects Chinese; any other id selects English.
     */
    private void setLanguageChange(int languageId) {
        String languageCodeLocal, languageCodeApi;

        // Each branch moves the grey check icon to the chosen language row and clears it from the
        // other.
        switch (languageId) {
            case 1:
                // Chinese uses "zh" for the app locale but "cn" for server requests such as the
                // terms link.
                languageCodeLocal = "zh";
                languageCodeApi = "cn";
                nav_menu_view2_language_en.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                nav_menu_view2_language_cn.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_check_circle_grey, 0);
                break;
            default:
                languageCodeLocal = "en";
                languageCodeApi = "en";
                nav_menu_view2_language_en.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_check_circle_grey, 0);
                nav_menu_view2_language_cn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Both codes are persisted: the local code drives the locale, the API code is appended to
        // the terms URL.
        memory.saveString("languageCodeLocal", languageCodeLocal);
        memory.saveString("languageCodeApi", languageCodeApi);

        // Rebuilds resources from a context set to the saved locale; every later getString on
        // resources uses that language.
        resources = LocaleHelper.setLocale(this, memory.loadString("languageCodeLocal")).getResources();

        textLanguageSelected();
        // isSameRefresh=true forces the current tab's fragment to be recreated so it picks up the
        // new language.
        tabClickChange(tabId, true);

        // The 50 ms delay lets the relabelled views settle before the secondary panel slides
        // closed; if it isn't open, the click does nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                nav_menu_back.performClick();
            }
        }, 50);
    }

    //==========================================================================>VIEWS.ON.CLICK<======//

    private void viewsOnClick() {

        // Only state changes matter: any drawer move hides the soft keyboard.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                hideKeyboard(tv_title);
            }
        });

        // Empty listener: the phone row is display only.
        nav_menu_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        nav_menu_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, UserProfileActivity.class));
            }
        });

        nav_menu_pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, UserPinResetActivity.class));
            }
        });

        nav_menu_pin_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, UserPinResetActivity.class));
            }
        });

        nav_menu_language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visibility guard stops a second tap from replaying the slide-in while the
                // panel is already open.
                if (nav_menu_view2.getVisibility() != View.VISIBLE) {
                    nav_menu_view2_language.setVisibility(View.VISIBLE);
                    nav_menu_view2.setVisibility(View.VISIBLE);
                    nav_menu_view2.startAnimation(anim_lefttoright);
                }
            }
        });

        nav_menu_tnc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends the API language code, e.g. "en" gives "<terms url>?lang=en", and opens
                // it in WebViewActivity.
                String url = getString(R.string.app_tnc_url) + "?lang=" + memory.loadString("languageCodeApi");
                Intent intent = new Intent(HomeActivity.this, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        nav_menu_version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as the language row, but reveals the version section of the shared
                // panel.
                if (nav_menu_view2.getVisibility() != View.VISIBLE) {
                    nav_menu_view2_version.setVisibility(View.VISIBLE);
                    nav_menu_view2.startAnimation(anim_lefttoright);
                    nav_menu_view2.setVisibility(View.VISIBLE);
                }
            }
        });

        nav_menu_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides both sections so the next open shows only the one requested, then slides
                // the panel out.
                if (nav_menu_view2.getVisibility() == View.VISIBLE) {
                    nav_menu_view2_language.setVisibility(View.GONE);
                    nav_menu_view2_version.setVisibility(View.GONE);
                    nav_menu_view2.startAnimation(anim_righttoleft_out);
                    nav_menu_view2.setVisibility(View.GONE);
                }
            }
        });

        // An empty listener makes the panel clickable, so taps on its blank area don't reach the
        // menu rows underneath.
        nav_menu_view2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        nav_menu_view2_language_en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLanguageChange(0);
            }
        });
        nav_menu_view2_language_cn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLanguageChange(1);
            }
        });

        nav_menu_view2_version_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the user to the store listing and closes this screen.
                droidAppGooglePlayStore();
                finish();
            }
        });

        nav_menu_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a confirmation dialog rather than logging out at once.
                logout();
            }
        });

        //==============================================================================>TABS<=========//

        tab_wallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabClickChange(0, false);
            }
        });

        tab_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the camera permission check returns false, the scanner is not started.
                try {
                    if (!PermissionsUtil.checkAndRequestPermissions(HomeActivity.this, v,
                            PermissionsUtil.PERMISSIONS_CAMERA)) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log.logFirebaseCrashReport("HomeActivity - tab_scan - PermissionsUtil", e.getMessage());
                }

                Intent qrScanIntent = new Intent(HomeActivity.this, CaptureActivity.class);

                // The scanner result comes back through onActivityResult; the scan tab never
                // changes tabId or the shown fragment.
                startActivityForResult(qrScanIntent, QrActivityResultCode);
            }
        });

        tab_mall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabClickChange(2, false);
            }
        });

        tab_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabClickChange(3, false);
            }
        });

        //============================================================>SoftKeyboardToggleListener<====//

        KeyboardUtils.addKeyboardToggleListener(this, new KeyboardUtils.SoftKeyboardToggleListener() {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible) {
                // The tab bar hides while the soft keyboard is up and returns when it closes.
                if (isVisible) {
                    ly_tab.setVisibility(View.GONE);
                } else {
                    ly_tab.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Button 1 (okay) logs out and goes to login; buttons 2 and 3 are handled by doing nothing,
     * leaving the user signed in.
     */
    private void logout() {
        dialog.showAlertDialog2("" + resources.getString(R.string.app_name),
                "" + resources.getString(R.string.text_logout_confirm),
                "" + resources.getString(R.string.text_okay),
                "" + resources.getString(R.string.text_cancel),
                new Obj_Dialog.ButtonOnClick() {
                    @Override
                    public void onClickButton1() {
                        // Clears the session before starting login, then finishes so back cannot
                        // return here.
                        userLogout();
                        startActivity(new Intent(HomeActivity.this, UserLoginActivity.class));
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

    /**
     * Swaps the content fragment and restyles the tabs; isSameRefresh rebuilds the current tab
     * even when tabId is unchanged.
     */
    private void tabClickChange(int tabId, boolean isSameRefresh) {
        hideKeyboard(tv_title);

        // Tapping the tab already shown does nothing unless a refresh is forced, e.g. by a
        // language change.
        if (isSameRefresh || this.tabId != tabId) {

            // The mall header is hidden up front and shown again only in the mall case.
            ly_header_mall.setVisibility(View.GONE);

            // Stored before the switch so later calls compare against the tab now being shown.
            this.tabId = tabId;
            fragment = null;
            transaction = getSupportFragmentManager().beginTransaction();

            // The arguments bundle is always empty; fragments receive no parameters here.
            Bundle args = new Bundle();

            // Selected tab gets the accent colour and "on" icon, the others the white colour and
            // "off" icons.
            switch (tabId) {
                case 2:
                    ly_header_mall.setVisibility(View.VISIBLE);

                    tab_wallet.setTextColor(resources.getColor(R.color.colorWhite2));
                    tab_mall.setTextColor(resources.getColor(R.color.colorAccent));
                    tab_history.setTextColor(resources.getColor(R.color.colorWhite2));

                    tab_wallet.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_home_wallet_off, 0, 0);
                    tab_mall.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_home_mall_on, 0, 0);
                    tab_history.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_home_history_off, 0, 0);

                    fragment = new HomeMallFragment();

                    break;
                case 3:
                    tab_wallet.setTextColor(resources.getColor(R.color.colorWhite2));
                    tab_mall.setTextColor(resources.getColor(R.color.colorWhite2));
                    tab_history.setTextColor(resources.getColor(R.color.colorAccent));

                    tab_wallet.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_home_wallet_off, 0, 0);
                    tab_mall.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_home_mall_off, 0, 0);
                    tab_history.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_home_history_on, 0, 0);

                    fragment = new HomeHistoryFragment();

                    break;
                // Any id other than 2 or 3, including 0, selects the wallet.
                default:
                    tab_wallet.setTextColor(resources.getColor(R.color.colorAccent));
                    tab_mall.setTextColor(resources.getColor(R.color.colorWhite2));
                    tab_history.setTextColor(resources.getColor(R.color.colorWhite2));

                    tab_wallet.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_home_wallet_on, 0, 0);
                    tab_mall.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_home_mall_off, 0, 0);
                    tab_history.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_home_history_off, 0, 0);

                    fragment = new HomeWalletFragment();

            }//end_switch

            fragment.setArguments(args);

            // replace removes whichever fragment occupied fragment_content, so only one tab
            // fragment is attached at a time.
            transaction.replace(R.id.fragment_content, fragment);
            transaction.commit();
        }//end_if
    }//end_method

    //=================================================================>btn.backPressed<=====//

    @Override
    public void onBackPressed() {
        // Back closes the secondary panel first, then the drawer, and only exits once neither is
        // open.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            if (nav_menu_view2.getVisibility() == View.VISIBLE) {
                nav_menu_view2_language.setVisibility(View.GONE);
                nav_menu_view2_version.setVisibility(View.GONE);
                nav_menu_view2.startAnimation(anim_righttoleft_out);
                nav_menu_view2.setVisibility(View.GONE);
            } else {
                drawer.closeDrawer(GravityCompat.START);
            }
        } else {
            // Exit handling with the double-press check comes from the base class.
            doubleBackToExit();
        }
    }

    //=================================================================>btn.onClick<=====//

    public void btn_navOnClick(View v) {
        // Toggles the drawer; the public one-View signature is the form an android:onClick layout
        // handler requires.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    public void btn_bookmarkedOnClick(View v) {
        startActivity(new Intent(this, MallBookmarkedActivity.class));
    }

    public void btn_searchOnClick(View v) {
        startActivity(new Intent(this, MallSearchActivity.class));
    }

    //==================================================================================>EVENT.BUS<====//

    @Subscribe
    public void onUserWalletUpdated(Events.GetUserWalletServiceEvent getUserWalletServiceEvent) {

        // A "Logout" message from the wallet service forces the same sign-out path as onResume.
        if (getUserWalletServiceEvent.getMessage().equals("Logout")) {
            Toast.makeText(this, "" + resources.getString(R.string.text_logout), Toast.LENGTH_SHORT).show();
            userLogout();
            startActivity(new Intent(this, UserLoginActivity.class));
            finish();
        }
    }

    @Subscribe
    public void onHistoryDatabaseUpdated(Events.HistoryServiceEvent historyServiceEvent) {
        // Copies the latest page count and status from the event into the public history fields.
        historyPageCount = historyServiceEvent.getHistoryPageCount() ;
        historyPageStatus = historyServiceEvent.getMessage();
    }

    @Subscribe
    public void onMallListingDatabaseUpdated(Events.MallListingServiceEvent serviceEvent) {
        // Copies the latest page count and status from the event into the public mall fields.
        mallListingPageCount = serviceEvent.getMallListingPageCount() ;
        mallListingPageStatus = serviceEvent.getMessage();
    }

    @Subscribe
    public void onCheckedVersion(Events.CheckVersionServiceEvent checkVersionServiceEvent) {

        // The latest version text is shown whatever status the check reports.
        nav_menu_view2_version_latest.setText(checkVersionServiceEvent.getBuildVersion());

        // Status "0" always prompts for an update; status "1" compares versions; any other status
        // changes nothing more.
        if (checkVersionServiceEvent.getStatus().equals("0")) {
            droidVersionUpdateDialog();

        } else if (checkVersionServiceEvent.getStatus().equals("1")) {

            // Versions compared part by part
            long app_v_int = re.toVersion(getString(R.string.app_version));
            long min_v_int = re.toVersion(checkVersionServiceEvent.getMinimumVersion());
            long new_v_int = re.toVersion(checkVersionServiceEvent.getBuildVersion());

            // When this app is older than the latest build, the drawer shows the "new" badge and
            // update button.
            if (app_v_int < new_v_int) {
                nav_menu_version_new.setVisibility(View.VISIBLE);
                nav_menu_view2_version_update.setVisibility(View.VISIBLE);

                // Falling below the minimum also raises the update dialog; an app that is older
                // than the latest but at or above the minimum only gets the badge.
                if (app_v_int < min_v_int) {
                    droidVersionUpdateDialog();
                }
            } else {
                // At or above the latest build, both update hints are hidden.
                nav_menu_version_new.setVisibility(View.GONE);
                nav_menu_view2_version_update.setVisibility(View.GONE);

            }
        }
    }

    //===================================================================================>EVENTBUS<=================//

    @Override
    protected void onDestroy() {
        // Stops event delivery before the activity is torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}//end_Activity
