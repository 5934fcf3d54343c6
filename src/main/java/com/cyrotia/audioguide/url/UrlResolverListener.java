/*
 * UrlResolver calls this on the UI thread, once for each resolveUrl call.
 */
package com.cyrotia.audioguide.url;

/** Told which partner and city a link leads to; either is null when the link names none. */
public interface UrlResolverListener {
    void onUrlResolved(String partnerId, String cityId);
}
