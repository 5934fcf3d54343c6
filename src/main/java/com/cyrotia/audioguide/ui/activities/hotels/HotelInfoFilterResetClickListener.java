/*
 * Clears the selected flag on every child of filterItem, hides the clear button and makes the
 * filter list redraw.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import java.util.List;

import app.hotels.filter.FilterItem;
import app.hotels.filter.FilterPopupMenu;

public final class HotelInfoFilterResetClickListener implements View.OnClickListener {
    public final FilterItem filterItem;
    public final FilterPopupMenu filterPanel;

    public HotelInfoFilterResetClickListener(FilterItem filterItem, FilterPopupMenu filterPanel) {
        this.filterItem = filterItem;
        this.filterPanel = filterPanel;
    }

    @Override
    public void onClick(View v) {
        List<FilterItem> list = this.filterItem.getChildren();
        for (FilterItem child : list) {
            child.selected = false;
        }

        this.filterPanel.clearButton.setVisibility(View.GONE);
        this.filterPanel.adapter.notifyDataSetChanged();
        // Assigning the adapter again after the change notice makes the ListView rebuild its rows
        // from scratch.
        this.filterPanel.listView.setAdapter(this.filterPanel.adapter);
    }
}
