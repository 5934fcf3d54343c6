/*
 * Works on a new thread named UrlResolver and reports back through runOnUiThread, so the listener
 * runs on the activity's UI thread, once per call. The redirect chain is walked by hand and the
 * final link's query is then parsed. A failed request is logged, and the link reached so far is
 * parsed anyway.
 */
package com.cyrotia.audioguide.url;

import android.app.Activity;

import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.net.HttpURLConnection;
import java.net.URL;

import logging.Logger;

/**
 * Resolves a short link of the app's sites: follows its redirects to the link that names the city
 * (?destination_<city>) or the partner and its city (?hotel_<partner>_<city>).
 */
public final class UrlResolver {

    private UrlResolver() {
    }

    public static void resolveUrl(Activity activity, String link, UrlResolverListener listener) {
        new Thread(() -> {
            String target = link;
            try {
                // Follows at most five hops, stopping as soon as the link has a query, the link is
                // null, or a response has no Location header.
                for (int i = 0; i < 5 && target != null && !target.contains("?"); i++) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(HttpRequestHelper.route(target)).openConnection();
                    // Redirects are not followed automatically, so that each Location header can
                    // be read; relative locations are resolved against the current link.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10000);
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (location == null) break;
                    target = new URL(new URL(target), location).toString();
                }
            } catch (Exception e) {
                Logger.error("UrlResolver", "Exception!!!", e);
            }
            String partnerId = null;
            String cityId = null;
            if (target != null && target.contains("?")) {
                // Everything after the first '?' is split on '_', with %7C (an encoded '|')
                // treated as '_'. So "?hotel_p1_c9" gives partner p1 and city c9, and
                // "?destination_c9" gives city c9 only.
                String[] parts = target.split("\\?")[1].replace("%7C", "_").split("_");
                if (parts[0].equals("hotel") && parts.length > 2) {
                    partnerId = parts[1];
                    cityId = parts[2];
                } else if (parts[0].equals("destination") && parts.length > 1) {
                    cityId = parts[1];
                }
            }
            String partner = partnerId;
            String city = cityId;
            activity.runOnUiThread(() -> listener.onUrlResolved(partner, city));
        }, "UrlResolver").start();
    }
}
