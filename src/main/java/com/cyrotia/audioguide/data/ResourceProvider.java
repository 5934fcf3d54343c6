/*
 * Gives the app's strings in a language other than the device's, parses JSON streams, builds the
 * paths of a destination's offline files and fetches media images into views or map markers. Each
 * string lookup builds a context for the wanted locale on that call. The image methods give
 * AppData a receiving view, and AppData either returns the image at once or later pushes it into
 * that view. All offline paths start at NetworkUtils.getStoragePath(), and the map file lives
 * inside the graph folder, so the two path builders must stay in step.
 */
package com.cyrotia.audioguide.data;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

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

    /**
     * Made eagerly and shared by all callers; the class keeps no state of its own.
     */
    private static final ResourceProvider INSTANCE = new ResourceProvider();

    public static ResourceProvider getInstance() {
        return INSTANCE;
    }

    /** The string in the app's current language (AppPreferences.getCurrentLanguage()). */
    public static String getStringForCurrentLocale(int id) {
        // Goes through getAnotherLocaleResource with a Locale built from the stored language code,
        // using the application context so that no screen has to be passed in.
        return INSTANCE.getAnotherLocaleResource(AGApplication.appContext, id, new Locale(AppPreferences.instance.getCurrentLanguage()));
    }

    public String getAnotherLocaleResource(Context context, int id, Locale locale) {
        // The copy leaves the context's own configuration untouched; only the derived context
        // below sees the new locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // A context made from the changed configuration resolves resources for that locale, so a
        // locale of "de" gives the German value of id, with the usual Android fallback when that
        // language has no value.
        return context.createConfigurationContext(configuration).getResources().getString(id);
    }

    /** Reads the JSON of the stream as type; the stream is left open. */
    public <T> T parseJson(InputStream in, Class<T> type) {
        // A new Gson on each call; the reader decodes the bytes as UTF-8 whatever the device
        // default is.
        return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
    }

    /** The folder of a destination's offline walking and transit graph. */
    public static String getLocalGraphHopperPath(String destinationId) {
        // Example: destination "abc" gives "<storage>/abc_13-gh".
        return NetworkUtils.getStoragePath() + "/" + destinationId + "_13-gh";
    }

    /** A media image when it is at hand, else null while it is fetched for the next call. */
    public Drawable getDrawableResourceByNameFromMedia(String name) {
        return AppData.getInstance().getBackgroundImageByName2(name, null, null, true, true, false, null);
    }

    public Drawable getDrawableResourceByNameFromMedia(String name, ImageSwitcher switcher, int width, int height, Activity activity) {
        // Passes no caption, caption view or banner and a text size of 0, so only the switcher
        // changes when the image arrives.
        return getDrawableResourceByNameFromMedia(name, switcher, width, height, activity, null, null, null, 0);
    }

    /**
     * A media image for an image switcher: the image at hand, or null while it is fetched. A fetched
     * image is shown in the switcher, with the caption (underlined, at textSize) in captionView and
     * the banner made visible.
     */
    public Drawable getDrawableResourceByNameFromMedia(String name, final ImageSwitcher switcher, int width, int height,
                                                       Activity activity, final String caption, final TextView captionView,
                                                       final View banner, final float textSize) {
        // The receiver is never put on screen; overriding setImageDrawable turns it into a
        // callback that sends whatever image AppData delivers to the switcher and the caption
        // views.
        ImageView receiver = new ImageView(activity) {
            @Override
            public void setImageDrawable(Drawable drawable) {
                // Without a switcher there is nowhere to show the image, and a null drawable is
                // ignored so the switcher keeps its current picture.
                if (switcher == null || drawable == null) return;
                switcher.setImageDrawable(drawable);
                if (captionView != null && caption != null) {
                    SpannableString content = new SpannableString(caption);
                    // The span runs from 0 to the full length, so the whole caption is underlined.
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    captionView.setText(content);
                    captionView.setTextSize(textSize);
                }
                // Only a GONE banner is shown; an INVISIBLE one is left as it is.
                if (banner != null && banner.getVisibility() == View.GONE) banner.setVisibility(View.VISIBLE);
            }
        };
        return AppData.getInstance().getBackgroundImageByName2(name, null, receiver, true, true, true, null);
    }

    /** The database of the user's local quiz records (the prizes received). */
    public static String getLocalQuestionsInfoDBPath() {
        return NetworkUtils.getStoragePath() + "/localQuestionsInfo.db";
    }

    /**
     * A media image into the view: the image when at hand, else the spinner while it is fetched
     * (the view shows the image once it comes); null without a name.
     */
    public Drawable getDrawableWithGlide(Activity activity, String name, ImageView view) {
        // Returns before touching the view, so a null or empty name leaves the view's current
        // picture in place.
        if (name == null || name.isEmpty()) return null;
        Drawable drawable = AppData.getInstance().getImageByName(name, view, activity, AppData.getSpinner(), true);
        // Sets the returned drawable at once, whether spinner or image, so the view never stays
        // blank while it waits.
        view.setImageDrawable(drawable);
        return drawable;
    }

    /** The destination's offline vector map (MBTiles), inside its graph folder. */
    public static String getlocalMapPath() {
        // Uses the destination stored in AppPreferences.
        return getlocalMapPath(app.prefs.AppPreferences.instance.getDestinationId());
    }

    public static String getlocalMapPath(String destinationId) {
        // Example: destination "abc" gives "<storage>/abc_13-gh/abc.mbtiles".
        return getLocalGraphHopperPath(destinationId) + "/" + destinationId + ".mbtiles";
    }

    /**
     * A POI's map marker: the red pin at the marker size when selected (style 2), at two thirds
     * of it otherwise; a small dot while the map is zoomed out (style 3).
     */
    public Drawable provideDrawableSignForMarker(poi.PoiItem poi, Context context, int style) {
        android.content.res.Resources resources = context.getResources();
        // Style 3 returns the drawable unscaled.
        if (style == 3) return resources.getDrawable(com.cyrotia.audioguide.spb.R.drawable.ic_micro_poi);
        android.graphics.Bitmap pin = ((android.graphics.drawable.BitmapDrawable) resources.getDrawable(com.cyrotia.audioguide.spb.R.drawable.redpinshadowed)).getBitmap();
        int size = (int) resources.getDimension(com.cyrotia.audioguide.spb.R.dimen.map_marker_selected_size);
        // Integer maths: a selected size of 48 px gives 32 px for every style other than 2.
        if (style != 2) size = size * 2 / 3;
        return new android.graphics.drawable.BitmapDrawable(resources,
                android.graphics.Bitmap.createScaledBitmap(pin, size, size * pin.getHeight() / pin.getWidth(), true));
    }
}
