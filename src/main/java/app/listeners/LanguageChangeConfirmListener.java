/*
 * Yes-handler for the language change dialog. For a non-empty language it sets servicesLoaded to
 * 0, applies the language to the activity and the locale manager, then starts the multi-city start
 * page with the new language and the destination id as extras.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;

import app.locale.LocaleManager;
import app.prefs.AppPreferences;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageLoadMultiCityActivity;

import java.util.Locale;

public final class LanguageChangeConfirmListener implements DialogInterface.OnClickListener {
    public final AGActionBarActivity activity;
    public final String newLanguage;

    public LanguageChangeConfirmListener(AGActionBarActivity activity, String newLanguage) {
        this.activity = activity;
        this.newLanguage = newLanguage;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A null or empty language leaves everything unchanged and starts no activity.
        if (this.newLanguage != null && !this.newLanguage.isEmpty()) {
            AppData.getInstance().setServicesLoaded(0L);
            activity.setLanguage(this.newLanguage);
            // The locale is built from the current language read back from preferences after
            // setLanguage, not from newLanguage directly.
            LocaleManager.getInstance().setLocale(new Locale(AppPreferences.instance.getCurrentLanguage()));
            LocaleManager.getInstance().store.update("", null, "");
            Intent intent = new Intent(activity, HotelInfoStartPageLoadMultiCityActivity.class);
            intent.putExtra("newLang", this.newLanguage);
            intent.putExtra("cityId", AppPreferences.instance.getDestinationId());
            activity.startActivity(intent);
        }

    }
}
