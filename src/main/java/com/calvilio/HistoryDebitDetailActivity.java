/*
 * Shows the read-only details of one debit transaction passed in through the launching intent.
 * onCreate looks up every view, sets the fixed labels, blocks typing in the value fields and then
 * calls droidData. droidData copies fields of historyParcelable into the views and parses its
 * detail JSON for the amounts and rates. historyParcelable and formatter are assigned before
 * droidData runs, because it reads both. The confirm button only closes the screen.
 */
package com.calvilio;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calvilio.database.adapter.TransactionHistoryParcelable;
import com.calvilio.utils.GlideCircleTransformation;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The resources, memory and re members used below are not declared in this class and come from
 * BaseActivity.
 */
public class HistoryDebitDetailActivity extends BaseActivity {

    TextView tv_total_amount, tv_total;
    TextView tv_title, tv_date_time;
    TextView tv_merchant_name;
    LinearLayout ly_cover;
    LinearLayout ly_order_id;
    LinearLayout ly_invoice_num;
    LinearLayout ly_transaction_fee;
    LinearLayout ly_service_charge;
    NestedScrollView ly_nestedScrollView;
    ImageView iv_merchant_logo;

    //payment details
    TextView tv_reference_num, tv_order_id, tv_invoice_num, tv_bill_amount, tv_wallet, tv_credit_pay, tv_transaction_fee, tv_service_charge, tv_remarks;
    EditText et_reference_num, et_order_id, et_invoice_num, et_date_time, et_bill_amount, et_wallet, et_credit_pay, et_transaction_fee, et_service_charge, et_remarks;
    TextView btn_submit;

    /**
     * Both rates come from the detail JSON in droidData. They stay 0.0 unless parsing gets past
     * the rate keys.
     */
    double sv_trans_fees_percentage = 0.0;
    double service_charge_percentage = 0.0;

    TransactionHistoryParcelable historyParcelable;

    /**
     * Pattern "0" prints a whole number with no decimals, using DecimalFormat's default half-even
     * rounding: 2.5 becomes "2", 3.5 becomes "4" and 6.7 becomes "7".
     */
    DecimalFormat formatter;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_history_debit_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        formatter = new DecimalFormat("0");

        // The launching intent must carry a parcelable under "transactionParcelable". If the
        // intent has no extras Bundle at all, getExtras returns null and this line throws.
        historyParcelable = getIntent().getExtras().getParcelable("transactionParcelable");

        ly_nestedScrollView = (NestedScrollView) findViewById(R.id.ly_nestedScrollView);
        ly_cover = (LinearLayout) findViewById(R.id.ly_cover);
        ly_order_id = (LinearLayout) findViewById(R.id.ly_order_id);
        ly_invoice_num = (LinearLayout) findViewById(R.id.ly_invoice_num);
        ly_transaction_fee = (LinearLayout) findViewById(R.id.ly_transaction_fee);
        ly_service_charge = (LinearLayout) findViewById(R.id.ly_service_charge);

        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_merchant_logo = (ImageView) findViewById(R.id.iv_merchant_logo);
        tv_merchant_name = (TextView) findViewById(R.id.tv_merchant_name);
        tv_reference_num = (TextView) findViewById(R.id.tv_reference_num);
        tv_order_id = (TextView) findViewById(R.id.tv_order_id);
        tv_invoice_num = (TextView) findViewById(R.id.tv_invoice_num);
        tv_date_time = (TextView) findViewById(R.id.tv_date_time);
        tv_bill_amount = (TextView) findViewById(R.id.tv_bill_amount);
        tv_wallet = (TextView) findViewById(R.id.tv_wallet);
        tv_credit_pay = (TextView) findViewById(R.id.tv_credit_pay);
        tv_transaction_fee = (TextView) findViewById(R.id.tv_transaction_fee);
        tv_service_charge = (TextView) findViewById(R.id.tv_service_charge);
        tv_remarks = (TextView) findViewById(R.id.tv_remarks);
        tv_total = (TextView) findViewById(R.id.tv_total);
        tv_total_amount = (TextView) findViewById(R.id.tv_total_amount);
        btn_submit = (TextView) findViewById(R.id.btn_submit);

        et_reference_num = (EditText) findViewById(R.id.et_reference_num);
        et_order_id = (EditText) findViewById(R.id.et_order_id);
        et_invoice_num = (EditText) findViewById(R.id.et_invoice_num);
        et_date_time = (EditText) findViewById(R.id.et_date_time);
        et_bill_amount = (EditText) findViewById(R.id.et_bill_amount);
        et_wallet = (EditText) findViewById(R.id.et_wallet);
        et_credit_pay = (EditText) findViewById(R.id.et_credit_pay);
        et_transaction_fee = (EditText) findViewById(R.id.et_transaction_fee);
        et_service_charge = (EditText) findViewById(R.id.et_service_charge);
        et_remarks = (EditText) findViewById(R.id.et_remarks);

        tv_reference_num.setText(resources.getString(R.string.text_reference_number));
        tv_order_id.setText(resources.getString(R.string.text_order_id));
        tv_invoice_num.setText(resources.getString(R.string.text_invoice_number));
        tv_date_time.setText(resources.getString(R.string.text_date_time));
        tv_bill_amount.setText(resources.getString(R.string.text_bill_amount));
        tv_wallet.setText(resources.getString(R.string.text_wallet_type));
        tv_credit_pay.setText(resources.getString(R.string.text_credit_to_pay));
        tv_transaction_fee.setText(resources.getString(R.string.text_transaction_fee));
        tv_service_charge.setText(resources.getString(R.string.text_cafe_service_charge));
        tv_remarks.setText(resources.getString(R.string.text_remarks));
        btn_submit.setText(resources.getString(R.string.text_alright));

        // For the "zh" language code the two title words are joined with no space, and for every
        // other code with one space.
        String separator = memory.loadString("languageCodeLocal").equals("zh") ? "" : " ";
        tv_title.setText(resources.getString(R.string.text_debit) + separator + resources.getString(R.string.text_details));

        tv_total.setText(resources.getString(R.string.text_total_pay));

        //set edit text no input
        et_reference_num.setKeyListener(null);
        et_order_id.setKeyListener(null);
        et_invoice_num.setKeyListener(null);
        et_date_time.setKeyListener(null);
        et_bill_amount.setKeyListener(null);
        et_wallet.setKeyListener(null);
        et_credit_pay.setKeyListener(null);
        et_transaction_fee.setKeyListener(null);
        et_service_charge.setKeyListener(null);
        et_remarks.setKeyListener(null);

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs last, so every view reference and the formatter are already set when droidData
        // reads them.
        droidData();
    }

    /**
     * The plain fields and the dash-for-empty fields are filled before the detail JSON is parsed.
     * A JSONException from a bad body or a missing key therefore stops only the JSON-based steps
     * after the throw, and views not yet reached keep their layout text.
     */
    private void droidData()
    {
        String reference_no, order_id, invoice_no, remark;

        // The logo is requested at 512x512 and cropped to a circle. The merchant icon shows while
        // loading, on a load error and when the URL is null.
        Glide.with(this).load(historyParcelable.transaction_history_logo)
                .override(512, 512).diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.mipmap.icon_merchant).fallback(R.mipmap.icon_merchant).placeholder(R.mipmap.icon_merchant)
                .bitmapTransform(new GlideCircleTransformation(this)).into(iv_merchant_logo);

        tv_merchant_name.setText(historyParcelable.transaction_history_title);

        et_date_time.setText(historyParcelable.transaction_history_transaction_date);

        // Dashes are removed from the formatted total before " VC" is appended, so a formatted
        // "-150.00" would show as "150.00 VC".
        tv_total_amount.setText(replaceDash(toMoneyFormat(historyParcelable.transaction_history_total_amount))
            + " VC");

        //check wallet type
        getWalletBalanceByType(historyParcelable.transaction_history_wallet);

        try
        {
            // Where the re.isEmpty check holds, "-" is shown instead, and that dash is the marker
            // tested below.
            reference_no = re.isEmpty(historyParcelable.transaction_history_reference_no) ? "-" : historyParcelable.transaction_history_reference_no;
            order_id = re.isEmpty(historyParcelable.transaction_history_order_id) ? "-" : historyParcelable.transaction_history_order_id;
            invoice_no = re.isEmpty(historyParcelable.transaction_history_invoice_number) ? "-" : historyParcelable.transaction_history_invoice_number;
            remark = re.isEmpty(historyParcelable.transaction_history_remark) ? "-" : historyParcelable.transaction_history_remark;

            et_reference_num.setText(reference_no);
            et_order_id.setText(order_id);
            et_invoice_num.setText(invoice_no);
            et_remarks.setText(remark);

            //hide if transaction has no order_id or invoice_no
            ly_order_id.setVisibility(order_id.equals("-") ? View.GONE : View.VISIBLE);
            ly_invoice_num.setVisibility(invoice_no.equals("-") ? View.GONE : View.VISIBLE);

            // Throws JSONException when transaction_history_detail does not parse as a JSON
            // object, and then none of the amount, rate or label updates below run.
            JSONObject json = new JSONObject(historyParcelable.transaction_history_detail);

            // getString throws if a key is absent, so a missing bill_amount skips every later
            // line. Dashes are stripped from each amount, so "-12.50" shows as "12.50"; the three
            // amounts after this one also get a "VC " prefix.
            et_bill_amount.setText(replaceDash(json.getString("bill_amount"))); //bill amount
            et_credit_pay.setText("VC " + replaceDash(json.getString("v_credit")));  //credit to pay
            et_transaction_fee.setText("VC " + replaceDash(json.getString("sv_trans_fees"))); //transaction fee
            et_service_charge.setText("VC "+replaceDash(json.getString("service_charge"))); //service charge

            // For "zh" the bracketed currency goes on a new line, and for other languages after a
            // space. With currency code "USD" the label becomes the bill amount text, a space,
            // then "(USD)".
            String nLine = memory.loadString("languageCodeLocal").equals("zh") ? "\n" : " ";
            String _bill_amount = re.isEmpty(historyParcelable.transaction_history_currency_code) ? resources.getString(R.string.text_bill_amount) : resources.getString(R.string.text_bill_amount) + nLine + "(" + historyParcelable.transaction_history_currency_code + ")";
            tv_bill_amount.setText(_bill_amount);

            String sv_trans_rate = json.getString("sv_trans_rate");
            String service_charge_rate = json.getString("service_charge_rate");

            // A row is hidden when the re.isEmpty check holds for its rate. Its label below is
            // still written either way.
            ly_transaction_fee.setVisibility(re.isEmpty(sv_trans_rate) ? View.GONE : View.VISIBLE);
            ly_service_charge.setVisibility(re.isEmpty(service_charge_rate) ? View.GONE : View.VISIBLE);

            sv_trans_fees_percentage = re.toDouble(sv_trans_rate);
            service_charge_percentage = re.toDouble(service_charge_rate);

            // For a rate of 6.7 the label ends in "(7%)". replaceDash also drops a minus sign, so
            // -3 shows as "(3%)".
            tv_transaction_fee.setText(resources.getString(R.string.text_transaction_fee) +nLine+ "(" + replaceDash(formatter.format(sv_trans_fees_percentage)) + "%)");

            tv_service_charge.setText(resources.getString(R.string.text_cafe_service_charge) +nLine+ "(" + replaceDash(formatter.format(service_charge_percentage)) + "%)");
        }
        catch (JSONException e)
        {
            // The error is only printed. The screen stays open with whatever fields were already
            // filled.
            e.printStackTrace();
        }
    }

    /**
     * Removes every "-" in the string, not only a leading one: "-12.50" gives "12.50" and "1-2"
     * gives "12". A null argument throws NullPointerException.
     */
    private String replaceDash(String str)
    {
        return str.replace("-", "");
    }

    /**
     * The type is matched exactly and case-sensitively. "luxury" and "normal" set the et_wallet
     * text and return user_wallet_luxury or user_wallet_normal. Empty or other values leave the
     * view unchanged and return an empty string.
     */
    private String getWalletBalanceByType(String type)
    {
        String walletBalance = "";

        if(re.isEmpty(type))
        {
            walletBalance = "";
        }
        else
        {
            if(type.equals("luxury"))
            {
                et_wallet.setText(resources.getString(R.string.text_wallet_luxury));
                walletBalance = user_wallet_luxury;
            }
            else if(type.equals("normal"))
            {
                et_wallet.setText(resources.getString(R.string.text_wallet_normal));
                walletBalance = user_wallet_normal;
            }
            else
            {
                walletBalance = "";
            }
        }

        return walletBalance;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }
}
