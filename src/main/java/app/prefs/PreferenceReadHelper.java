/*
 * Two static readers: a string set from SharedPreferences, and the current destination's logo list
 * from AppData.
 */
package app.prefs;

import android.content.SharedPreferences;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.DestinationDAO;

import java.util.HashSet;
import java.util.Set;

/** Preference helper: reads a string set. */
public final class PreferenceReadHelper {

    private PreferenceReadHelper() {
    }

    /** A copy of the stored set (empty when none), so that callers may change it and store it again. */
    public static Set<String> getStringSet(SharedPreferences preferences, String key) {
        // The empty default covers only a missing key; either way the caller gets a new HashSet,
        // so editing it leaves the stored set as it is until the set is written back.
        return new HashSet<>(preferences.getStringSet(key, new HashSet<>()));
    }

    /** The destination's logo images (mobile, tablet and, when given, background); null without a destination. */
    public static String[] getDestinationLogos() {
        DestinationDAO destination = AppData.getInstance().getDestination();
        return destination == null ? null : destination.getLogo();
    }
}
