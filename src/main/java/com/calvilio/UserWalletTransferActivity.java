/*
 * Runs the screen that moves a given credit amount from the luxury wallet to the normal wallet
 * once the user enters an 8-character payment PIN. onCreate reads the amount from the launching
 * intent, shows it, and wires the PIN field and confirm button, while onResume fills every label
 * from the current language each time the screen returns. Confirming posts the PIN and amount with
 * the user's token to the wallet/transfer endpoint; success opens PaymentCompleteActivity and
 * closes this screen, and a refused transfer clears the PIN and shows an error. The screen stays
 * registered on the global event bus from onCreate to onDestroy so wallet updates refresh its
 * data.
 */
package com.calvilio;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.calvilio.eventbus.Events;
import com.calvilio.eventbus.GlobalBus;
import com.calvilio.ui.PasscodeView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class UserWalletTransferActivity extends BaseActivity {
    DecimalFormat formatter;
    /**
     * Shake animation played on the PIN field when the entry is too short or the server rejects
     * the PIN.
     */
    Animation animShake;
    TextView
            tv_title,
            tv_total_amount,
            tv_to_luxury,
            tv_to_normal,
            tv_pin_desc,
            btn_confirm,
            tv_forgot_pin_code;
    PasscodeView et_passcode;
    ScrollView ly_pin;
    /**
     * Amount passed in by the caller; it is only displayed, and the request later reads the amount
     * back from the displayed text.
     */
    String _transfer_amount;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_user_wallet_transfer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration must be matched by the unregister in onDestroy, or the bus keeps delivering
        // events to a destroyed activity.
        GlobalBus.getBus().register(this);

        // The launching intent must carry extras with "transfer_amount", since getExtras() is
        // dereferenced with no check.
        _transfer_amount = getIntent().getExtras().getString("transfer_amount");
        formatter = new DecimalFormat("0.00");

        animShake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_total_amount = (TextView) findViewById(R.id.tv_total_amount);
        tv_to_luxury = (TextView) findViewById(R.id.tv_to_luxury);
        tv_to_normal = (TextView) findViewById(R.id.tv_to_normal);
        tv_pin_desc = (TextView) findViewById(R.id.tv_pin_desc);
        btn_confirm = (TextView) findViewById(R.id.btn_confirm);
        tv_forgot_pin_code = (TextView) findViewById(R.id.tv_forgot_pin_code);
        ly_pin = (ScrollView) findViewById(R.id.ly_pin);
        et_passcode = (PasscodeView) findViewById(R.id.et_passcode);

        tv_total_amount.setText(toMoneyFormat(_transfer_amount) + " VC");

        et_passcode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Waits 200 ms before scrolling to the bottom so the PIN field stays in view once
                // the layout has changed after the touch.
                ly_pin.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ly_pin.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 200L);
                // Returning false leaves the touch unconsumed, so the PIN view still handles it
                // and takes focus.
                return false;
            }
        });
        et_passcode.setPasscodeEntryListener(new PasscodeView.PasscodeEntryListener() {
            @Override
            public void onPasscodeEntered(String passcode) {
                // Completing the PIN only hides the keyboard; nothing is sent until the confirm
                // button is pressed.
                hideKeyboard(et_passcode);
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                droidTransferCredit();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Labels are set here rather than in onCreate so they follow the current language each
        // time the screen resumes.
        tv_title.setText(resources.getString(R.string.text_wallet_transfer));

        String _total_transfer_from;
        // For "zh" the bold wallet name comes first with no space; for other languages the phrase
        // comes first, followed by a space and the bold name.
        if(memory.loadString("languageCodeLocal").equals("zh")){
            _total_transfer_from = "<b>"+resources.getString(R.string.text_wallet_luxury)+"</b>"+resources.getString(R.string.text_total_transfer_from);
        }else{
            _total_transfer_from = resources.getString(R.string.text_total_transfer_from)+" <b>"+resources.getString(R.string.text_wallet_luxury)+"</b>";
        }
        // The whole string, tags included, is uppercased before Html.fromHtml turns the <b> parts
        // into bold text.
        tv_to_luxury.setText(Html.fromHtml(_total_transfer_from.toUpperCase()));

        String _transfer_to;
        if(memory.loadString("languageCodeLocal").equals("zh")){
            _transfer_to = resources.getString(R.string.text_to)+"<b>"+resources.getString(R.string.text_wallet_normal)+"</b>";
        }else{
            _transfer_to = resources.getString(R.string.text_to)+" <b>"+resources.getString(R.string.text_wallet_normal)+"</b>";
        }

        tv_to_normal.setText(Html.fromHtml(_transfer_to.toUpperCase()));
        tv_pin_desc.setText(resources.getString(R.string.text_payment_pin_desc));
        btn_confirm.setText(resources.getString(R.string.text_confirm));
        tv_forgot_pin_code.setText(resources.getString(R.string.text_passcode_forgot));
        // ORs in the underline flag so the existing paint flags are kept.
        tv_forgot_pin_code.setPaintFlags(tv_forgot_pin_code.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Setting the listener again on every resume replaces the previous one rather than adding
        // another.
        tv_forgot_pin_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                droidRequestForgotPin();
            }
        });
    }

    private void droidTransferCredit(){
        String passcode = et_passcode.getText().toString();
        // The PIN must be exactly 8 characters; any other length only shakes the field and sends
        // nothing.
        if(passcode.length() == 8) {
            // Shadows the field; the amount is taken from the label with " VC" and commas removed,
            // so "1,234.50 VC" is sent as "1234.50".
            String _transfer_amount = tv_total_amount.getText().toString().replace(" VC", "").replace(",", "");

            // The progress dialog opens before the connectivity check, so the offline branch has
            // to dismiss it again.
            dialog.showProgressDialog("" + resources.getString(R.string.app_name), "" + resources.getString(R.string.text_app_loading));
            if (ic.isConneting()) {
                loadData();

                String url = re.DecodeBase64(getString(R.string.app_api)) + "wallet/transfer";
                Map<String, String> headers = new HashMap<>();
                // The user's token is sent as the Authorization header, and the PIN, amount and
                // API language go as POST parameters.
                headers.put("Authorization", user_token);

                Map<String, String> params = new HashMap<>();
                params.put("pin_code", passcode);
                params.put("transfer_credit", _transfer_amount);
                params.put("lang", memory.loadString("languageCodeApi"));

                aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        dialog.dismissProgressDialog();
                        // A 500 response is logged and closes the screen without showing the user
                        // a message.
                        if (status.getCode() == 500) {
                            log.logFirebaseCrashReport("droidTransferCredit - wallet/transfer", "500 "+status.getError());
                            finish();
                        } else if (json != null) {
                            try {
                                // Status "1" means success; the bundle tells
                                // PaymentCompleteActivity which screen sent it, and finish() keeps
                                // Back from returning to this form.
                                if (json.getString("status").equals("1")) {
                                    Intent intent = new Intent(UserWalletTransferActivity.this, PaymentCompleteActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("PaymentCompleteActivity", "UserWalletTransferActivity");
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // Any other status clears the PIN so it must be typed again,
                                    // then the server's message code decides what the user sees.
                                    et_passcode.clearText();
                                    droidErrorMessage(json.getString("message"));
                                }

                            } catch (JSONException e) {
                                // A response without a "status" or "message" key is only logged,
                                // and the screen stays open with the PIN still entered.
                                log.logFirebaseCrashReport("droidTransferCredit - wallet/transfer", "JSONException", status);
                                e.printStackTrace();
                            }
                        } else {
                            log.logFirebaseCrashReport("droidTransferCredit - wallet/transfer", "JSON null", status);
                        }
                    }
                }.method(AQuery.METHOD_POST).headers(headers));
            } else {
                dialog.dismissProgressDialog();
                Toast.makeText(this, "" + resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
            }
        }else{
            et_passcode.startAnimation(animShake);
        }
    }

    private void droidErrorMessage(String message){
        // The fallback dialog text is the server code with underscores turned into spaces, so
        // "account_locked" would show as "account locked".
        String dialog_message = message.replace("_", " ");

        // A wrong PIN shows a toast and the shake animation instead of a dialog.
        if(message.equals("invalid_pin_code")){
            Toast.makeText(this, ""+resources.getString(R.string.text_passcode_error), Toast.LENGTH_SHORT).show();
            et_passcode.startAnimation(animShake);
        }else{
            if(message.equals("insufficient_credit")){
                // Insufficient credit replaces the raw code with the localized no-money text.
                dialog_message = ""+resources.getString(R.string.text_payment_no_money);
            }else if(message.equals("invoice_number_already_used")){
            }

            dialog.showAlertDialog(""+resources.getString(R.string.app_name), dialog_message, ""+resources.getString(R.string.text_okay));
        }
    }

    @Subscribe
    public void onUserWalletUpdated(Events.GetUserWalletServiceEvent event) {
        // Reloads shared data whenever the wallet-updated event is posted on the global bus.
        loadData();
    }

    @Override
    public void btn_backOnClick(View v) {
        hideKeyboard(v);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the base class tears down so no event arrives during destruction.
        GlobalBus.getBus().unregister(this);
        super.onDestroy();
        hideKeyboard();
    }
}
