/*
 * Handles gestures on the city picture switcher. A single tap dims it and opens the node at the
 * current index. A mostly horizontal fling steps the city picture forward or back and sets
 * manualSlide so sliding stops.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class HotelInfoSwipeGestureListener implements GestureDetector.OnGestureListener {
    public final HotelInfoHotelAndCityEnterActivity activity;


    public HotelInfoSwipeGestureListener(HotelInfoHotelAndCityEnterActivity activity) {
        this.activity = activity;
    }


    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming the down event lets the detector report the later tap or fling.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // fade city image switcher
        HotelInfoSwipeGestureListener.this.activity.cityImageSwitcher.setAlpha(0.5f);

        // open node view
        HotelInfoSwipeGestureListener.this.activity.openNodeAtIndex();

        return true;
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // vertical movement is too big
            if (Math.abs(e1.getY() - e2.getY()) > 250) {
                // More than 250 pixels of vertical travel rejects the fling as not horizontal.
                return false;
            }

            // swiping to the left
            if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 100) {
                // show next picture
                this.activity.cycleCityImage();
            }
            // swiping to the right
            else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 100) {
                // show previous picture
                this.activity.showPreviousSlide();
            } else {
                // too slow
                return true;
            }

            // don't rotate pictures further
            this.activity.manualSlide = true;
        } catch (Exception e) {
        }

        // Every fling within the vertical limit is reported as handled, including slow ones and
        // ones whose picture change threw.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

}
