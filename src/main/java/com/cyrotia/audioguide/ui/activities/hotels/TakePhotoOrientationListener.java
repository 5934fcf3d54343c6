/*
 * Device orientation listener for the photo screen that samples the sensor at the normal rate and
 * passes each reported angle to the activity's handleOrientation. Angles run from 0 to 359
 * degrees, or ORIENTATION_UNKNOWN when the device lies flat.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public final class TakePhotoOrientationListener extends OrientationEventListener {
    public final HotelInfoTakePhotoActivity activity;

    public TakePhotoOrientationListener(HotelInfoTakePhotoActivity activity, Context ctx) {
        super(ctx, SensorManager.SENSOR_DELAY_NORMAL);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int i) {
        activity.handleOrientation(i);
    }
}
