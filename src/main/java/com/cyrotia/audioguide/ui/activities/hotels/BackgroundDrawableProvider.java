package com.cyrotia.audioguide.ui.activities.hotels;

/** A list callback of the route and coupon grids: it receives their item taps. */
public interface BackgroundDrawableProvider extends OnChatItemClickListener {
}
