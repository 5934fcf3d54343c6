/*
 * Holds a filter entry's state for a popup: identity, title, on/off flag, look (background, icon
 * and icon size) and the POI ids it covers, with a nested list of sub-entries that callers fill
 * through getChildren.
 */
package app.hotels.filter;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** One entry of a filter popup: a category that is on (selected) or off, with its sub-entries. */
public class FilterItem {

    public String id;
    public String title;
    public boolean selected;
    public String type;
    /** The row's background; 0 for the popup's own colour. */
    public int backgroundResId;
    /**
     * Four times the static dpSizePixels as it stands when the item is built, so a later change to
     * that value leaves existing items at their old size.
     */
    public int iconSize = AGActionBarActivity.dpSizePixels * 4;
    public Drawable icon;
    public List<String> poiIds = new ArrayList<>();
    private final List<FilterItem> children = new ArrayList<>();

    public FilterItem(String id, String title, boolean selected) {
        this.id = id;
        this.title = title;
        this.selected = selected;
    }

    /**
     * Returns the live list, not a copy, so adding to it adds sub-entries.
     */
    public List<FilterItem> getChildren() {
        return children;
    }

    /** The entry's icon; null for the popup's default one. */
    public Drawable getIcon(ImageView view, HashMap selectionMap) {
        return icon;
    }
}
