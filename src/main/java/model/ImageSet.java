/*
 * A mutable holder for one Drawable, which stays null until it is set.
 */
package model;

import android.graphics.drawable.Drawable;

/** The picture of a route card. */
public class ImageSet {
    public Drawable image;
}
