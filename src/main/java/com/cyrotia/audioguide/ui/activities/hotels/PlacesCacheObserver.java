/*
 * RxJava observer that receives the places response for HotelInfoStartPageActivity. A successful
 * response is written as JSON to placesCache.json and then used to build the country list. A
 * response that carries a code or no body, or a stream error, makes the activity fill countries
 * from that cache instead.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.google.gson.Gson;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.places.CitiesContainer;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import logging.Logger;
import utils.NetworkUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;

public final class PlacesCacheObserver implements Observer<Object> {

    public final HotelInfoStartPageActivity activity;

    public PlacesCacheObserver(HotelInfoStartPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSubscribe(Disposable d) {
    }

    @Override
    public final void onNext(Object o) {
        ResponseHolder responseHolder = (ResponseHolder) o;
        // Created here if absent, so both paths below start from a non-null map.
        if (activity.countriesMap == null) {
            activity.countriesMap = new LinkedHashMap<>();
        }
        // A null response code with a body counts as success; any response code that is set counts
        // as failure.
        if (responseHolder.getResponseCode() == null && responseHolder.getResponse() != null) {
            // Writing under AppData.CITIES_MONITOR keeps any other code that locks the same
            // monitor from using the file in the middle of the write.
            synchronized (AppData.CITIES_MONITOR) {
                BufferedWriter placesCacheWriter = null;
                try {
                    String placesCacheIntoString = new Gson().toJson(responseHolder.getResponse());
                    String placesCachePath = NetworkUtils.getStoragePath() + File.separator + "placesCache.json";
                    File placesFile = new File(placesCachePath);
                    placesCacheWriter = new BufferedWriter(new FileWriter(placesFile));
                    placesCacheWriter.write(placesCacheIntoString);
                } catch (Exception e) {
                    // A failed write is only logged; the list is still built from the in-memory
                    // response.
                    Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
                } finally {
                    if (placesCacheWriter != null) {
                        try {
                            // Closing in finally flushes the buffered text; a failure on close is
                            // ignored.
                            placesCacheWriter.close();
                        } catch (IOException e) {
                            ; // not a big deal
                        }
                    }
                }
            }
            activity.buildCountryList((CitiesContainer) responseHolder.getResponse());
        } else {
            activity.fillCountriesFromCache();
        }
    }

    @Override
    public final void onError(Throwable e) {
        if (activity.countriesMap == null) {
            activity.countriesMap = new LinkedHashMap<>();
        }
        activity.fillCountriesFromCache();
    }

    @Override
    public final void onComplete() {
    }

}
