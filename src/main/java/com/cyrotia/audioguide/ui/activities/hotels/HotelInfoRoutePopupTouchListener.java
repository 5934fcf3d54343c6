/*
 * On the down event of a touch, builds a one-item popup menu and shows it anchored to the touched
 * view. The item's checkbox reflects the speech-always preference, and RouteMenuClickListener
 * handles taps on it.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import app.hotels.filter.ChatPopupMenu;
import app.prefs.AppPreferences;

public final class HotelInfoRoutePopupTouchListener implements View.OnTouchListener {
    public final HotelInfoRouteActivity activity;

    public HotelInfoRoutePopupTouchListener(HotelInfoRouteActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.startAnimation(AGActionBarActivity.alphaAnimation);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final int mapType = this.activity.screenType;

            // The icon size grows with screen type: 40 for type 0, 60 for type 1 and 80 for type
            // 2.
            final int popupWidth = 40 + mapType * 20;
            this.activity.popupMenu = new ChatPopupMenu(this.activity, mapType, false, R.layout.map_hotels_popup_menu, null);
            final AppPreferences appPreferences = AppPreferences.instance;
            // The item shows a checked box when isSpeechAlways is true and an unchecked one
            // otherwise.
            boolean muted = appPreferences.isSpeechAlways();

            this.activity.popupMenu.addItem(1, this.activity.getString(R.string.notify_poi),
                    muted ? R.drawable.box_checked_128_white : R.drawable.box_unchecked_128_white, popupWidth,
                    popupWidth, R.color.color_blue_popup_menu_transparent_2);

            this.activity.popupMenu.listener = new RouteMenuClickListener(this.activity);
            this.activity.popupMenu
                    .showWithBackground(v, this.activity.screenType, this.activity.getResources().getConfiguration().orientation,
                            R.color.color_blue_popup_menu_transparent_2);
        }

        // Returns false for every action, so the event is passed on rather than consumed.
        return false;
    }
}
