/*
 * Supplies a Drawable through its single method, getDrawable2.
 */
package app.listeners;

import android.graphics.drawable.Drawable;

public interface DrawableProvider {
    Drawable getDrawable2();
}
