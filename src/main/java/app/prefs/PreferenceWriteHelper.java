/*
 * Two static one-liners: one writes a string preference, and one shows a toast whose text comes
 * from a string resource through the given activity.
 */
package app.prefs;

import android.app.Activity;
import android.content.SharedPreferences;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

/** Preference and message helpers: stores a string; tells the user a text of the app's strings. */
public final class PreferenceWriteHelper {

    private PreferenceWriteHelper() {
    }

    public static void putString(SharedPreferences preferences, String key, String value) {
        // apply commits to memory at once, writes to disk in the background and reports no result.
        preferences.edit().putString(key, value).apply();
    }

    public static void showToast(Activity activity, int textId) {
        AGActionBarActivity.showToast(activity.getString(textId));
    }
}
