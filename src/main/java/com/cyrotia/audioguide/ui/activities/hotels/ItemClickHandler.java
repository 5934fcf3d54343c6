/*
 * Callback for a tapped list item; the pill editor uses the id to find the pill to edit.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

/** Receives a tap on a list item with the item's id. */
public interface ItemClickHandler {

    void onItemClick(View view, String id);
}
