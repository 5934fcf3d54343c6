/*
 * Select-all toggle inside the route filter popup for one filter group. The select-all button's
 * tag records which checkbox drawable it shows. A click flips every child entry of the group to
 * the opposite state, swaps the drawable and tag to match, and rebinds the popup's list so the
 * rows redraw.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import app.hotels.filter.FilterEntry;

import com.cyrotia.audioguide.spb.R;

public final class RouteSelectAllListener implements View.OnClickListener {
    public final HotelInfoRouteActivity activity;
    public final FilterEntry group;

    public RouteSelectAllListener(HotelInfoRouteActivity activity, FilterEntry group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public void onClick(View v) {
        Object tag = activity.filterPopup.selectAllButton.getTag();
        // A null tag makes the click do nothing.
        if (tag != null) {
            // The tag holds the checkbox drawable currently shown
            boolean allSelected = false;
            // Two tag forms count as selected: the checked drawable's resource path string, or its
            // resource id as an Integer, which is the form this method stores.
            if (tag instanceof String) {
                allSelected = ((String) tag).equals("res/drawable/ic_background_square_2.xml");
            }
            if (tag instanceof Integer && ((Integer) tag).intValue() ==
                    R.drawable.ic_background_square_2) {
                allSelected = true;
            }
            // Any other tag, including the unchecked drawable's id, counts as not all selected, so
            // the click selects every child.
            if (!allSelected) {
                for (FilterEntry fei : group.getChildren()) {
                    fei.selected = true;
                }
                activity.filterPopup.selectAllButton.setBackgroundResource(
                        R.drawable.ic_background_square_2);
                activity.filterPopup.selectAllButton
                        .setTag(R.drawable.ic_background_square_2);
            } else {
                for (FilterEntry fei : group.getChildren()) {
                    fei.selected = false;
                }
                activity.filterPopup.selectAllButton.setBackgroundResource(
                        R.drawable.ic_background_square);
                activity.filterPopup.selectAllButton
                        .setTag(R.drawable.ic_background_square);
            }
            // Setting the adapter again after notifyDataSetChanged makes the list rebuild its rows
            // from the updated entries.
            activity.filterPopup.adapter.notifyDataSetChanged();
            activity.filterPopup.listView
                    .setAdapter(activity.filterPopup.adapter);
        }
    }
}
