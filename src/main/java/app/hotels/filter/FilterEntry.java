/*
 * A plain holder for one filter entry; selected is flipped in place by the grid that shows it.
 */
package app.hotels.filter;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A copy of a filter item for the full-screen filter popup, with its children one level deep;
 * the popup's choices go back to the filter items when it closes.
 */
public class FilterEntry {

    public String id;
    public String title;
    public boolean selected;
    public String type;
    public Drawable icon;
    /**
     * The list is created once and handed out as is by getChildren, so callers add children to it
     * directly.
     */
    private final List<FilterEntry> children = new ArrayList<>();

    public FilterEntry(String id, String title, boolean selected, String type) {
        this.id = id;
        this.title = title;
        this.selected = selected;
        this.type = type;
    }

    public List<FilterEntry> getChildren() {
        return children;
    }

    /** The entry's icon; null for the popup's default one. */
    public Drawable getIcon(ImageView view, HashMap selectionMap) {
        // Both arguments are ignored, and the stored icon, possibly null, is returned.
        return icon;
    }
}
