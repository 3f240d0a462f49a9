/*
 * Shows the URL returned by pageUrl under the app name as the title. Subclasses load a different
 * page by overriding pageUrl, which onCreate calls only after the layout exists.
 */
package com.calvilio;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows the page of the "url" extra, such as the terms.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_title)).setText(resources.getString(R.string.app_name));
        WebView webView = findViewById(R.id.web_view);
        // With a WebViewClient set, links the page opens load inside this WebView instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(pageUrl());
    }

    String pageUrl() {
        return getIntent().getExtras().getString("url");
    }
}
