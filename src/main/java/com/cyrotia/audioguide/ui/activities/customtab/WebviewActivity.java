/*
 * A fallback browser screen: a full-window WebView with JavaScript on loads the given address
 * after HttpRequestHelper.route has mapped it. Back walks the page history before closing the
 * screen.
 */
package com.cyrotia.audioguide.ui.activities.customtab;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.utils.hotels.HttpRequestHelper;

/** Shows the page of the extra extra.url where no Custom Tabs browser is installed. */
public class WebviewActivity extends AGActionBarActivity {

    public WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("extra.url");
        // Without the extra, the view stays blank.
        if (url != null) webView.loadUrl(HttpRequestHelper.route(url));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }
}
