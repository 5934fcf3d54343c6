/*
 * Callback for a tapped search result, with its view, id, kind and item.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import com.cyrotia.mtg.model.mobile.ILabelledImage;

/** Receives a tapped search result with its kind: "poi", "node", "header" or "". */
public interface HotelItemListener {

    void onItemSelected(View view, String id, String kind, ILabelledImage item);
}
