package font;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

/** The app's fonts from its font resources. */
public final class FontUtils {

    private FontUtils() {
    }

    public static Typeface getFont(Context context, int fontId) {
        return ResourcesCompat.getFont(context, fontId);
    }
}
