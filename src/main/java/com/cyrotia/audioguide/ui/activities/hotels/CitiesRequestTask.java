/*
 * Sends the held request body to the destinations endpoint for the current app language through
 * HttpRequestHelper and returns the wrapped cities response. As a Callable it runs on whichever
 * executor the caller submits it to, and blocks that thread for the request.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import app.prefs.AppPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.concurrent.Callable;

public final class CitiesRequestTask implements Callable<ResponseHolder<CitiesContainer>> {
    public final StringBuilder requestBody;

    public CitiesRequestTask(StringBuilder requestBody) {
        this.requestBody = requestBody;
    }

    @Override
    public ResponseHolder<CitiesContainer> call() {
        // The language code is read on each call and forms the last path segment of the URL.
        final String url = "https://travelapp.example/rest/datapub/mobdestinations/" + AppPreferences.instance.getCurrentLanguage();
        // The body is read at call time, so edits made to the StringBuilder after construction are
        // sent.
        return HttpRequestHelper.sendHttpRequestForCities(url, requestBody.toString());
    }
}
