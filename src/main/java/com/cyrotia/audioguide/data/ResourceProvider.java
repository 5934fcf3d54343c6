package com.cyrotia.audioguide.data;

import android.content.Context;
import android.content.res.Configuration;

import com.cyrotia.audioguide.AGApplication;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import app.prefs.AppPreferences;
import utils.NetworkUtils;

/** Strings of the app's resources in a chosen language. */
public final class ResourceProvider {

    private static final ResourceProvider INSTANCE = new ResourceProvider();

    public static ResourceProvider getInstance() {
        return INSTANCE;
    }

    /** The string in the app's current language (AppPreferences.getCurrentLanguage()). */
    public static String getStringForCurrentLocale(int id) {
        return INSTANCE.getAnotherLocaleResource(AGApplication.appContext, id, new Locale(AppPreferences.instance.getCurrentLanguage()));
    }

    public String getAnotherLocaleResource(Context context, int id, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources().getString(id);
    }

    /** Reads the JSON of the stream as type; the stream is left open. */
    public <T> T parseJson(InputStream in, Class<T> type) {
        return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
    }

    /** The folder of a destination's offline walking and transit graph. */
    public static String getLocalGraphHopperPath(String destinationId) {
        return NetworkUtils.getStoragePath() + "/" + destinationId + "_13-gh";
    }
}
