/*
 * A callback for taps in lists, with one method for each kind of item; every method has an empty
 * default, so an implementer overrides only the taps it handles and the others are ignored.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

/** Receives taps on the items of the app's lists; a screen implements the ones its lists send. */
public interface OnChatItemClickListener {

    default void onItemClick(View view, String id) {
    }

    default void onCouponClick(View view, String couponCode) {
    }

    default void onCityItemClicked(View view, String selectedTag) {
    }

    default void onTermsPressed(View view) {
    }

    default void openNotification(View view, String id) {
    }

    default void onChatItemClick(View view, String id) {
    }

    default void onPartnerAction(View view, String id) {
    }
}
