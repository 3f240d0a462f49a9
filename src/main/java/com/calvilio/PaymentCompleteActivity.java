/*
 * Picks the success text and the button label from two inputs: the caller extra and the saved
 * merchant scheme. The button and the system back key both end in onBackPressed, which returns
 * either home or to the merchant app.
 */
package com.calvilio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows that a transfer or payment went through. The extra "PaymentCompleteActivity" names the
 * screen that started it; after a payment handed over from another app, the button leads back to
 * that app through the saved "payment_url_scheme".
 */
public class PaymentCompleteActivity extends BaseActivity {

    String url_scheme = "";

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_payment_complete;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any caller value other than "PaymentSummaryActivity", including a missing one, counts as
        // a transfer and leaves url_scheme at "".
        boolean isPayment = "PaymentSummaryActivity".equals(getIntent().getExtras().getString("PaymentCompleteActivity"));
        if (isPayment) {
            url_scheme = memory.loadString("payment_url_scheme");
        }

        ((TextView) findViewById(R.id.tv_payment_complete)).setText(resources.getString(
                isPayment ? R.string.text_payment_successful : R.string.text_transfer_successful));
        TextView btn_done = findViewById(R.id.btn_done);
        // A payment whose saved scheme is empty still gets the back-to-home label, because
        // re.isEmpty treats "" and "null" as empty.
        btn_done.setText(resources.getString(re.isEmpty(url_scheme) ? R.string.text_back_to_home : R.string.text_back_to_merchant));
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Every way off this screen runs through here, so both paths finish the activity.
        if (re.isEmpty(url_scheme)) {
            Intent intent = new Intent(this, HomeActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back the existing HomeActivity and removes the
            // payment screens stacked above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            // The saved scheme is cleared before leaving, so a later payment from this app does
            // not send the user back to the same merchant.
            memory.saveString("payment_url_scheme", "");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_scheme)));
        }
        finish();
    }
}
