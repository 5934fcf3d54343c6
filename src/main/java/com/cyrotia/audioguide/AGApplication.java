/*
 * onCreate sets the static instance and context before any screen runs and creates the shared
 * AppPreferences there, so these statics are null only before the application has started. It also
 * asks for the push token once, when none is stored, and gives WorkManager a default configuration
 * when asked. The remaining statics are shared state that other code sets and reads: the sodium
 * engine, the pending-sync flag and the country-language map.
 */
package com.cyrotia.audioguide;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.work.Configuration;

import app.prefs.AppPreferences;
import com.cyrotia.audioguide.services.FirebaseService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.goterl.lazysodium.LazySodiumAndroid;
import logging.Logger;

/** The application: keeps the static context that the screens, stores and workers read. */
public class AGApplication extends Application implements Configuration.Provider {

    /**
     * Set in onCreate and null before it; the same holds for appContext.
     */
    public static AGApplication instance;
    public static Context appContext;
    /** The screen that a restart returns to. */
    public static Class<?> mainActivityClass;

    public static AGApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return appContext;
    }

    public static int getVersionCode() {
        try {
            // versionCode is the integer code from the package info; the method returns 0 when the
            // package lookup fails.
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("AGApplication", "Exception!!!", e);
            return 0;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        // Must come before the token check below, which reads this preference.
        AppPreferences.instance = new AppPreferences(this);
        // The push service hands out the device's token on the app's first start.
        if (AppPreferences.instance.getPreference("current_firebase_token") == null) FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(Runnable::run, result -> FirebaseService.onNewToken(result.getToken()));
    }

    /** WorkManager starts on first use with this configuration (the push workers). */
    @Override
    public Configuration getWorkManagerConfiguration() {
        // An empty builder, which gives WorkManager its default settings.
        return new Configuration.Builder().build();
    }

    /** The chat's sealed-box engine; the chat screens and the sync create it on first use. */
    public static LazySodiumAndroid lazySodium;

    /** Whether a sync of the user's self-protection data is pending. */
    public static boolean syncScheduled;

    public static boolean isSyncScheduled() {
        return syncScheduled;
    }

    /** Marks the user's self-protection data as changed since the last sync. */
    public static void scheduleSync() {
        // Only sets the flag; this class never clears it and never runs the sync itself.
        syncScheduled = true;
    }
    /** Country code -> the languages spoken there (from the device's locales), built by the map on first use. */
    public static final java.util.HashMap<String, java.util.Set<String>> countryLanguages = new java.util.HashMap<>();
}
