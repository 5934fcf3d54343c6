/*
 * Handles the route screen's chat popup menu; only item 1 acts, toggling the always-speech
 * preference and its checkbox icon.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import app.hotels.filter.ChatPopupMenu;
import app.hotels.filter.ChatPopupMenuItem;
import app.prefs.AppPreferences;
import com.cyrotia.audioguide.spb.R;

public final class RouteMenuClickListener implements ChatPopupMenu.ChatPopupMenuItemListener {
    public final HotelInfoRouteActivity activity;

    public RouteMenuClickListener(final HotelInfoRouteActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(final ChatPopupMenuItem item, final View anchor) {
        switch (item.id) {
            case 1:
                final boolean alwaysSpeech = AppPreferences.instance.isSpeechAlways();
                AppPreferences.instance.setSpeechAlways(!alwaysSpeech);
                // The icon follows the old value: if speech was always on, it is now off and the
                // unchecked box is shown.
                this.activity.popupMenu.setItemIcon(1, alwaysSpeech ? R.drawable.box_unchecked_128_white : R.drawable.box_checked_128_white);
                this.activity.popupMenu.adapter.notifyDataSetChanged();
                // After the notify, the adapter is set again on the RecyclerView, which rebinds
                // every row with the new icon.
                this.activity.popupMenu.recyclerView.setAdapter(this.activity.popupMenu.adapter);
                break;
        }
        // Returns true for every item, including ids that have no case.
        return true;
    }
}
