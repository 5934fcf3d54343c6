/*
 * A fixed WebResourceRequest that hands a URL to a WebView client as a user's link tap would
 * arrive. It is always for the main frame, never a redirect, always with a gesture, uses GET, and
 * has no headers.
 */
package com.cyrotia.audioguide.testing;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** A tap on a link of a page, as a WebView hands it to its client. */
public final class LinkTap implements WebResourceRequest {

    private final Uri url;

    public LinkTap(String url) {
        // Uri.parse does not check the string, so any text is accepted and kept as given.
        this.url = Uri.parse(url);
    }

    @Override
    public Uri getUrl() {
        return url;
    }

    @Override
    public boolean isForMainFrame() {
        return true;
    }

    @Override
    public boolean isRedirect() {
        return false;
    }

    @Override
    public boolean hasGesture() {
        return true;
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return Collections.emptyMap();
    }
}
