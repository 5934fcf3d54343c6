/*
 * Flips the selected flag of a tapped filter item and then asks the panel adapter to redraw. The
 * panel's clear button is shown while some child of filterItem is selected and hidden when none
 * is.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import java.util.List;

import app.hotels.filter.FilterItem;
import app.hotels.filter.FilterPopupMenu;

public final class HotelInfoFilterItemToggleListener implements FilterPopupMenu.FilterSelectListener {
    public final FilterItem filterItem;
    public final FilterPopupMenu filterPanel;


    public HotelInfoFilterItemToggleListener(FilterItem filterItem, FilterPopupMenu filterPanel) {
        this.filterItem = filterItem;
        this.filterPanel = filterPanel;
    }


    @Override
    public void onFilterSelected(FilterItem selectedItem) {
        boolean hasAnySelected = false;

        // On deselect, the flag is cleared before the scan. If this was the only selected child,
        // the scan finds none and the button is hidden.
        if (selectedItem.selected) {
            selectedItem.selected = false;

            final List<FilterItem> list = this.filterItem.getChildren();
            for (FilterItem s : list) {
                if (s.selected) {
                    hasAnySelected = true;
                    this.filterPanel.clearButton.setVisibility(View.VISIBLE);
                    break;
                }
            }

            if (!hasAnySelected) {
                this.filterPanel.clearButton.setVisibility(View.GONE);
            }

        } else {
            // Selecting means at least one item is now selected, so the button is shown without
            // scanning.
            selectedItem.selected = true;
            this.filterPanel.clearButton.setVisibility(View.VISIBLE);
        }

        this.filterPanel.adapter.notifyDataSetChanged();
    }
}
