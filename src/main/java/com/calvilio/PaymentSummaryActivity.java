/*
 * Runs a QR payment checkout screen. It loads a payee and its fee rates, converts a bill amount
 * into a VC credit plus a transaction fee and a service charge, has the server verify that
 * summary, then asks for a passcode and submits the checkout. The intent's pay_type picks the
 * entry path: "merchant" or "branch" starts with droidOfflineDetails and lets the user type the
 * invoice and bill, while "payment" starts with droidVerifyOnlineSummary and shows a prefilled,
 * locked summary. The verify replies store payment_id, merchant_id, payment_total_bill,
 * wallet_type and order_id in fields, and droidPaymentPayment and droidPaymentCheckOut later send
 * those values. Two text watchers chain the bill to the credit and then to the fees and total, and
 * droidStatusPage switches the form between editable and locked.
 */
package com.calvilio;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calvilio.ui.PasscodeView;
import com.calvilio.utils.GlideCircleTransformation;
import com.calvilio.utils.Obj_Dialog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
*
* QR Payment
*
* */

public class PaymentSummaryActivity extends BaseActivity {
    /**
     * Views whose names end in 2 sit in the passcode panel. The merchant name and total shown
     * there are written at the same time as their counterparts in the summary.
     */
    TextView tv_title,tv_invoice_num,tv_total_amount,tv_transaction_fee,tv_total_bill,tv_merchant_name,tv_wallet
            ,tv_bill_amount,tv_credit_pay,tv_remarks,tv_service_charge,btn_submit,btn_confirm,btn_edit_payment
            ,tv_total_bill2 , tv_pin_desc2,btn_paynow2,tv_total_amount2,tv_merchant_name2,tv_forgot_pin_code;
    EditText et_wallet,et_credit_pay,et_transaction_fee,et_service_charge,et_remarks
            ,et_invoice_num,et_bill_amount;

    ImageView iv_merchant_logo,iv_merchant_logo2;
    LinearLayout ly_cover;
    NestedScrollView ly_nestedScrollView;

    /**
     * These animations are loaded once in viewInit and reused. Shake marks invalid input, and the
     * fades and footer slides swap the summary panel with the passcode panel.
     */
    Animation animShake,fade_in,fade_out ,footer_appear,footer_disappear;

    /**
     * This prefix goes in front of every VC amount field. The credit watcher and
     * droidVerifyOfflineSummary split on it and keep the part after it, so any change here must
     * stay in step with every setText and split that uses it.
     */
    String format_vc = "VC ";

    /**
     * Bill total in VC, written either by the credit watcher or by a verify reply.
     * droidConfirmCheckOut sends nothing unless this value is above zero.
     */
    double total_amount = 0;
    /**
     * Multiplier from the bill currency to VC, taken from the QR verify reply. The default of 1
     * makes the credit equal to the bill until the rates arrive.
     */
    double currency_rate = 1;
    /**
     * Fee percentages from the server, so a value of 2 means 2%. Both stay 0 until a reply sets
     * them, so fees show as 0.00 before then.
     */
    double sv_trans_fees_percentage = 0;
    double service_charge_percentage = 0;

    /**
     * Original key listeners of the three editable fields, captured in viewInit.
     * droidStatusPage(true) nulls them, and droidStatusPage(false) puts these back so the fields
     * can be typed in again.
     */
    KeyListener invoiceKeyListener;
    KeyListener billKeyListener;
    KeyListener remarksKeyListener;
    /**
     * formatter gives two decimals with US symbols and HALF_UP rounding, so amounts always use a
     * dot as the decimal mark. formatter2 shows percentages as whole numbers, using the default
     * locale and DecimalFormat's default rounding.
     */
    DecimalFormat formatter;
    DecimalFormat formatter2;

    /**
     * Stays empty in the merchant/branch flow. Only droidVerifyOnlineSummary fills it, and both
     * payment calls send it as order_id.
     */
    String order_id ="";

    /**
     * Server copy of the verified transaction, set by either verify call. droidPaymentPayment and
     * droidPaymentCheckOut send these values, not the live form text, as transaction_id and
     * total_amount.
     */
    String payment_id;
    String payment_bill_amount;
    String payment_v_credit;
    String payment_sv_trans_fees;
    String payment_service_charge;
    String payment_total_bill;
    String payment_remark;


    /**
     * Comes from the intent. It selects the flow and is also sent as entity_type in both payment
     * calls.
     */
    String pay_type ;
    /**
     * For merchant/branch entry this is the QR code sent to verify-qr-code and later as branch_id.
     * For "payment" entry it is the transaction_id sent to verify-online-summary.
     */
    String pay_id ;
    /**
     * Entity id sent with payment and checkout. It is filled from the branch object or the mall
     * object of a verify reply.
     */
    String merchant_id;
    /**
     * Chooses which user balance getWalletBalanceByType returns and which wallet label it shows.
     */
    String wallet_type;

    /**
     * Passcode panel, shown after droidPaymentPayment succeeds and hidden again by onBackPressed.
     * The summary scroll view is hidden while this panel shows.
     */
    ScrollView ly_pin;
    PasscodeView et_passcode2;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_payment_summary;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formatter = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        formatter2 = new DecimalFormat("0");
        // HALF_UP replaces DecimalFormat's default HALF_EVEN, so a value such as 0.125 becomes
        // 0.13 rather than 0.12.
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        // Views, watchers and animations must exist before the requests below are sent, because
        // their callbacks write into these views.
        viewInit();

        // Precondition: the launching intent carries the pay_type and pay_id extras. Both extras
        // and pay_type are dereferenced immediately.
        Bundle bundle = getIntent().getExtras();
        pay_type= bundle.getString("pay_type");
        pay_id= bundle.getString("pay_id");

        // merchant and branch share the QR-details flow. "payment" goes straight to the
        // server-built summary.
        if(pay_type.equals("merchant") || pay_type.equals("branch")){
            droidOfflineDetails();
        }else if(pay_type.equals("payment")) {
            droidVerifyOnlineSummary();
        }else{
            // Any other pay_type shows a payment-failed toast, logs the value it received and
            // closes the screen.
            Toast.makeText(PaymentSummaryActivity.this, "" + resources.getString(R.string.text_payment_failed), Toast.LENGTH_SHORT).show();
            log.logFirebaseCrashReport("PaymentSummaryActivity onCreate","pay_type="+pay_type);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called on every onStart, so it runs again whenever the user comes back to this screen.
        droidGetWalletBalanceService();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds every view, sets the localized labels, loads the animations and wires the listeners.
     * It also saves the key listeners of the editable fields and nulls those of the computed
     * fields, so the computed fields display values without accepting typed input.
     */
    private void viewInit(){
        tv_title = (TextView) findViewById(R.id.tv_title);
        ly_nestedScrollView = (NestedScrollView) findViewById(R.id.ly_nestedScrollView);
        ly_cover = (LinearLayout) findViewById(R.id.ly_cover);

        iv_merchant_logo = (ImageView) findViewById(R.id.iv_merchant_logo);

        tv_merchant_name = (TextView) findViewById(R.id.tv_merchant_name);
        tv_invoice_num = (TextView) findViewById(R.id.tv_invoice_num);

        tv_bill_amount = (TextView) findViewById(R.id.tv_bill_amount);
        tv_wallet = (TextView) findViewById(R.id.tv_wallet);
        tv_credit_pay = (TextView) findViewById(R.id.tv_credit_pay);
        tv_transaction_fee = (TextView) findViewById(R.id.tv_transaction_fee);
        tv_service_charge = (TextView) findViewById(R.id.tv_service_charge);
        tv_remarks = (TextView) findViewById(R.id.tv_remarks);
        tv_total_bill = (TextView) findViewById(R.id.tv_total_bill);
        tv_total_amount = (TextView) findViewById(R.id.tv_total_amount);

        btn_submit = (TextView) findViewById(R.id.btn_submit);
        btn_confirm = (TextView) findViewById(R.id.btn_confirm);
        btn_edit_payment = (TextView) findViewById(R.id.btn_edit_payment);
        
        et_invoice_num = (EditText) findViewById(R.id.et_invoice_num);
        et_bill_amount = (EditText) findViewById(R.id.et_bill_amount);
        et_wallet = (EditText) findViewById(R.id.et_wallet);
        et_credit_pay = (EditText) findViewById(R.id.et_credit_pay);
        et_transaction_fee = (EditText) findViewById(R.id.et_transaction_fee);
        et_service_charge = (EditText) findViewById(R.id.et_service_charge);
        et_remarks = (EditText) findViewById(R.id.et_remarks);

        ly_pin = (ScrollView) findViewById(R.id.ly_pin);
        iv_merchant_logo2 = (ImageView) findViewById(R.id.iv_merchant_logo2);
        tv_total_bill2 = (TextView) findViewById(R.id.tv_total_bill2);
        tv_total_amount2 = (TextView) findViewById(R.id.tv_total_amount2);
        tv_merchant_name2 = (TextView) findViewById(R.id.tv_merchant_name2);

        et_passcode2 = (PasscodeView) findViewById(R.id.et_passcode2);
        tv_pin_desc2 = (TextView) findViewById(R.id.tv_pin_desc2);
        btn_paynow2 = (TextView) findViewById(R.id.btn_paynow2);
        tv_forgot_pin_code = (TextView) findViewById(R.id.tv_forgot_pin_code);

        tv_title.setText(resources.getString(R.string.text_check_out));
        tv_invoice_num.setText(resources.getString(R.string.text_invoice_number));
        tv_bill_amount.setText(resources.getString(R.string.text_bill_amount));
        tv_wallet.setText(resources.getString(R.string.text_wallet_type));
        tv_credit_pay.setText(resources.getString(R.string.text_credit_to_pay));
        tv_transaction_fee.setText(resources.getString(R.string.text_transaction_fee));
        tv_service_charge.setText(resources.getString(R.string.text_cafe_service_charge));
        tv_remarks.setText(resources.getString(R.string.text_remarks));
        tv_total_bill.setText(resources.getString(R.string.text_total_bill));
        btn_submit.setText(resources.getString(R.string.text_submit));
        btn_confirm.setText(resources.getString(R.string.text_confirm));
        btn_edit_payment.setText(resources.getString(R.string.text_edit_payment));
        tv_forgot_pin_code.setText(resources.getString(R.string.text_passcode_forgot));

        // Underlines the forgot-passcode link by adding to the existing paint flags rather than
        // replacing them.
        tv_forgot_pin_code.setPaintFlags(tv_forgot_pin_code.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv_forgot_pin_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                droidRequestForgotPin();
            }
        });

        animShake= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.shake);
        fade_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        fade_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        footer_appear= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.footer_appear);
        footer_disappear= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.footer_disappear);

        tv_total_bill2.setText(resources.getString(R.string.text_total_bill));
        tv_pin_desc2.setText(resources.getString(R.string.text_payment_pin_desc));
        btn_paynow2.setText(resources.getString(R.string.text_pay_now));

        // Must run before any setKeyListener(null) call. Otherwise the saved listeners would be
        // null and the edit button could not restore typing.
        invoiceKeyListener = et_invoice_num.getKeyListener();
        billKeyListener = et_bill_amount.getKeyListener();
        remarksKeyListener = et_remarks.getKeyListener();

        // The wallet, credit and fee fields accept no key input, but still receive setText from
        // the watchers and the replies.
        et_wallet.setKeyListener(null);
        et_credit_pay.setKeyListener(null);
        et_transaction_fee.setKeyListener(null);
        et_service_charge.setKeyListener(null);

        // Submit validates the form and starts the verify request. The delayed scroll to the
        // bottom runs 200 ms later whatever the request's outcome.
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                droidConfirmCheckOut();
                ly_nestedScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ly_nestedScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                }, 200L);
            }
        });

        // Confirm is shown only after a successful verify through droidStatusPage(true), so
        // payment_id and payment_total_bill are set by the time it can be tapped.
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                droidPaymentPayment();
            }
        });

        // Edit unlocks the form again. The button is made visible only in the merchant/branch
        // flow.
        btn_edit_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                droidStatusPage(false);
            }
        });

        // Pay now hides the keyboard and submits the passcode together with the stored transaction
        // data.
        btn_paynow2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                droidPaymentCheckOut();
            }
        });

        // First link of the chain: the bill amount times currency_rate becomes the credit text,
        // and setting that text fires the credit watcher below. For example, a bill of 50 at rate
        // 2 gives "VC 100.00". Empty or unparseable input gives "VC 0.00".
        et_bill_amount.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                if(!re.isEmpty(s.toString())){
                    try {
                        double _amount = re.toDouble(s.toString()) * currency_rate;
                        et_credit_pay.setText(format_vc +formatAmount(_amount));
                    }catch (Exception e){
                        e.printStackTrace();
                        et_credit_pay.setText(format_vc + "0.00");
                    }
                }else{
                    et_credit_pay.setText(format_vc + "0.00");
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Second link of the chain: it strips the "VC " prefix, applies both percentages, rounds
        // each fee to two places and adds them up. For example, a credit of 100.00 at 2% and 10%
        // gives a fee of 2.00, a service charge of 10.00 and a total_amount of 112.00, shown as
        // "112.00 VC" on both total labels.
        et_credit_pay.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                if(!re.isEmpty(s.toString())){
                    try {
                        // Index 1 of the split exists only when the text carries the prefix. Text
                        // without it throws and lands in the catch, which zeros the fees and the
                        // total.
                        double _amount_pay =  re.toDouble(s.toString().split(format_vc)[1]);
                        double _amount_transaction = _amount_pay * (sv_trans_fees_percentage/100);
                        double _amount_service = _amount_pay * (service_charge_percentage/100);

                        // Each fee is rounded to two places before the sum, so the total equals
                        // the figures shown. For example, 2.5% of 10.10 is 0.2525, which is shown
                        // and added as 0.25.
                        _amount_transaction = re.toDouble(formatAmount(_amount_transaction));
                        _amount_service = re.toDouble(formatAmount(_amount_service));

                        // Formatting an already rounded value keeps the two-place form, so 0.5
                        // shows as "0.50".
                        et_transaction_fee.setText(format_vc +formatter.format(_amount_transaction));
                        et_service_charge.setText(format_vc +formatter.format(_amount_service));

                        total_amount = _amount_pay + _amount_transaction + _amount_service;

                        tv_total_amount.setText(formatAmount(total_amount) + " VC");
                        tv_total_amount2.setText(formatAmount(total_amount) + " VC");
                    }catch (Exception e){
                        e.printStackTrace();
                        et_transaction_fee.setText(format_vc + "0.00");
                        et_service_charge.setText(format_vc + "0.00");
                        total_amount = 0;
                        tv_total_amount.setText("0.00 VC");
                        tv_total_amount2.setText("0.00 VC");
                    }
                }else{
                    // An empty credit field resets both fee fields and both total labels to zero.
                    et_transaction_fee.setText(format_vc + "0.00");
                    et_service_charge.setText(format_vc + "0.00");
                    tv_total_amount.setText( "0.00 VC");
                    tv_total_amount2.setText( "0.00 VC");
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Entering the passcode only hides the keyboard. It does not submit; the user still has to
        // tap pay now.
        et_passcode2.setPasscodeEntryListener(new PasscodeView.PasscodeEntryListener() {
            @Override
            public void onPasscodeEntered(String text) {
                hideKeyboard(et_passcode2);
            }
        });

        // Returning false lets the touch still reach the passcode view. The panel scrolls to its
        // bottom 200 ms after each touch.
        et_passcode2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ly_pin.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ly_pin.fullScroll(View.FOCUS_DOWN);
                    }
                }, 200L);
                return false;
            }
        });

    }

    /**
     * Rounds in two steps. First the exact binary value becomes a BigDecimal rounded HALF_UP to
     * four places, then formatter rounds HALF_UP to two places. For example, 1.005 is stored as
     * 1.00499999…; the first step turns it into 1.0050, so the result is "1.01" rather than
     * "1.00". NaN or infinity would throw from the BigDecimal constructor.
     */
    private String formatAmount(double _amount){
        return formatter.format( new BigDecimal(_amount).setScale(4, BigDecimal.ROUND_HALF_UP));
    }

    /**
     * Sends a GET to verify-qr-code with the QR code from pay_id, a fresh timestamp and a matching
     * verification code. On success it loads the branch name, logo, currency and both fee rates,
     * labels the fields, and sets the wallet label. A refused QR shows the server message and
     * closes the screen on OK. A 500 status, a null body or bad JSON also closes the screen.
     */
    private void droidOfflineDetails() {
        String public_key = getString(R.string.app_public_key);
        String secret_key = re.DecodeBase64(getString(R.string.app_secret_key));
        String timestmap = re.getUnixTime();
        String vcode = re.toMD5(public_key + timestmap + secret_key);

        dialog.showProgressDialog(""+resources.getString(R.string.app_name),
                ""+resources.getString(R.string.text_app_loading));

        // When ic.isConneting() is false, the dialog is dismissed at once and a no-internet toast
        // shows. The screen stays open with no payee data.
        if (ic.isConneting()) {
            loadData();
            String url = re.DecodeBase64(getString(R.string.app_api)) + "payment/verify-qr-code?public_key=" + public_key + "&access_date=" + timestmap + "&verification_code=" + vcode + "&qr_code="+pay_id+"&lang="+memory.loadString("languageCodeApi");

            Map<String, String> headers = new HashMap<>();
            // Every request in this screen sends user_token as the Authorization header.
            headers.put("Authorization", user_token);

            aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {

                    // The dialog is dismissed before any branching, so it closes on every outcome,
                    // including the paths that finish the screen.
                    dialog.dismissProgressDialog();

                    // The status code is checked before the body. Any other failure that yields no
                    // body ends in the JSON null branch.
                    if (status.getCode() == 500) {
                        Toast.makeText(PaymentSummaryActivity.this, "" + resources.getString(R.string.text_payment_failed), Toast.LENGTH_SHORT).show();
                        log.logFirebaseCrashReport("droidOfflineDetails - verify-qr-code", "500 "+status.getError());
                        finish();
                    } else {
                        if (json != null) {
                            try {
                                if (json.getString("status").equals("1")) {

                                    json.getJSONObject("branch").getString("id");
                                    String company_name = json.getJSONObject("branch").getString("branch_name");
                                    String company_logo = json.getJSONObject("branch").getString("logo");
                                    String currency_code = json.getJSONObject("branch").getString("currency_code");
                                    // Setting these fields does not rerun the watchers; only the
                                    // next edit of the bill uses the new rates.
                                    currency_rate = re.toDouble(json.getJSONObject("branch").getString("currency_rate"));
                                    sv_trans_fees_percentage = re.toDouble(json.getString("sv_trans_fees_percentage"));
                                    service_charge_percentage = re.toDouble(json.getString("service_charge_percentage"));
                                    wallet_type = json.getJSONObject("branch").getString("group_type");
                                    // Called here only for its side effect of setting the wallet
                                    // label. The balance it returns is discarded.
                                    getWalletBalanceByType(wallet_type);

                                    tv_merchant_name.setText(company_name);
                                    tv_merchant_name2.setText(company_name);

                                    String separator = " ";
                                    // When the saved local language code is "zh", the unit suffix
                                    // goes on a new line instead of after a space.
                                    if(memory.loadString("languageCodeLocal").equals("zh"))separator="\n";

                                    tv_bill_amount.setText(resources.getString(R.string.text_bill_amount)  + separator +"("+currency_code+")");
                                    // The percent labels use formatter2, so a rate of 2.5 shows as
                                    // "(2%)" under HALF_EVEN rounding, while the fee itself is
                                    // computed with the exact 2.5.
                                    tv_transaction_fee.setText(resources.getString(R.string.text_transaction_fee)+ separator +"("+formatter2.format(sv_trans_fees_percentage)+"%)");
                                    tv_service_charge.setText(resources.getString(R.string.text_cafe_service_charge)+ separator +"("+formatter2.format(service_charge_percentage)+"%)");
                                    // Both logos load the same URL at 512 by 512 with a round
                                    // crop. The summary and passcode panels use different default
                                    // icons for loading, error and a null URL.
                                    Glide.with(PaymentSummaryActivity.this)
                                            .load(company_logo)
                                            .override(512,512)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .error(R.mipmap.icon_merchant_default)
                                            .fallback(R.mipmap.icon_merchant_default)
                                            .placeholder(R.mipmap.icon_merchant_default)
                                            .bitmapTransform(new GlideCircleTransformation(PaymentSummaryActivity.this))
                                            .into(iv_merchant_logo);

                                    Glide.with(PaymentSummaryActivity.this)
                                            .load(company_logo)
                                            .override(512,512)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .error(R.mipmap.icon_merchant)
                                            .fallback(R.mipmap.icon_merchant)
                                            .placeholder(R.mipmap.icon_merchant)
                                            .bitmapTransform(new GlideCircleTransformation(PaymentSummaryActivity.this))
                                            .into(iv_merchant_logo2);

                                } else {
                                    String error = json.getString("message");
                                    // A status other than "1" ends this screen through
                                    // droidErrorMessageWithExit after the user taps OK.
                                    droidErrorMessageWithExit(error);
                                }
                            } catch (JSONException e) {
                                log.logFirebaseCrashReport("droidOfflineDetails - verify-qr-code", "JSONException",status);
                                e.printStackTrace();
                                finish();
                            }
                        } else {
                            log.logFirebaseCrashReport("droidOfflineDetails - verify-qr-code", "JSON null", status);
                            finish();
                        }
                    }
                }
            }.headers(headers));
        } else {
            dialog.dismissProgressDialog();
            Toast.makeText(PaymentSummaryActivity.this, ""+resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the invoice first and then the bill. An empty field shakes and shows a toast, and
     * only the first empty field is reported. With both filled, total_amount must be above zero;
     * otherwise nothing is sent and no message appears. The verify path mirrors onCreate:
     * merchant/branch goes to the offline summary and "payment" to the online one.
     */
    private void droidConfirmCheckOut() {
        String invoice_number = et_invoice_num.getText().toString();
        String bill_amount = et_bill_amount.getText().toString();

        if (re.isEmpty(invoice_number)) {
            et_invoice_num.startAnimation(animShake);
            Toast.makeText(PaymentSummaryActivity.this, ""+resources.getString(R.string.text_cannot_be_empty), Toast.LENGTH_SHORT).show();
        } else if (re.isEmpty(bill_amount)) {
            et_bill_amount.startAnimation(animShake);
            Toast.makeText(PaymentSummaryActivity.this, ""+resources.getString(R.string.text_cannot_be_empty), Toast.LENGTH_SHORT).show();
        } else if (total_amount>0) {
            if(pay_type.equals("merchant") || pay_type.equals("branch")){
                droidVerifyOfflineSummary();
            }else if(pay_type.equals("payment")){
                droidVerifyOnlineSummary();
            }
        }
    }

    /**
     * POSTs the typed invoice and bill, plus the computed VC, fee and total strings, to the
     * offline summary for server checking. On success the server's own figures replace the form,
     * its ids go into the payment fields, and droidStatusPage(true) locks the form. A refusal
     * shows a dialog and leaves the form editable. A 500 closes the screen; a null body or bad
     * JSON is only logged.
     */
    private void droidVerifyOfflineSummary() {
        String invoice_number = et_invoice_num.getText().toString();
        String bill_amount = et_bill_amount.getText().toString();
        String vc_pay = et_credit_pay.getText().toString();
        String sv_trans_fees = et_transaction_fee.getText().toString();
        String service_charge = et_service_charge.getText().toString();
        String remark = ""+et_remarks.getText().toString();

        String public_key = getString(R.string.app_public_key);
        String secret_key = re.DecodeBase64(getString(R.string.app_secret_key));
        String timestmap = re.getUnixTime();
        String vcode = re.toMD5(public_key + timestmap + secret_key);

        dialog.showProgressDialog(""+resources.getString(R.string.app_name),
                ""+resources.getString(R.string.text_app_loading));

        if (ic.isConneting()) {
            loadData();
            String url = re.DecodeBase64(getString(R.string.app_api)) + "payment/verify-offline-summary";

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", user_token);

            Map<String, Object> params = new HashMap<>();
            // the POST parameters:
            params.put("lang", memory.loadString("languageCodeApi"));
            params.put("public_key", public_key);
            params.put("access_date", timestmap);
            params.put("verification_code", vcode);
            params.put("branch_id", pay_id);
            params.put("invoice_number", invoice_number);
            // The bill is re-sent formatted to two places. The VC and fee values are the text
            // after the "VC " prefix, exactly as the watchers last wrote it.
            params.put("bill_amount", formatAmount(re.toDouble(bill_amount)));
            // The prefix is present because every setText on these three fields in this class adds
            // format_vc.
            params.put("vc_pay", vc_pay.split(format_vc)[1]);
            params.put("sv_trans_fees", sv_trans_fees.split(format_vc)[1]);
            params.put("service_charge", service_charge.split(format_vc)[1]);
            params.put("total_bill", formatAmount(total_amount));
            params.put("remark", remark);

            aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {

                    dialog.dismissProgressDialog();
                    if (status.getCode() == 500) {
                        Toast.makeText(PaymentSummaryActivity.this, "" + resources.getString(R.string.text_payment_failed), Toast.LENGTH_SHORT).show();
                        log.logFirebaseCrashReport("droidVerifyOfflineSummary - verify-offline-summary", "500 "+status.getError());
                        finish();
                    } else {
                        if (json != null) {
                            try {
                                if (json.getString("status").equals("1")) {

                                    // The ids and amounts stored here are the ones the confirm and
                                    // checkout requests send later.
                                    merchant_id = json.getJSONObject("branch").getString("id");
                                    payment_id = json.getJSONObject("transaction").getString("id");
                                    payment_bill_amount = json.getJSONObject("transaction").getString("bill_amount");
                                    payment_v_credit = json.getJSONObject("transaction").getString("v_credit");
                                    payment_sv_trans_fees = json.getJSONObject("transaction").getString("sv_trans_fees");
                                    payment_service_charge = json.getJSONObject("transaction").getString("service_charge");
                                    payment_total_bill = json.getJSONObject("transaction").getString("total_amount");
                                    payment_remark = json.getJSONObject("transaction").getString("remark");
                                    // wallet_type is taken from the transaction here, replacing
                                    // the branch group_type stored by droidOfflineDetails.
                                    wallet_type = json.getJSONObject("transaction").getString("wallet_type");
                                    getWalletBalanceByType(wallet_type);

                                    if(re.isEmpty(payment_remark)){
                                        payment_remark = "";
                                    }

                                    // Order matters here. Setting the bill fires both watchers,
                                    // and the server's credit, fees and total are written
                                    // afterwards, so the server figures are what stays on screen
                                    // and in total_amount.
                                    et_bill_amount.setText( payment_bill_amount);
                                    et_credit_pay.setText(format_vc + payment_v_credit);
                                    et_transaction_fee.setText(format_vc +payment_sv_trans_fees);
                                    et_service_charge.setText(format_vc +payment_service_charge);
                                    et_remarks.setText(payment_remark);

                                    total_amount = re.toDouble(payment_total_bill);
                                    tv_total_amount.setText(payment_total_bill + " VC");
                                    tv_total_amount2.setText(payment_total_bill + " VC");

                                    // Locks the form and swaps submit for confirm. The edit button
                                    // also appears because this path is merchant/branch.
                                    droidStatusPage(true);
                                } else {
                                    String error = json.getString("message");
                                    // A non-"1" status shows only a message dialog, so the user
                                    // can correct the invoice or bill and submit again.
                                    droidErrorMessage(error);
                                }
                            } catch (JSONException e) {
                                log.logFirebaseCrashReport("droidVerifyOfflineSummary - verify-offline-summary", "JSONException",status);
                                e.printStackTrace();
                            }
                        } else {
                            log.logFirebaseCrashReport("droidVerifyOfflineSummary - verify-offline-summary", "JSON null", status);
                        }
                    }
                }
            }.method(AQuery.METHOD_POST).headers(headers));
        } else {
            dialog.dismissProgressDialog();
            Toast.makeText(PaymentSummaryActivity.this, "" + resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used at start for "payment" entry and again from droidConfirmCheckOut. It POSTs the
     * transaction id from pay_id; the reply holds the mall details, order id, rates and all
     * amounts, which fill and lock the form. Unlike the offline verify, a refusal, a null body or
     * bad JSON closes the screen here.
     */
    private void droidVerifyOnlineSummary() {

        String public_key = getString(R.string.app_public_key);
        String secret_key = re.DecodeBase64(getString(R.string.app_secret_key));
        String timestmap = re.getUnixTime();
        String vcode = re.toMD5(public_key + timestmap + secret_key);

        dialog.showProgressDialog("" + resources.getString(R.string.app_name),
                "" + resources.getString(R.string.text_app_loading));

        if (ic.isConneting()) {
            loadData();
            String url = re.DecodeBase64(getString(R.string.app_api)) + "payment/verify-online-summary";

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", user_token);

            Map<String, Object> params = new HashMap<>();
            // the POST parameters:
            params.put("lang", memory.loadString("languageCodeApi"));
            params.put("public_key", public_key);
            params.put("access_date", timestmap);
            params.put("verification_code", vcode);
            params.put("transaction_id", pay_id);

            aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {

                    dialog.dismissProgressDialog();
                    if (status.getCode() == 500) {
                        Toast.makeText(PaymentSummaryActivity.this, "" + resources.getString(R.string.text_payment_failed), Toast.LENGTH_SHORT).show();
                        log.logFirebaseCrashReport("droidVerifyOnlineSummary - verify-online-summary", "500 "+status.getError());
                        finish();
                    } else {
                        if (json != null) {
                            try {
                                if (json.getString("status").equals("1")) {

                                    String company_name = json.getJSONObject("mall").getString("company_name");
                                    String company_logo = json.getJSONObject("mall").getString("logo");
                                    String currency_code = json.getJSONObject("transaction").getString("currency_code");
                                    merchant_id = json.getJSONObject("mall").getString("id");

                                    payment_id = json.getJSONObject("transaction").getString("id");
                                    payment_bill_amount = json.getJSONObject("transaction").getString("bill_amount");
                                    payment_v_credit = json.getJSONObject("transaction").getString("v_credit");
                                    payment_sv_trans_fees = json.getJSONObject("transaction").getString("sv_trans_fees");
                                    payment_service_charge = json.getJSONObject("transaction").getString("service_charge");
                                    payment_total_bill = json.getJSONObject("transaction").getString("total_amount");
                                    payment_remark = json.getJSONObject("transaction").getString("remark");
                                    wallet_type = json.getJSONObject("transaction").getString("wallet_type");
                                    getWalletBalanceByType(wallet_type);

                                    if(re.isEmpty(payment_remark)){
                                        payment_remark = "";
                                    }
                                    // The rates come from the transaction, so the percent labels
                                    // and any later watcher run use that transaction's own rates.
                                    sv_trans_fees_percentage = re.toDouble(json.getJSONObject("transaction").getString("transaction_fees_rate"));
                                    service_charge_percentage = re.toDouble(json.getJSONObject("transaction").getString("service_charge_rate"));
                                    order_id  = json.getJSONObject("transaction").getString("order_id");

                                    tv_merchant_name.setText(company_name);
                                    tv_merchant_name2.setText(company_name);
                                    // The invoice label is renamed to order id and its field is
                                    // filled with order_id, which both payment calls also send.
                                    tv_invoice_num.setText(resources.getString(R.string.text_order_id));

                                    String separator = " ";
                                    if(memory.loadString("languageCodeLocal").equals("zh"))separator="\n";

                                    tv_bill_amount.setText(resources.getString(R.string.text_bill_amount)  + separator +"("+currency_code+")");
                                    tv_transaction_fee.setText(resources.getString(R.string.text_transaction_fee)+ separator +"("+formatter2.format(sv_trans_fees_percentage)+"%)");
                                    tv_service_charge.setText(resources.getString(R.string.text_cafe_service_charge)+ separator +"("+formatter2.format(service_charge_percentage)+"%)");
                                    Glide.with(PaymentSummaryActivity.this)
                                            .load(company_logo)
                                            .override(512,512)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .error(R.mipmap.icon_merchant_default)
                                            .fallback(R.mipmap.icon_merchant_default)
                                            .placeholder(R.mipmap.icon_merchant_default)
                                            .bitmapTransform(new GlideCircleTransformation(PaymentSummaryActivity.this))
                                            .into(iv_merchant_logo);

                                    Glide.with(PaymentSummaryActivity.this)
                                            .load(company_logo)
                                            .override(512,512)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .error(R.mipmap.icon_merchant)
                                            .fallback(R.mipmap.icon_merchant)
                                            .placeholder(R.mipmap.icon_merchant)
                                            .bitmapTransform(new GlideCircleTransformation(PaymentSummaryActivity.this))
                                            .into(iv_merchant_logo2);

                                    // Same ordering as the offline path: the bill setText fires
                                    // the watchers, then the server values overwrite their
                                    // results.
                                    et_invoice_num.setText(order_id);
                                    et_bill_amount.setText( payment_bill_amount);
                                    et_credit_pay.setText(format_vc + payment_v_credit);
                                    et_transaction_fee.setText(format_vc +payment_sv_trans_fees);
                                    et_service_charge.setText(format_vc +payment_service_charge);
                                    et_remarks.setText(payment_remark);

                                    total_amount = re.toDouble(payment_total_bill);
                                    tv_total_amount.setText(payment_total_bill + " VC");
                                    tv_total_amount2.setText(payment_total_bill + " VC");

                                    // Online entries never show the edit button, because
                                    // droidStatusPage(true) shows it only for merchant/branch.
                                    droidStatusPage(true);

                                } else {
                                    String error = json.getString("message");
                                    droidErrorMessageWithExit(error);
                                }
                            } catch (JSONException e) {
                                log.logFirebaseCrashReport("droidVerifyOnlineSummary - verify-online-summary", "JSONException",status);
                                e.printStackTrace();
                                finish();
                            }
                        } else {
                            log.logFirebaseCrashReport("droidVerifyOnlineSummary - verify-online-summary", "JSON null", status);
                            finish();
                        }
                    }
                }
            }.method(AQuery.METHOD_POST).headers(headers));
        } else {
            dialog.dismissProgressDialog();
            Toast.makeText(PaymentSummaryActivity.this, "" + resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * POSTs the stored transaction to payment/payment. The request carries the entity type and id,
     * the total, the current balance of the chosen wallet, order_id and the invoice text. On
     * status "1" it swaps the summary for the passcode panel, where the passcode for
     * droidPaymentCheckOut is collected.
     */
    private void droidPaymentPayment() {
        String invoice_number = et_invoice_num.getText().toString();
        String public_key = getString(R.string.app_public_key);
        String secret_key = re.DecodeBase64(getString(R.string.app_secret_key));
        String timestmap = re.getUnixTime();
        String vcode = re.toMD5(public_key + timestmap + secret_key);

        dialog.showProgressDialog(""+resources.getString(R.string.app_name),
                ""+resources.getString(R.string.text_app_loading));

        if (ic.isConneting()) {
            loadData();
            String url = re.DecodeBase64(getString(R.string.app_api)) + "payment/payment";

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", user_token);

            Map<String, Object> params = new HashMap<>();
            // the POST parameters:
            params.put("lang", memory.loadString("languageCodeApi"));
            params.put("public_key", public_key);
            params.put("access_date", timestmap);
            params.put("verification_code", vcode);
            params.put("entity_type", pay_type);
            params.put("entity_id", merchant_id);
            params.put("transaction_id", payment_id);
            params.put("total_amount", payment_total_bill);
            // The balance is looked up at send time, and this call also rewrites the wallet label.
            // An empty or unknown wallet_type sends "".
            params.put("balance", getWalletBalanceByType(wallet_type));
            params.put("order_id", order_id);
            params.put("invoice_number", invoice_number);

            aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {

                    dialog.dismissProgressDialog();
                    if (status.getCode() == 500) {
                        Toast.makeText(PaymentSummaryActivity.this, "" + resources.getString(R.string.text_payment_failed), Toast.LENGTH_SHORT).show();
                        log.logFirebaseCrashReport("droidPaymentPayment - payment/payment", "500 "+status.getError());
                        finish();
                    } else {
                        if (json != null) {
                            try {
                                if (json.getString("status").equals("1")) {

                                    // On success the summary fades out and the passcode panel
                                    // slides in. After 200 ms the passcode keyboard is requested,
                                    // and 200 ms after that the panel scrolls to its bottom.
                                    tv_title.setText(resources.getString(R.string.text_payment));
                                    ly_nestedScrollView.startAnimation(fade_out);
                                    ly_nestedScrollView.setVisibility(View.GONE);
                                    ly_pin.startAnimation(footer_appear);
                                    ly_pin.setVisibility(View.VISIBLE);

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            et_passcode2.requestToShowKeyboard();
                                            ly_pin.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ly_pin.fullScroll(View.FOCUS_DOWN);
                                                }
                                            }, 200L);
                                        }
                                    }, 200L);

                                } else {
                                    String error = json.getString("message");
                                    // A refusal leaves the summary showing. A 500 closes the
                                    // screen; a null body or bad JSON is only logged.
                                    droidErrorMessage(error);
                                }
                            } catch (JSONException e) {
                                log.logFirebaseCrashReport("droidPaymentPayment - payment/payment", "JSONException",status);
                                e.printStackTrace();
                            }
                        } else {
                            log.logFirebaseCrashReport("droidPaymentPayment - payment/payment", "JSON null", status);
                        }
                    }
                }
            }.method(AQuery.METHOD_POST).headers(headers));
        } else {
            dialog.dismissProgressDialog();
            Toast.makeText(PaymentSummaryActivity.this, "" + resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requires exactly 8 passcode characters; otherwise the field shakes and nothing is sent. It
     * sends the same payload as droidPaymentPayment plus pin_code to payment/checkout. On success
     * it records any url_scheme, opens PaymentCompleteActivity and closes this screen. On refusal
     * it clears the passcode and shows the mapped message.
     */
    private void droidPaymentCheckOut() {
        String invoice_number = et_invoice_num.getText().toString();
        String passcode = et_passcode2.getText().toString();

        if(passcode.length()==8) {
            String public_key = getString(R.string.app_public_key);
            String secret_key = re.DecodeBase64(getString(R.string.app_secret_key));
            String timestmap = re.getUnixTime();
            String vcode = re.toMD5(public_key + timestmap + secret_key);

            // Here the progress dialog opens only after the connection check passes, unlike the
            // other requests. The else branch still calls dismiss.
            if (ic.isConneting()) {
                dialog.showProgressDialog("" + resources.getString(R.string.app_name),
                        "" + resources.getString(R.string.text_app_loading));

                loadData();
                String url = re.DecodeBase64(getString(R.string.app_api)) + "payment/checkout";

                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", user_token);

                Map<String, Object> params = new HashMap<>();
                // the POST parameters:
                params.put("lang", memory.loadString("languageCodeApi"));
                params.put("public_key", public_key);
                params.put("access_date", timestmap);
                params.put("verification_code", vcode);
                params.put("pin_code", passcode);
                params.put("entity_type", pay_type);
                params.put("entity_id", merchant_id);
                params.put("transaction_id", payment_id);
                params.put("total_amount", payment_total_bill);
                params.put("balance", getWalletBalanceByType(wallet_type));
                params.put("order_id", order_id);
                params.put("invoice_number", invoice_number);

                aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {

                        dialog.dismissProgressDialog();
                        if (status.getCode() == 500) {
                            Toast.makeText(PaymentSummaryActivity.this, "" + resources.getString(R.string.text_payment_failed), Toast.LENGTH_SHORT).show();
                            log.logFirebaseCrashReport("droidPaymentCheckOut - payment/checkout", "500 "+status.getError());
                            finish();
                        } else {
                            if (json != null) {
                                try {
                                    if (json.getString("status").equals("1")) {
                                        // The stored url scheme is cleared before the reply is
                                        // read, so a value from an earlier checkout never
                                        // survives. It is saved again only when the key is present
                                        // and non-empty.
                                        memory.saveString("payment_url_scheme","");
                                        try {
                                            String url_scheme = json.getString("url_scheme");
                                            if (!re.isEmpty(url_scheme)) {
                                                memory.saveString("payment_url_scheme", url_scheme);
                                            }
                                        }catch (JSONException e) {
                                            log.logFirebaseCrashReport("droidPaymentCheckOut - payment/checkout redirect", "JSONException",status);
                                            e.printStackTrace();
                                        }

                                        Intent intent = new Intent(PaymentSummaryActivity.this, PaymentCompleteActivity.class);
                                        Bundle bundle = new Bundle();
                                        // Tells PaymentCompleteActivity which screen launched it,
                                        // through the extra keyed "PaymentCompleteActivity".
                                        bundle.putString("PaymentCompleteActivity", "PaymentSummaryActivity");
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        // finish removes this screen from the back stack, so going
                                        // back from the completion screen does not return to a
                                        // paid summary.
                                        finish();
                                    } else {
                                        // Clears the passcode so the next attempt starts empty.
                                        // droidErrorMessage also shakes the field when the message
                                        // is "invalid_pin_code".
                                        et_passcode2.clearText();
                                        String error = json.getString("message");
                                        droidErrorMessage(error);
                                    }
                                } catch (JSONException e) {
                                    log.logFirebaseCrashReport("droidPaymentCheckOut - payment/checkout", "JSONException",status);
                                    e.printStackTrace();
                                }
                            } else {
                                log.logFirebaseCrashReport("droidPaymentCheckOut - payment/checkout", "JSON null", status);
                            }
                        }
                    }
                }.method(AQuery.METHOD_POST).headers(headers));
            } else {
                dialog.dismissProgressDialog();
                Toast.makeText(PaymentSummaryActivity.this, "" + resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
            }
        }else{
            et_passcode2.startAnimation(animShake);
        }
    }

    /**
     * Returns the user balance for "luxury" or "normal" and writes the matching wallet label into
     * et_wallet. An empty type or any other value returns "" and leaves the label as it was.
     */
    private String getWalletBalanceByType(String type){
        String balance = "";
        if(re.isEmpty(type)){
            balance = "";
        } else if(type.equals("luxury")){
            et_wallet.setText(resources.getString(R.string.text_wallet_luxury));
            balance = user_wallet_luxury;
        }else if(type.equals("normal")){
            et_wallet.setText(resources.getString(R.string.text_wallet_normal));
            balance = user_wallet_normal;
        }
        return balance;
    }

    /**
     * Passing true locks the invoice, bill and remarks fields by removing their key listeners and
     * switching to the second background, and shows confirm instead of submit. Passing false
     * restores the saved listeners, the first background and the submit button. The edit button
     * appears only for merchant/branch on lock and is always hidden on unlock.
     */
    private void droidStatusPage(boolean confirmStatus) {
        if (confirmStatus) {
            tv_title.setText(resources.getString(R.string.text_bill_summary));
            et_invoice_num.setBackgroundResource(R.drawable.rounded_transparent_textbox2);
            et_bill_amount.setBackgroundResource(R.drawable.rounded_transparent_textbox2);
            et_remarks.setBackgroundResource(R.drawable.rounded_transparent_textbox2);
            et_invoice_num.setKeyListener(null);
            et_bill_amount.setKeyListener(null);
            et_remarks.setKeyListener(null);
            btn_submit.setVisibility(View.GONE);
            btn_confirm.setVisibility(View.VISIBLE);

            if(pay_type.equals("merchant") || pay_type.equals("branch")){
                btn_edit_payment.setVisibility(View.VISIBLE);
            }
        } else {

            tv_title.setText(resources.getString(R.string.text_check_out));
            et_invoice_num.setBackgroundResource(R.drawable.rounded_transparent_textbox);
            et_bill_amount.setBackgroundResource(R.drawable.rounded_transparent_textbox);
            et_remarks.setBackgroundResource(R.drawable.rounded_transparent_textbox);
            et_invoice_num.setKeyListener(invoiceKeyListener);
            et_bill_amount.setKeyListener(billKeyListener);
            et_remarks.setKeyListener(remarksKeyListener);
            btn_submit.setVisibility(View.VISIBLE);
            btn_confirm.setVisibility(View.GONE);
            btn_edit_payment.setVisibility(View.GONE);
        }
    }


    /**
     * Maps a server message code to user text. "invalid_pin_code" gives a toast and shakes the
     * passcode, with no dialog. "insufficient_credit" uses the localized no-money string. Any
     * other code is shown with underscores turned into spaces, so "invoice_number_already_used"
     * reads "invoice number already used". The dialog leaves the screen open.
     */
    private void droidErrorMessage(String message){
        String dialog_message = message.replace("_"," ");
        if(message.equals("invalid_pin_code")){
            Toast.makeText(PaymentSummaryActivity.this, ""+resources.getString(R.string.text_passcode_error), Toast.LENGTH_SHORT).show();
            et_passcode2.startAnimation(animShake);
        }else {
            if(message.equals("insufficient_credit")){
                dialog_message = ""+resources.getString(R.string.text_payment_no_money);
            }else if(message.equals("invoice_number_already_used")){
            }
            dialog.showAlertDialog("" + resources.getString(R.string.app_name), dialog_message, "" + resources.getString(R.string.text_okay));
        }
    }

    /**
     * Applies the same text mapping without the passcode case, in a one-button dialog whose first
     * button closes the screen; the other two callbacks do nothing. droidOfflineDetails and
     * droidVerifyOnlineSummary use it for server refusals.
     */
    private void droidErrorMessageWithExit(String message){
        String dialog_message = message.replace("_"," ");
        if(message.equals("insufficient_credit")){
            dialog_message = ""+resources.getString(R.string.text_payment_no_money);
        }else if(message.equals("invoice_number_already_used")){
        }

        dialog.showAlertDialog1("" + resources.getString(R.string.app_name),dialog_message ,
                "" + resources.getString(R.string.text_okay), new Obj_Dialog.ButtonOnClick() {
                    @Override
                    public void onClickButton1() {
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
     * The back arrow hides the keyboard, then follows the same path as the system back key.
     */
    @Override
    public void btn_backOnClick(View v){
        hideKeyboard(v);
        onBackPressed();
    }

    /**
     * Always clears the passcode first. With the passcode panel open, back returns to the summary
     * and restores the check-out title instead of leaving; otherwise the default back closes the
     * screen.
     */
    @Override
    public void onBackPressed() {

        // Clearing here means a passcode half-typed before leaving the panel is never kept for the
        // next visit.
        et_passcode2.clearText();
        if(ly_pin.getVisibility() == View.VISIBLE){
            tv_title.setText(resources.getString(R.string.text_check_out));
            ly_pin.startAnimation(footer_disappear);
            ly_pin.setVisibility(View.GONE);
            ly_nestedScrollView.startAnimation(fade_in);
            ly_nestedScrollView.setVisibility(View.VISIBLE);
        }else {
            super.onBackPressed();
        }
    }
}
