/*
 * Callable that fetches destinations for one country code by sending the builder's text to the
 * destinations endpoint. The builder is read only when call runs, so anything appended before then
 * is included.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.concurrent.Callable;

public final class DestinationsFetchCallable implements Callable {

    public final String countryCode;
    public final StringBuilder requestBody;

    public DestinationsFetchCallable(String countryCode, StringBuilder requestBody) {
        this.countryCode = countryCode;
        this.requestBody = requestBody;
    }

    @Override
    public final Object call() {
        return HttpRequestHelper.sendHttpRequestForCities("https://tours-api.example/rest/datapub/mobdestinations/" + countryCode, requestBody.toString());
    }
}
