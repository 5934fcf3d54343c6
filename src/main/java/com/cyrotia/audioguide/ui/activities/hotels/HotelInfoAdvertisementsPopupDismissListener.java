/*
 * When the advertisements filter popup closes, compares each child filter's current selected flag
 * with the activity's initialSelection snapshot, matched by position. Only when at least one flag
 * differs does it refresh the filter panel's list and call applyFilters on the activity.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.widget.PopupWindow;

import java.util.List;

import app.hotels.filter.FilterItem;

public final class HotelInfoAdvertisementsPopupDismissListener implements PopupWindow.OnDismissListener {
    public final HotelInfoAdvertisementsGridActivity activity;
    public final FilterItem filterItem;


    public HotelInfoAdvertisementsPopupDismissListener(HotelInfoAdvertisementsGridActivity activity, FilterItem item) {
        this.activity = activity;
        this.filterItem = item;
    }


    @Override
    public void onDismiss() {
        // Without a snapshot there is nothing to compare against, so dismissing leaves the layout
        // and filters as they are.
        if (activity.initialSelection == null) {
            return;
        }
        boolean rebuild = false;
        int i = 0;
        List<FilterItem> list = this.filterItem.getChildren();
        for (FilterItem child : list) {
            Boolean flag = activity.initialSelection.get(i);
            // True when the two flags differ. For example, a child now selected whose snapshot
            // entry is false starts the rebuild and ends the scan at once.
            if (child.selected && !flag || !child.selected && flag) {
                rebuild = true;
                break;
            }
            i++;
        }

        // selection was changed, rebuild layout
        if (rebuild) {
            activity.filterPanel.adapter.notifyDataSetChanged();
            activity.filterPanel.listView.setAdapter(activity.filterPanel.adapter);
            activity.applyFilters();
        }
    }
}
