/*
 * Collects a phone number, joins it with the chosen country's dial code and posts it to the login
 * endpoint, then opens the TAC verification screen. onCreate wires the views, preselects the
 * country returned by re.getCountry() when getCountryByCode finds it, and installs the picker
 * listener that later user choices go through; both paths write the shared selectedCountry fields.
 * btn_okayOnClick builds the number from those fields and the typed digits and checks it and the
 * terms box. droidRequestTacVerification then sends it, and on success or on the known
 * wait-for-TAC reply it saves the number and country to memory and moves on. The activity stays
 * registered on the event bus from onCreate to onDestroy so that onCheckedVersion can act on
 * version-check results.
 */
package com.calvilio;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.CountryPickerListener;
import com.calvilio.eventbus.Events;
import com.calvilio.eventbus.GlobalBus;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User login activity
 * To perform user login
 */

public class UserLoginActivity extends BaseActivity {

    /**
     * One picker instance serves both the country row and the phone field, and it keeps whichever
     * listener was set last.
     */
    CountryPicker countryPicker;
    CountryPickerListener countryPickerListener;

    Animation animShake;
    LinearLayout ly_country;
    ImageView iv_country;
    TextView tv_country;
    EditText et_phone;
    CheckBox cb_tnc;

    /**
     * Keeps the code from re.getCountry(); it stays empty when that call returns nothing or
     * throws.
     */
    String detectCountry = "";

    /**
     * Empty until a country is detected or picked. With no country the region code is empty,
     * parsing in formatPhoneNumber fails, and the built number is empty.
     */
    String selectedCountryName = "";
    String selectedCountryCode = "";
    String selectedCountryDialCode = "";
    /**
     * Flag drawable resource ID; 0 until a country is set.
     */
    int selectedCountryFlag = 0;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_user_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is needed for onCheckedVersion to receive bus events and is paired with the
        // unregister in onDestroy.
        GlobalBus.getBus().register(this);

        // Init
        animShake = AnimationUtils.loadAnimation(this, R.anim.shake);
        countryPicker = CountryPicker.newInstance("Select Country");
        ly_country = findViewById(R.id.ly_country);
        iv_country = findViewById(R.id.iv_country);
        tv_country = findViewById(R.id.tv_country);
        et_phone = findViewById(R.id.et_phone);
        cb_tnc = findViewById(R.id.cb_tnc);

        // Translate
        ((TextView) findViewById(R.id.tv_tnc_agree)).setText(resources.getString(R.string.text_tnc_agree));
        ((TextView) findViewById(R.id.btn_okay)).setText(resources.getString(R.string.text_okay));

        // Device ID
        memory.saveString("android_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        // Default hint
        et_phone.setHint(resources.getString(R.string.text_your_phone_number));

        // Tapping the phone field opens the picker only while no country code is set; after that
        // the tap just edits the number.
        et_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (re.isEmpty(selectedCountryCode)) {
                    countryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
                }
            }
        });

        // Serves only the detected default. It fills the same fields as a user pick but shows
        // "name (code)", and it neither clears the number nor dismisses the picker.
        countryPickerListener = new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
                selectedCountryName = name;
                selectedCountryCode = code;
                selectedCountryDialCode = dialCode;

                selectedCountryFlag = flagDrawableResID;
                iv_country.setImageResource(selectedCountryFlag);

                tv_country.setText(name + " (" + code + ")");

            }
        };

        // Default from sim
        try {
            // Any exception here, including a failed lookup, is caught so onCreate continues. The
            // fields then keep their empty defaults when the failure comes before onSelectCountry
            // runs.
            detectCountry = re.getCountry(); // Get default country
            if (!re.isEmpty(detectCountry)) {
                // getCountryByCode returns null when the detected code matches no entry; the
                // NullPointerException that follows lands in the catch below and leaves no country
                // selected. The lookup runs four times for the same code.
                countryPickerListener.onSelectCountry(getCountryByCode(detectCountry).getName(), getCountryByCode(detectCountry).getCode(), getCountryByCode(detectCountry).getDialCode(), getCountryByCode(detectCountry).getFlag());
                // The listener set just after the try block replaces this one, so later picker
                // choices never reach it.
                countryPicker.setListener(countryPickerListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // [Selection] Must set picker listener here, for set textview display
        countryPicker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {

                selectedCountryName = name;
                selectedCountryCode = code;
                selectedCountryDialCode = dialCode;

                selectedCountryFlag = flagDrawableResID;
                iv_country.setImageResource(selectedCountryFlag);

                // User picks show only the code. The typed number is cleared because it was
                // entered for the previous country, and the picker is closed.
                tv_country.setText(code);

                et_phone.setText("");

                countryPicker.dismiss();
            }
        });

        ly_country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The country row always opens the picker, even when a country is already
                // selected, unlike the phone field.
                countryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
            }
        });

    }

    @Override
    protected void onResume() {
        // Runs the version check on every resume, not only on first creation.
        super.onResume();
        // Checked new version
        droidCheckVersionService();

    }

    // To open user agreement
    public void tv_tncOnClick(View v) {
        String url = getString(R.string.app_tnc_url);
        // Appends the stored API language code as a lang query parameter.
        url = url + "?lang=" + memory.loadString("languageCodeApi");
        Intent intent = new Intent(UserLoginActivity.this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    // To validate phone number and passed to next step
    public void btn_okayOnClick(View v) {

        // Strips "+", "-" and spaces so the text parses as a national number; e.g. "012-345 6789"
        // becomes "0123456789".
        String _phone = et_phone.getText().toString().replace("+", "").replace("-", "").replace(" ", "");
        // Prefixes the dial code to the library's national number for the selected region. With
        // "+60" and "MY", "0123456789" gives "+60123456789" because the national number omits the
        // leading trunk 0. If parsing fails, only the dial code remains.
        _phone = selectedCountryDialCode + formatPhoneNumber(selectedCountryCode, _phone);
        // Leaves digits only, e.g. "60123456789". droidRequestTacVerification relies on this
        // string starting with the dial code without its "+".
        _phone = _phone.replace("+", "").replace("-", "").replace(" ", "");

        // The number is checked before the terms box, so each tap shows at most one toast, and the
        // shake targets the control that failed.
        if (!re.isTelephoneValid(_phone)) {
            Toast.makeText(UserLoginActivity.this, "" + resources.getString(R.string.text_phone_invalid), Toast.LENGTH_SHORT).show();
            et_phone.startAnimation(animShake);
        } else if (!cb_tnc.isChecked()) {
            Toast.makeText(UserLoginActivity.this, "" + resources.getString(R.string.text_tnc_read), Toast.LENGTH_SHORT).show();
            findViewById(R.id.ly_tnc).startAnimation(animShake);
        } else {
            // To enter TAC Verification
            droidRequestTacVerification(_phone);
        }
    }

    /**
     * Request to login
     *
     * @param phone full phone number with dial code
     */
    private void droidRequestTacVerification(String phone) {
        // Logout in case of got logged in
        userLogout();

        // To show progress dialog
        dialog.showProgressDialog("" + resources.getString(R.string.app_name), "" + resources.getString(R.string.text_app_loading));

        if (ic.isConneting()) {
            // Loading data
            loadData();

            String url = re.DecodeBase64(getString(R.string.app_api)) + "auth/login";

            // These final copies fix the selection at request time, so the callback saves the
            // country the number was built with even if the picker changes meanwhile.
            final String country_code = selectedCountryCode;
            final String country_dial_code = selectedCountryDialCode.replace("+", "");
            // Removes the dial-code digits from the front; e.g. "60123456789" with "60" gives
            // "123456789". mobile_no then joins them back into the same digits as phone.
            String phone_no = phone.substring(country_dial_code.length());
            String mobile_no = (country_dial_code + phone_no);

            Map<String, Object> params = new HashMap<>();
            params.put("mobile_no", mobile_no);
            params.put("lang", memory.loadString("languageCodeApi"));
            aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {

                    // To dismiss progress dialog
                    dialog.dismissProgressDialog();

                    // On any non-200 status the error body is read as JSON for its "message". If
                    // it is not JSON, the raw error text is shown instead, and the failure is
                    // logged in both cases.
                    if (status.getCode() != 200) {
                        // Error
                        try {
                            JSONObject j = new JSONObject("" + status.getError());
                            dialog.showAlertDialog("" + resources.getString(R.string.app_name), "" + j.getString("message"), "" + resources.getString(R.string.text_okay));
                        } catch (JSONException e) {
                            dialog.showAlertDialog("" + resources.getString(R.string.app_name), "" + status.getError(), "" + resources.getString(R.string.text_okay));
                        }
                        log.logFirebaseCrashReport("droidRequestTacVerification - auth/login", "JSONException", status);
                    } else {
                        // A 200 reply with a null body is only logged. The progress dialog is
                        // already gone and the user sees no message.
                        if (json != null) {
                            try {

                                // Only a "status" of "1" counts as success. A fresh loginTimeStamp
                                // is saved along with the number, and finish() keeps this screen
                                // off the back stack.
                                if (json.getString("status").equals("1")) {
                                    // Save phone number
                                    memory.saveString("mobile_no", phone); // Full phone number with  dial code
                                    memory.saveString("country_code", country_code);
                                    memory.saveString("country_dial_code", country_dial_code);

                                    memory.saveString("loginTimeStamp", re.getUnixTime());

                                    // Nav
                                    startActivity(new Intent(UserLoginActivity.this, UserTacVerifyActivity.class));
                                    finish();
                                } else {
                                    String message = json.getString("message");

                                    // Underscores in the message become spaces before it is
                                    // compared with the two known texts and shown to the user.
                                    String dialog_message = message.replace("_", " ");

                                    // A TAC was already sent recently: continue to verification
                                    if (dialog_message.equals("Only can generate new TAC after 5 minutes") || dialog_message.equals("\u6bcf5\u5206\u949f\u624d\u53ef\u66f4\u65b0\u4e00\u6b21TAC")) {

                                        // Save phone number
                                        memory.saveString("mobile_no", phone); // Full phone number with dial code
                                        memory.saveString("country_code", country_code);
                                        memory.saveString("country_dial_code", country_dial_code);

                                        // Save for RESEND TAC's condition
                                        // Only save when no value yet
                                        if (re.isEmpty(memory.loadString("loginTimeStamp"))) {
                                            memory.saveString("loginTimeStamp", re.getUnixTime());
                                        }

                                        // Nav
                                        startActivity(new Intent(UserLoginActivity.this, UserTacVerifyActivity.class));
                                        finish();
                                    } else {
                                        // To show error
                                        dialog.showAlertDialog("" + resources.getString(R.string.app_name), dialog_message, "" + resources.getString(R.string.text_okay));
                                        log.logFirebaseCrashReport("droidRequestTacVerification - auth/login", "Failed to login: " + message);
                                    }
                                }
                            } catch (JSONException e) {
                                // A missing "status" or "message" field ends here. The failure is
                                // logged, nothing is shown, and the user stays on this screen.
                                log.logFirebaseCrashReport("droidRequestTacVerification - auth/login", "JSONException", status);
                                e.printStackTrace();
                            }
                        } else {
                            log.logFirebaseCrashReport("droidRequestTacVerification - auth/login", "JSON null", status);
                        }
                    }
                }
            });
        } else {
            dialog.dismissProgressDialog();
            Toast.makeText(UserLoginActivity.this, "" + resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops bus events from reaching the finished
        // activity.
        GlobalBus.getBus().unregister(this);
        super.onDestroy();
    }

    // On back pressed
    @Override
    public void onBackPressed() {
        doubleBackToExit();
    }

    // To format phone
    private String formatPhoneNumber(String countryCode, String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String formattedNumber = "";
        try {
            // Parsing with the ISO region code lets the library read a number without a leading
            // "+" in that country's format. getNationalNumber drops the country code and returns a
            // long, so a leading zero does not reach the string.
            Phonenumber.PhoneNumber phoneNumberFormat164 = phoneUtil.parse(phoneNumber, countryCode);
            formattedNumber = "" + phoneNumberFormat164.getNationalNumber();
        } catch (NumberParseException e) {
        }
        // A number the library cannot parse yields an empty string instead of an exception.
        return formattedNumber;
    }

    // To find the country whose code matches the given one, or null
    Country getCountryByCode(String countryCode) {
        // A linear scan that returns the first entry whose code equals the argument exactly, so
        // the match is case-sensitive. A null argument throws on equals.
        Country[] countryData = Country.COUNTRIES;
        for (Country countryObj : countryData) {
            if (countryCode.equals(countryObj.getCode())) {
                return countryObj;
            }
        }

        return null;
    }

    /**
     * onCheckedVersion
     * Shows the update dialog when the app version is outdated
     *
     * @param checkVersionServiceEvent
     */
    @Subscribe
    public void onCheckedVersion(Events.CheckVersionServiceEvent checkVersionServiceEvent) {
        // Status "0" always shows the update dialog, "1" compares versions, and any other status
        // does nothing.
        if (checkVersionServiceEvent.getStatus().equals("0")) {
            droidVersionUpdateDialog();
        } else if (checkVersionServiceEvent.getStatus().equals("1")) {

            // Versions are compared part by part, so "1.1" is above "1.0.10".
            final long appVersion = re.toVersion(getString(R.string.app_version));
            final long minVersion = re.toVersion(checkVersionServiceEvent.getMinimumVersion());
            final long buildVersion = re.toVersion(checkVersionServiceEvent.getBuildVersion());

            // The dialog shows only when the app version is below both the build and the minimum
            // version. An app below the build version but at or above the minimum sees nothing.
            if (appVersion < buildVersion && appVersion < minVersion) {
                droidVersionUpdateDialog();
            }

        }
    }

}
