/*
 * Runs a PIN reset as a series of steps, each a LinearLayout that is shown or hidden. The user
 * first asks the server for a TAC, types it into a passcode view, and the server checks it and
 * returns a tac_code. Depending on the stored user_pincode_status, the user then enters the old
 * PIN or goes straight to the new one. The new PIN is typed twice and compared locally before one
 * PUT sends tac_code, the new PIN and the old PIN. Steps share state through tac_code, oldPinCode,
 * tmp_pin and isRequestedTAC, and a five-minute CountDownTimer limits how long the TAC entry stays
 * open.
 */
package com.calvilio;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.calvilio.ui.PasscodeView;
import com.calvilio.utils.Obj_Dialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPinResetActivity extends BaseActivity {
    TextView tv_title;
    LinearLayout ly_pin, ly_pin2, ly_pin3, ly_pin_old;
    TextView tv_passcodetitle, tv_passcodeenter, tv_passcodetitle2, tv_passcodetitle3, tv_passcodetitle_old;
    TextView tv_remainingtime, tv_forgot_pin_code, tv_forgot_pin_code2, btn_back2, btn_back3, btn_tac;

    /**
     * One passcode view per step: TAC entry, old PIN, new PIN and new PIN confirmation.
     */
    PasscodeView et_passcode, et_passcode2, et_passcode3, et_passcode_old;
    Animation animShake; // object of the animation class
    /**
     * tac_code is the value from the verification response, not the typed TAC. oldPinCode stays ""
     * when the old-PIN step is skipped, and "" is then what the update sends.
     */
    String tac_id, tac_code, oldPinCode = "";

    /**
     * True from a successful TAC request until the timer's onFinish; onResume uses it to reopen
     * the keyboard on the TAC view.
     */
    boolean isRequestedTAC = false;
    /**
     * Kept in a field so onDestroy can cancel it.
     */
    CountDownTimer countDownTimer;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_user_pin_reset;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded once and reused by every shake-on-error in the verification and confirmation
        // paths.
        animShake = AnimationUtils.loadAnimation(this, R.anim.shake);// load the animation

        ly_pin = (LinearLayout) findViewById(R.id.ly_pin);
        ly_pin_old = (LinearLayout) findViewById(R.id.ly_pin_old);
        ly_pin2 = (LinearLayout) findViewById(R.id.ly_pin2);
        ly_pin3 = (LinearLayout) findViewById(R.id.ly_pin3);

        tv_passcodetitle = (TextView) findViewById(R.id.tv_passcodetitle);
        tv_passcodeenter = (TextView) findViewById(R.id.tv_passcodeenter);
        tv_remainingtime = (TextView) findViewById(R.id.tv_remainingtime);
        tv_forgot_pin_code = (TextView) findViewById(R.id.tv_forgot_pin_code);
        tv_forgot_pin_code2 = (TextView) findViewById(R.id.tv_forgot_pin_code2);
        et_passcode = (PasscodeView) findViewById(R.id.et_passcode_tac);

        tv_title = (TextView) findViewById(R.id.tv_title);

        btn_tac = (TextView) findViewById(R.id.btn_tac);
        tv_passcodetitle_old = (TextView) findViewById(R.id.tv_passcodetitle_old);
        et_passcode_old = (PasscodeView) findViewById(R.id.et_passcode_old);

        tv_passcodetitle2 = (TextView) findViewById(R.id.tv_passcodetitle2);
        et_passcode2 = (PasscodeView) findViewById(R.id.et_passcode2);
        btn_back2 = (TextView) findViewById(R.id.btn_back2);

        tv_passcodetitle3 = (TextView) findViewById(R.id.tv_passcodetitle3);
        et_passcode3 = (PasscodeView) findViewById(R.id.et_passcode3);
        btn_back3 = (TextView) findViewById(R.id.btn_back3);

        tv_title.setText(resources.getString(R.string.text_reset_pin_code));

        tv_passcodetitle.setText(resources.getString(R.string.text_reset_pin_code));
        tv_passcodeenter.setText(resources.getString(R.string.text_reset_pin_desc));
        tv_remainingtime.setText(resources.getString(R.string.text_remaining_time));
        tv_forgot_pin_code.setText(resources.getString(R.string.text_passcode_forgot));
        tv_forgot_pin_code2.setText(resources.getString(R.string.text_passcode_forgot));
        btn_tac.setText(resources.getString(R.string.text_request_tac));

        tv_passcodetitle_old.setText(resources.getString(R.string.text_reset_pin_oldpincode));

        tv_passcodetitle2.setText(resources.getString(R.string.text_reset_pin_enter));
        tv_passcodetitle3.setText(resources.getString(R.string.text_reset_pin_verify));

        btn_back2.setText(resources.getString(R.string.text_back_go));
        btn_back3.setText(resources.getString(R.string.text_back_go));

        // The underline flag is OR'd into the existing paint flags so the flags already set stay
        // in place.
        tv_forgot_pin_code.setPaintFlags(tv_forgot_pin_code.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv_forgot_pin_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                droidRequestForgotPin();
            }
        });

        tv_forgot_pin_code2.setPaintFlags(tv_forgot_pin_code2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv_forgot_pin_code2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                droidRequestForgotPin();
            }
        });

        // A completed TAC entry goes straight to server verification; no local check is made.
        et_passcode.setPasscodeEntryListener(new PasscodeView.PasscodeEntryListener() {
            @Override
            public void onPasscodeEntered(String passcode) {
                droidSendTacVerification(passcode);
            }
        });

        btn_tac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                droidRequestTAC();
            }
        });

        // The old PIN is only stored here and is not checked until the final update request, which
        // answers 400 if it is wrong.
        et_passcode_old.setPasscodeEntryListener(new PasscodeView.PasscodeEntryListener() {
            @Override
            public void onPasscodeEntered(String passcode) {

                oldPinCode = passcode;

                ly_pin.setVisibility(View.GONE);
                ly_pin_old.setVisibility(View.GONE);
                ly_pin2.setVisibility(View.VISIBLE);
                ly_pin3.setVisibility(View.GONE);

                et_passcode2.requestToShowKeyboard();
            }
        });

        // The first entry of the new PIN only moves the flow on to the confirmation step.
        et_passcode2.setPasscodeEntryListener(new PasscodeView.PasscodeEntryListener() {
            @Override
            public void onPasscodeEntered(String passcode) {

                droidResetNewPin(passcode);

            }
        });

        et_passcode3.setPasscodeEntryListener(new PasscodeView.PasscodeEntryListener() {
            @Override
            public void onPasscodeEntered(String passcode) {

                droidResetNewPinVerity(passcode);
            }
        });

        // Goes back from the new-PIN step to the old-PIN step and clears all four passcode views,
        // the TAC view included. tac_code and oldPinCode keep their values. The HTTP 400 handler
        // also reaches this step by calling performClick on this button.
        btn_back2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_passcode.clearText();
                et_passcode_old.clearText();
                et_passcode2.clearText();
                et_passcode3.clearText();

                ly_pin.setVisibility(View.GONE);
                ly_pin_old.setVisibility(View.VISIBLE);
                ly_pin2.setVisibility(View.GONE);
                ly_pin3.setVisibility(View.GONE);

                et_passcode_old.requestToShowKeyboard();

            }
        });

        // Goes back from the confirmation step to the new-PIN step, clearing every passcode view
        // the same way btn_back2 does.
        btn_back3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_passcode.clearText();
                et_passcode_old.clearText();
                et_passcode2.clearText();
                et_passcode3.clearText();

                ly_pin.setVisibility(View.GONE);
                ly_pin_old.setVisibility(View.GONE);
                ly_pin2.setVisibility(View.VISIBLE);
                ly_pin3.setVisibility(View.GONE);

                et_passcode2.requestToShowKeyboard();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reopens the keyboard only while the TAC window from droidRequestTAC is still open.
        if (isRequestedTAC) {
            et_passcode.requestToShowKeyboard();
        }

        // With status "1", verification skips the old-PIN step, so the way back to it is hidden.
        // The base back button is set INVISIBLE rather than GONE, so it keeps its layout space.
        if (memory.loadString("user_pincode_status").equals("1")) {
            btn_back2.setVisibility(View.GONE);
            findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks the server to issue a TAC. Only a response whose "status" is "1" opens the TAC entry.
     * Any other status, or a null body, just closes the progress dialog.
     */
    private void droidRequestTAC() {
        // The progress dialog opens before the connectivity check, so both branches must dismiss
        // it.
        dialog.showProgressDialog("" + resources.getString(R.string.app_name), "" + resources.getString(R.string.text_app_loading));

        if (ic.isConneting()) {
            // loadData runs before user_token is put into the Authorization header.
            loadData();

            // This request sends lang in the query string, while the two later requests send it as
            // a body parameter.
            String url = re.DecodeBase64(getResources().getString(R.string.app_api)) + "user/request-pin-tac" + "?lang=" + memory.loadString("languageCodeApi");
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", user_token);

            aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {

                    dialog.dismissProgressDialog();

                    if (json != null) {

                        try {
                            if (json.getString("status").equals("1")) {

                                // The timer starts before the views switch; its onFinish later
                                // reverses these same visibility changes.
                                droidTimerCountDown();

                                isRequestedTAC = true;

                                tv_remainingtime.setVisibility(View.VISIBLE);
                                et_passcode.setVisibility(View.VISIBLE);
                                btn_tac.setVisibility(View.GONE);

                                tv_passcodeenter.setText(resources.getString(R.string.text_reset_pin_desc2));

                                // The keyboard is requested 500 ms after the passcode view is made
                                // visible, rather than at once.
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        et_passcode.requestToShowKeyboard();
                                    }
                                }, 500);
                            }
                        } catch (JSONException e) {
                            // getString throws JSONException when "status" is missing, which is
                            // reported here instead of crashing.
                            log.logFirebaseCrashReport("droidRequestTAC - user/request-pin-tac", "JSONException", status);
                            e.printStackTrace();
                        }

                    } else {
                        log.logFirebaseCrashReport("droidRequestTAC - user/request-pin-tac", "JSON", status);
                    }
                }
            }.method(AQuery.METHOD_POST).headers(headers));
        } else {
            dialog.dismissProgressDialog();
            Toast.makeText(UserPinResetActivity.this, "" + resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the typed TAC for checking. On success it keeps the returned tac_code and chooses the
     * next step. On failure it clears and shakes the TAC view while the countdown keeps running.
     */
    private void droidSendTacVerification(String tac) {
        dialog.showProgressDialog("" + resources.getString(R.string.app_name), "" + resources.getString(R.string.text_app_loading));

        if (ic.isConneting()) {
            loadData();

            String url = re.DecodeBase64(getResources().getString(R.string.app_api)) + "user/edit-pin-code";
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", user_token);

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("tac_code", tac);
            params.put("lang", memory.loadString("languageCodeApi"));

            // POST with tac_code and lang as form parameters and the token as a header.
            aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {

                    dialog.dismissProgressDialog();

                    if (json != null) {

                        try {
                            if (json.getString("status").equals("1")) {

                                tac_code = json.getString("tac_code");

                                // Only the exact value "0" leads to the old-PIN step. Any other
                                // stored value, such as "1", goes straight to the new-PIN step.
                                if (memory.loadString("user_pincode_status").equals("0")) {
                                    ly_pin.setVisibility(View.GONE);
                                    ly_pin_old.setVisibility(View.VISIBLE);
                                    ly_pin2.setVisibility(View.GONE);
                                    ly_pin3.setVisibility(View.GONE);

                                    et_passcode_old.requestToShowKeyboard();
                                } else {

                                    ly_pin.setVisibility(View.GONE);
                                    ly_pin_old.setVisibility(View.GONE);
                                    ly_pin2.setVisibility(View.VISIBLE);
                                    ly_pin3.setVisibility(View.GONE);

                                    et_passcode2.requestToShowKeyboard();
                                }

                            } else {
                                // A rejected TAC leaves the user on the TAC step with an empty
                                // view, so they can retry before the timer ends.
                                et_passcode.clearText();
                                et_passcode.startAnimation(animShake); // start animation
                                Toast.makeText(UserPinResetActivity.this, "" + resources.getString(R.string.text_passcode_error), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            log.logFirebaseCrashReport("droidSendTacVerification - user/edit-pin-code", "JSONException", status);
                            e.printStackTrace();
                        }
                    } else {
                        log.logFirebaseCrashReport("droidSendTacVerification - user/edit-pin-code", "JSON null", status);
                    }
                }
            }.method(AQuery.METHOD_POST).headers(headers));
        } else {
            dialog.dismissProgressDialog();
            Toast.makeText(UserPinResetActivity.this, "" + resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds the first new-PIN entry until the confirmation entry is compared with it.
     */
    String tmp_pin = "";

    /**
     * Makes no check on the new PIN; it only stores it and shows the confirmation layout.
     */
    private void droidResetNewPin(String newpin) {
        tmp_pin = newpin;

        ly_pin.setVisibility(View.GONE);
        ly_pin2.setVisibility(View.GONE);
        ly_pin3.setVisibility(View.VISIBLE);

        et_passcode3.requestToShowKeyboard();
    }

    private void droidResetNewPinVerity(String newpin) {
        // On a mismatch the confirmation layout stays visible and tmp_pin keeps its value. For
        // example, with "1234" then "1243", both views are cleared, the user stays on
        // confirmation, and a later "1234" succeeds. The new-PIN view is cleared too, though it is
        // hidden.
        if (!newpin.equals(tmp_pin)) {
            et_passcode2.clearText();
            et_passcode3.clearText();
            et_passcode3.startAnimation(animShake); // start animation
            Toast.makeText(UserPinResetActivity.this, "" + resources.getString(R.string.text_passcode_error), Toast.LENGTH_SHORT).show();
        } else {

            // Runs only when both entries match; the progress dialog is dismissed in both
            // connectivity branches.
            dialog.showProgressDialog("" + resources.getString(R.string.app_name), "" + resources.getString(R.string.text_app_loading));

            if (ic.isConneting()) {
                loadData();

                String url = re.DecodeBase64(getResources().getString(R.string.app_api)) + "user/update-pin-code";
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", user_token);

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("tac_code", tac_code);
                params.put("pin_code", newpin);
                params.put("old_pin_code", oldPinCode);
                params.put("lang", memory.loadString("languageCodeApi"));

                // PUT to update-pin-code with tac_code, pin_code, old_pin_code and lang.
                aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {

                        dialog.dismissProgressDialog();

                        // HTTP 400 is treated as an invalid old PIN. Pressing OK goes back to the
                        // old-PIN step through btn_back2, which clears every view. The json check
                        // below still runs on its own afterwards.
                        if (status.getCode() == 400) {
                            dialog.showAlertDialog1("" + resources.getString(R.string.text_reset_pin_code), "" + resources.getString(R.string.text_reset_pin_oldpincode_invalid), "" + resources.getString(R.string.text_okay), new Obj_Dialog.ButtonOnClick() {
                                @Override
                                public void onClickButton1() {

                                    btn_back2.performClick();
                                }

                                @Override
                                public void onClickButton2() {

                                }

                                @Override
                                public void onClickButton3() {

                                }
                            });

                        }

                        if (json != null) {

                            try {
                                if (json.getString("status").equals("1")) {

                                    // After a successful update the status is stored as "0", so
                                    // the next reset asks for the old PIN.
                                    memory.saveString("user_pincode_status", "0");

                                    dialog.showAlertDialog1("" + resources.getString(R.string.text_reset_pin_code), "" + resources.getString(R.string.text_reset_pin_successful), "" + resources.getString(R.string.text_okay), new Obj_Dialog.ButtonOnClick() {
                                        @Override
                                        public void onClickButton1() {

                                            // The activity closes only when the success dialog's
                                            // first button is pressed.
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
                            } catch (JSONException e) {
                                log.logFirebaseCrashReport("droidResetNewPinVerity - user/update-pin-code", "JSONException", status);
                                e.printStackTrace();
                            }
                        } else {
                            log.logFirebaseCrashReport("droidResetNewPinVerity - user/update-pin-code", "JSON null", status);
                        }
                    }
                }.method(AQuery.METHOD_PUT).headers(headers));
            } else {
                dialog.dismissProgressDialog();
                Toast.makeText(UserPinResetActivity.this, "" + resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Public and taking a View, the signature a layout onClick attribute needs.
     * getLaunchIntentForPackage returns null when the package is not installed, and
     * downloadShervon is then called.
     */
    public void btn_shervonOnClick(View v) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.hengman.shervon");
        if (launchIntent != null) {
            startActivity(launchIntent);
        } else {
            downloadShervon();
        }
    }

    /**
     * Left empty so the system back key does nothing; the screen is left only through its own
     * buttons or after a successful reset.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Counts down 300000 ms (five minutes) in one-second ticks, showing minutes and seconds. For
     * example, millisUntilFinished 125000 gives _time 125, shown as "02:05".
     */
    private void droidTimerCountDown() {
        String _remainingTime = resources.getString(R.string.text_remaining_time);

        countDownTimer = new CountDownTimer(300000, 1000) {
            public void onTick(long millisUntilFinished) {
                long _time = millisUntilFinished / 1000;
                tv_remainingtime.setText(_remainingTime + String.format("%02d:%02d", _time / 60, _time % 60));
            }

            // Returns the screen to its request state: the countdown and TAC view are hidden, the
            // request button shows again and isRequestedTAC is cleared.
            public void onFinish() {
                tv_remainingtime.setVisibility(View.GONE);
                et_passcode.setVisibility(View.GONE);
                btn_tac.setVisibility(View.VISIBLE);
                tv_passcodeenter.setText(resources.getString(R.string.text_reset_pin_desc));
                isRequestedTAC = false;
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further onTick and onFinish calls from touching the views after the
        // activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        hideKeyboard();
    }
}
