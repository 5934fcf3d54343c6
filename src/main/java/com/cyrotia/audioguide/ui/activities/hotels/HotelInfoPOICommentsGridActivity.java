/*
 * Reuses the static grid of points, but a card tap opens the shared note panel on the user's
 * comment for that point instead of the point's own screen, and a scheduled update redraws the
 * cards.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import com.cyrotia.audioguide.data.AppData;

/** The points as cards, where a card opens the user's comment on that point for editing. */
public class HotelInfoPOICommentsGridActivity extends HotelInfoPOIStaticGridActivity {

    @Override
    public void onItemClick(View view, String id) {
        // The panel key "comment:<id>" keeps these notes apart from the journal notes that the
        // journal grid keys "journal:<id>".
        editPanel.bindPoi(AppData.getInstance().getPoiById(id), 1, "comment:" + id, 0);
        editPanel.setVisibility(View.VISIBLE);
    }

    /** Redraws the cards. */
    public void onScheduledUpdate() {
        adapter.notifyDataSetChanged();
    }
}
