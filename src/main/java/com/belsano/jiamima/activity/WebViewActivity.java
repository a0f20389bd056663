/*
 * Inflates a layout with one WebView and loads the extra into it once, in onCreate.
 */
package com.belsano.jiamima.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsano.jiamima.R;

/**
 * 显示 intent_url 的网页。
 */
public class WebViewActivity extends BaseActivityForPrivacy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        WebView webView = (WebView) findViewById(R.id.webview);
        // A plain WebViewClient keeps followed links loading inside this WebView rather than
        // opening an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("intent_url"));
    }
}
