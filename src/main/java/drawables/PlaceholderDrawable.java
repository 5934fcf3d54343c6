package drawables;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

/** A drawable of the app's resources, for the placeholders and overlays of lists. */
public final class PlaceholderDrawable {

    private PlaceholderDrawable() {
    }

    public static Drawable getDrawable(Resources resources, int id) {
        return ResourcesCompat.getDrawable(resources, id, null);
    }
}
