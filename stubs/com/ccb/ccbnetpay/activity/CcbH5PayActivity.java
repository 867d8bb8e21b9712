/*
 * Stand-in for the CCB pay SDK (not served here): the H5 cashier page. The bank's page can't be
 * had, so its WebView shows the order params.
 */
package com.ccb.ccbnetpay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

public class CcbH5PayActivity extends Activity {
    public static final String EXTRA_PARAMS = "params";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        String params = TextUtils.htmlEncode(String.valueOf(getIntent().getStringExtra(EXTRA_PARAMS)));
        webView.loadData("<html><body><p>" + params + "</p></body></html>", "text/html", "UTF-8");
        setContentView(webView);
    }
}
