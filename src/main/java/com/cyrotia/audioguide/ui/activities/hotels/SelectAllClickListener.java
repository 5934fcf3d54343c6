/*
 * Select-all toggle for a filter group: if every child is selected it clears them all, otherwise
 * it selects them all. It then shows the clear button only when items are selected and rebinds the
 * list.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import app.hotels.filter.FilterItem;
import app.hotels.filter.FilterPopupMenu;

public final class SelectAllClickListener implements View.OnClickListener {
    public final FilterItem selectionModel;
    public final FilterPopupMenu viewHolder;

    public SelectAllClickListener(final FilterItem selectionModel, final FilterPopupMenu viewHolder) {
        this.selectionModel = selectionModel;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(final View anchor) {
        // With no children, shouldClearAll stays true, so nothing is changed and the clear button
        // is hidden.
        boolean shouldClearAll = true;
        for (final FilterItem singleSelectionModel : this.selectionModel.getChildren()) {
            if (!singleSelectionModel.selected) {
                shouldClearAll = false;
                break;
            }
        }

        for (final FilterItem singleSelectionModel : this.selectionModel.getChildren()) {
            if (shouldClearAll) {
                singleSelectionModel.selected = false;
                continue;
            }
            singleSelectionModel.selected = true;
        }

        // The button is visible after a select-all and hidden after a clear-all, matching the new
        // state.
        if (!shouldClearAll) {
            this.viewHolder.clearButton.setVisibility(View.VISIBLE);
        } else {
            this.viewHolder.clearButton.setVisibility(View.GONE);
        }
        this.viewHolder.adapter.notifyDataSetChanged();
        this.viewHolder.listView.setAdapter(this.viewHolder.adapter);
    }
}
