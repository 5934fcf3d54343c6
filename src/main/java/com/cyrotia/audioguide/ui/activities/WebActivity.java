package com.cyrotia.audioguide.ui.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cyrotia.utils.hotels.HttpRequestHelper;

/** The in-app browser opened with the extra key_url: the page in a WebView, a spinner while it loads. */
public class WebActivity extends AGActionBarActivity {

    /** Height of a toolbar above the page, in dp; none here. */
    public int toolbarOffset;
    public WebView contentView;
    public View overlayView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        contentView = new WebView(this);
        overlayView = new ProgressBar(this);
        // The spinner is added second so that it draws above the page.
        root.addView(contentView);
        root.addView(overlayView, new FrameLayout.LayoutParams(-2, -2, 17));
        setContentView(root);
        contentView.getSettings().setJavaScriptEnabled(true);
        // Setting a client also keeps link taps inside this WebView instead of handing them to an
        // outside browser.
        contentView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                overlayView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                overlayView.setVisibility(View.GONE);
            }
        });
        String url = getIntent().getStringExtra("key_url");
        if (url == null) url = "";
        if (Uri.parse(url).getScheme() == null) url = "https://" + url;
        contentView.loadUrl(HttpRequestHelper.route(url));
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and closes the screen only when no history is left.
        if (contentView.canGoBack()) contentView.goBack();
        else super.onBackPressed();
    }
}
