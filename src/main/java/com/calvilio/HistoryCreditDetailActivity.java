/*
 * Read-only detail screen for one credit transaction. onCreate takes a
 * TransactionHistoryParcelable from the launching intent, binds the views, fills the labels from
 * the language-specific resources set up by BaseActivity and makes each EditText display-only.
 * droidData then copies the transaction's logo, title, amount, date, wallet and identifiers into
 * them. Both the single button and back just close the screen.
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

public class HistoryCreditDetailActivity extends BaseActivity {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_history_credit_detail;
    }


    /**
     * Set in onCreate from the "transactionParcelable" extra; droidData reads every displayed
     * value from it.
     */
    TransactionHistoryParcelable historyParcelable;

    NestedScrollView ly_nestedScrollView;
    LinearLayout ly_cover;

    LinearLayout ly_order_id;
    LinearLayout ly_invoice_num;

    TextView tv_title;
    ImageView iv_merchant_logo;
    TextView tv_merchant_name;
    TextView tv_total_amount;

    TextView tv_reference_num;
    TextView tv_order_id;
    TextView tv_invoice_num;
    TextView tv_date_time;
    TextView tv_received_from;
    TextView tv_wallet;
    TextView tv_remarks;
    TextView tv_total;

    EditText et_reference_num;
    EditText et_order_id;
    EditText et_invoice_num;
    EditText et_date_time;
    EditText et_received_from;
    EditText et_wallet;
    EditText et_remarks;

    TextView btn_submit;

    DecimalFormat formatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        formatter = new DecimalFormat("0");

        // The activity must be started with extras holding this key; with no extras at all,
        // getExtras returns null and this call throws.
        historyParcelable = getIntent().getExtras().getParcelable("transactionParcelable");

        ly_nestedScrollView = (NestedScrollView) findViewById(R.id.ly_nestedScrollView);
        ly_cover = (LinearLayout) findViewById(R.id.ly_cover);

        ly_order_id = (LinearLayout) findViewById(R.id.ly_order_id);
        ly_invoice_num = (LinearLayout) findViewById(R.id.ly_invoice_num);

        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_merchant_logo = (ImageView) findViewById(R.id.iv_merchant_logo);
        tv_merchant_name = (TextView) findViewById(R.id.tv_merchant_name);

        tv_reference_num = (TextView) findViewById(R.id.tv_reference_num);
        tv_order_id = (TextView) findViewById(R.id.tv_order_id);
        tv_invoice_num = (TextView) findViewById(R.id.tv_invoice_num);
        tv_date_time = (TextView) findViewById(R.id.tv_date_time);
        tv_received_from = (TextView) findViewById(R.id.tv_received_from);
        tv_wallet = (TextView) findViewById(R.id.tv_wallet);
        tv_remarks = (TextView) findViewById(R.id.tv_remarks);
        tv_total = (TextView) findViewById(R.id.tv_total);
        tv_total_amount = (TextView) findViewById(R.id.tv_total_amount);

        btn_submit = (TextView) findViewById(R.id.btn_submit);

        et_reference_num = (EditText) findViewById(R.id.et_reference_num);
        et_order_id = (EditText) findViewById(R.id.et_order_id);
        et_invoice_num = (EditText) findViewById(R.id.et_invoice_num);
        et_date_time = (EditText) findViewById(R.id.et_date_time);
        et_received_from = (EditText) findViewById(R.id.et_received_from);
        et_wallet = (EditText) findViewById(R.id.et_wallet);
        et_remarks = (EditText) findViewById(R.id.et_remarks);

        // Labels come from resources, which loadData builds during super.onCreate, so they follow
        // the saved language rather than the device locale.
        tv_reference_num.setText(resources.getString(R.string.text_reference_number));
        tv_order_id.setText(resources.getString(R.string.text_order_id));
        tv_invoice_num.setText(resources.getString(R.string.text_invoice_number));
        tv_date_time.setText(resources.getString(R.string.text_date_time));
        tv_received_from.setText(resources.getString(R.string.text_received_from));
        tv_wallet.setText(resources.getString(R.string.text_to_wallet));
        tv_remarks.setText(resources.getString(R.string.text_remarks));
        btn_submit.setText(resources.getString(R.string.text_alright));

        String separator = "";
        // Chinese joins the two title words directly, while other languages put one space between
        // them.
        if (memory.loadString(key_languageCodeLocal).equals("zh")){
            separator = "";
        } else {
            separator = " ";
        }
        tv_title.setText(resources.getString(R.string.text_credit)+separator+resources.getString(R.string.text_details));
        tv_total.setText(resources.getString(R.string.text_total_received));

        // Removing the key listener stops keyboard input, so these fields only display values.
        et_reference_num.setKeyListener(null);
        et_order_id.setKeyListener(null);
        et_invoice_num.setKeyListener(null);
        et_date_time.setKeyListener(null);
        et_received_from.setKeyListener(null);
        et_wallet.setKeyListener(null);
        et_remarks.setKeyListener(null);

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        droidData();
    }

    private void droidData(){
        // The logo is loaded at 512x512 and cropped by GlideCircleTransformation; icon_merchant
        // shows while loading, on error and when the logo value is null.
        Glide.with(this)
                .load(historyParcelable.transaction_history_logo)
                .override(512, 512)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.mipmap.icon_merchant)
                .fallback(R.mipmap.icon_merchant)
                .placeholder(R.mipmap.icon_merchant)
                .bitmapTransform(new GlideCircleTransformation(this))
                .into(iv_merchant_logo);

        tv_merchant_name.setText(historyParcelable.transaction_history_title);
        // The total uses BaseActivity's grouped two-decimal pattern followed by " VC".
        tv_total_amount.setText(toMoneyFormat(historyParcelable.transaction_history_total_amount)+" VC");


        et_date_time.setText(historyParcelable.transaction_history_transaction_date);
        // The received-from field reuses the title already shown as the merchant name.
        et_received_from.setText(historyParcelable.transaction_history_title);
        // Called to set the wallet label; an empty or unrecognised type leaves et_wallet as the
        // layout set it.
        getWalletBalanceByType(historyParcelable.transaction_history_wallet);

        try {
            // Validates the detail payload; the fields below are shown only if it parses
            new JSONObject(historyParcelable.transaction_history_detail);
            // Each of these falls back to "-" when its value is empty.
            String reference_no = "";
            String order_id = "";
            String invoice_no = "";
            String remark = "";

            if (re.isEmpty(historyParcelable.transaction_history_reference_no)) {
                reference_no = "-";
            } else {
                reference_no = historyParcelable.transaction_history_reference_no;
            }

            if (re.isEmpty(historyParcelable.transaction_history_order_id)) {
                order_id = "-";
            } else {
                order_id = historyParcelable.transaction_history_order_id;
            }

            if (re.isEmpty(historyParcelable.transaction_history_invoice_number)) {
                invoice_no = "-";
            } else {
                invoice_no = historyParcelable.transaction_history_invoice_number;
            }

            if (re.isEmpty(historyParcelable.transaction_history_remark)) {
                remark = "-";
            } else {
                remark = historyParcelable.transaction_history_remark;
            }

            et_reference_num.setText(reference_no);
            et_order_id.setText(order_id);
            et_invoice_num.setText(invoice_no);
            et_remarks.setText(remark);

            // The order and invoice rows are hidden when their value is "-", which also happens
            // for a stored value that is literally "-"; the reference and remarks rows always stay
            // visible.
            ly_order_id.setVisibility(order_id.equals("-")?View.GONE:View.VISIBLE);
            ly_invoice_num.setVisibility(invoice_no.equals("-")?View.GONE:View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps "luxury" or "normal" to the localized wallet name in et_wallet and returns the matching
     * balance loaded by BaseActivity; an empty or any other type sets no text and returns an empty
     * string. The match is case-sensitive.
     */
    private String getWalletBalanceByType(String wallet_type) {
        String user_wallet_temp = "";
        if (re.isEmpty(wallet_type)) {
            user_wallet_temp = "";
        } else if (wallet_type.equals("luxury")) {
            et_wallet.setText(resources.getString(R.string.text_wallet_luxury));
            user_wallet_temp = user_wallet_luxury;
        } else if (wallet_type.equals("normal")) {
            et_wallet.setText(resources.getString(R.string.text_wallet_normal));
            user_wallet_temp = user_wallet_normal;
        }
        return user_wallet_temp;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
