package androidx.activity.result;

import android.content.SharedPreferences;

/** Preference helper: stores a string. */
public final class c_2 {

    private c_2() {
    }

    public static void d(SharedPreferences preferences, String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
