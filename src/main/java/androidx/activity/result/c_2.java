package androidx.activity.result;

import android.app.Activity;
import android.content.SharedPreferences;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

/** Preference and message helpers: stores a string; tells the user a text of the app's strings. */
public final class c_2 {

    private c_2() {
    }

    public static void d(SharedPreferences preferences, String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void f(Activity activity, int textId) {
        AGActionBarActivity.showToast(activity.getString(textId));
    }
}
