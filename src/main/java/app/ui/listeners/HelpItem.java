/*
 * An immutable tutorial step whose constructor packs the per-class radii and an offsets table into
 * three Integer triples.
 */
package app.ui.listeners;

import java.util.ArrayList;
import java.util.List;

/**
 * A step of the map's tutorial: the view it points at, its title and text, and by device size
 * class (0 phone, 1 small tablet, 2 tablet) the tip's {corner radius, x offset, y offset} in dp.
 */
public class HelpItem {

    public final int viewId;
    public final int titleResId;
    public final int textResId;
    public final List<Integer[]> sizesByDeviceClass = new ArrayList<>();

    public HelpItem(int viewId, int radiusPhone, int radiusSmallTablet, int radiusTablet, int[][] offsets, int titleResId, int textResId) {
        this.viewId = viewId;
        this.titleResId = titleResId;
        this.textResId = textResId;
        int[] radii = {radiusPhone, radiusSmallTablet, radiusTablet};
        // offsets must have three rows of at least two values each. With radii 8, 10 and 12 and
        // offsets {{0,4},{2,6},{3,8}}, the tablet entry at index 2 becomes {12, 3, 8}.
        for (int i = 0; i < radii.length; i++) {
            sizesByDeviceClass.add(new Integer[]{radii[i], offsets[i][0], offsets[i][1]});
        }
    }
}
