/*
 * Popup dismiss handler for the route filter screen that tears down the filter UI and rolls the
 * filter state back to the saved copy. It clears the shown flag and the overlay, dismisses the
 * popup's window and drops the pending selection. It then writes the saved intersect setting and
 * search text back to this node's filter and copies the saved selection flags onto the live filter
 * items. Last, it refreshes the filter view when the device size and orientation allow.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.res.Configuration;
import android.widget.PopupWindow;

import app.hotels.filter.FilterEntry;
import app.hotels.filter.FilterItem;
import app.hotels.filter.FullScreenFilterPopup;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.FilterWrapper;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.util.List;

public final class RoutePopupDismissListener implements PopupWindow.OnDismissListener {
    public final HotelInfoRouteActivity activity;

    public RoutePopupDismissListener(HotelInfoRouteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        activity.filterShown = false;
        activity.setOverlayVisible(false);
        FullScreenFilterPopup popup = activity.filterPopup;
        if (popup != null) {
            popup.popupWindow.dismiss();
        }
        activity.filterSelection = null;
        // Precondition: the node filter map holds an entry for activity.nodeId, because get's
        // result is used with no null check.
        AppData.getInstance().getMapOfNodeFilters()
                .get(this.activity.nodeId)
                .setLatchIsIntersect(this.activity.latchIsIntersect);
        AppData.getInstance().getMapOfNodeFilters()
                .get(this.activity.nodeId)
                .setSearchWord(this.activity.searchText);
        // Restore the selection state of the filter items from the saved entries
        List<FilterItem> items = this.activity.getFilterItems();
        int i = 0;
        // Entries and items are matched by position, so both lists must hold the groups in the
        // same order, and each group's children in the same order too. For example, child 1 of
        // entry 2 sets the flag on child 1 of item 2.
        for (FilterEntry entry : this.activity.filterEntries) {
            if (entry.selected) {
                items.get(i).selected = true;
            } else {
                items.get(i).selected = false;
            }
            if (entry.getChildren().size() > 0) {
                int j = 0;
                for (FilterEntry child : entry.getChildren()) {
                    if (child.selected) {
                        items.get(i).getChildren().get(j).selected = true;
                    } else {
                        items.get(i).getChildren().get(j).selected = false;
                    }
                    j++;
                }
            }
            i++;
        }
        // Size class 0 always refreshes, class 1 refreshes only in portrait, and any other class
        // skips the refresh.
        if (AGActionBarActivity.
                deviceSizeClass == 0
                || (AGActionBarActivity.deviceSizeClass == 1
                    && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
            activity.refreshFilterView();
        }
    }
}
