/*
 * Keeps one process-wide locale: setLocale and Store.update both record the new value and then
 * push it to Locale.getDefault() and to the application's Resources, so later resource lookups use
 * that locale.
 */
package app.locale;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.cyrotia.audioguide.AGApplication;

import java.util.Locale;

/** The app's locale: the one its resources and Locale.getDefault() use, kept in its store. */
public final class LocaleManager {
    private static final LocaleManager instance = new LocaleManager();
    public final Store store = new Store();

    public static LocaleManager getInstance() {
        return instance;
    }

    public void setLocale(Locale locale) {
        store.locale = locale;
        apply(locale);
    }

    static void apply(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = AGApplication.appContext.getResources();
        // Copies the current configuration so that only the locale changes and every other setting
        // carries over.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** The locale last set. */
    public static final class Store {
        public Locale locale = Locale.getDefault();

        /** Sets the stored locale's region, script and variant ("" or null clears one) and applies it. */
        public void update(String region, String script, String variant) {
            // Builds from the stored locale and replaces only these three parts, so the language
            // stays: locale ru with region RU becomes ru_RU. An ill-formed value makes
            // Locale.Builder throw IllformedLocaleException before anything is stored or applied.
            locale = new Locale.Builder().setLocale(locale).setRegion(region).setScript(script).setVariant(variant).build();
            apply(locale);
        }
    }
}
