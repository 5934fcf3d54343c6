/*
 * Checks TouchImageView2's double-tap zoom through a ZoomGestureListener. A 200 by 100 bitmap is
 * fitted into a 400 by 400 area, then two double taps move currentZoom to maxZoom and back to
 * minZoom.
 */
package com.cyrotia.audioguide.ui.adapters.hotels;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adapters.ZoomGestureListener;

@RunWith(RobolectricTestRunner.class)
public class TouchImageView2Test {

    @Test
    public void doubleTapZoomsInThenBackOut() {
        TouchImageView2 view = new TouchImageView2(RuntimeEnvironment.getApplication(), null);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // The view has no size of its own here, so the image is fitted to a 400 by 400 area before
        // any zoom.
        view.fitImage(400, 400);
        ZoomGestureListener doubleTap = new ZoomGestureListener(view);

        // The event is null, so the toggle cannot depend on where the tap landed.
        doubleTap.onDoubleTap(null);
        // A delta of zero requires the exact limit values.
        assertEquals(view.maxZoom, view.currentZoom, 0f);
        doubleTap.onDoubleTap(null);
        assertEquals(view.minZoom, view.currentZoom, 0f);
    }
}
