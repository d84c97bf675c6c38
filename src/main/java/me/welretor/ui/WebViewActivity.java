/*
 * Opens the URL passed through createIntent in a WebView.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.welretor.R;

/**
 * Shows one web page, and the pages its links lead to, inside the app.
 */
public class WebViewActivity extends ActionBarActivity {

    /**
     * Key under which createIntent stores the URL and onCreate reads it back.
     */
    private static final String EXTRA_URL = "URL";

    public static Intent createIntent(Context context, String url) {
        return new Intent(context, WebViewActivity.class).putExtra(EXTRA_URL, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        WebView webView = (WebView) findViewById(R.id.web_view);
        // With a plain WebViewClient set, followed links load in this WebView instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
