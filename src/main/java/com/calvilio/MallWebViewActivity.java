/*
 * Reuses WebViewActivity's loading with the URL taken from the "mall_listing_url" extra through
 * pageUrl. The title is then overwritten after super.onCreate, replacing the app name with the
 * merchant name extra.
 */
package com.calvilio;

import android.os.Bundle;
import android.widget.TextView;

/**
 * A merchant's page under its name.
 */
public class MallWebViewActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        ((TextView) findViewById(R.id.tv_title)).setText(bundle.getString("mall_listing_company_name"));
    }

    @Override
    String pageUrl() {
        return getIntent().getExtras().getString("mall_listing_url");
    }
}
