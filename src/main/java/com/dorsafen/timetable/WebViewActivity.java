package com.dorsafen.timetable;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a page given by the extras "uri" (loaded in a WebView) and "title".
 */
public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getIntent().getStringExtra("title"));
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("uri"));
    }
}
