/*
 * Turns gestures on the hotel-and-city entry screen into actions. A single tap dims the background
 * switcher and, when containLayout is set, the visible back-picture views, then opens the hotel
 * section. A mostly horizontal fling steps to the next or previous image and sets skipCityRotation
 * so pictures stop rotating on their own.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrotia.audioguide.spb.R;

public final class HotelInfoGestureListener implements GestureDetector.OnGestureListener {
    public final HotelInfoHotelAndCityEnterActivity activity;


    public HotelInfoGestureListener(HotelInfoHotelAndCityEnterActivity activity) {
        this.activity = activity;
    }


    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true for the down event lets the GestureDetector go on to report taps and
        // flings for this gesture.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // fade background image switcher
        this.activity.backgroundSwitcher.setAlpha(0.5f);

        // fade back picture views
        if (activity.containLayout) {
            LinearLayout pictureShadowLL = (LinearLayout) activity
                    .findViewById(R.id.backPictureShadowLL);
            // Each view is dimmed only if it exists in the current layout and is visible.
            if (pictureShadowLL != null && pictureShadowLL.getVisibility() == View.VISIBLE) {
                pictureShadowLL.setAlpha(0.10f);
            }

            ImageView backPictureIV = (ImageView) activity.findViewById(R.id.backPictureIV);
            if (backPictureIV != null && backPictureIV.getVisibility() == View.VISIBLE) {
                backPictureIV.setAlpha(0.50f);
            }
        }

        // open page
        activity.openHotelSection();

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // vertical movement is too big
            if (Math.abs(e1.getY() - e2.getY()) > 250) {
                return false;
            }

            // swiping to the left
            if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 100) {
                // show next image
                HotelInfoHotelAndCityEnterActivity.showNextImage(this.activity);
            }
            // swiping to the right
            else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 100) {
                // show previous image
                HotelInfoHotelAndCityEnterActivity.showPreviousImage(this.activity);
            } else {
                // too slow
                return true;
            }

            // don't rotate pictures further
            this.activity.skipCityRotation = true;

            return true;
        } catch (Exception e) {
        }

        // Reached when the image switch throws; the exception is swallowed and the fling still
        // counts as handled.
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
