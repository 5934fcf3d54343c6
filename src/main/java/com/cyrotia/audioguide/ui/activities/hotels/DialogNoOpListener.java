/*
 * Dialog button listener whose click reads the activity's static dataReady flag into a local and
 * returns without acting on it. Two shared instances exist: primary with kind 0 and secondary with
 * kind 1. Any kind other than 0 takes the second branch.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

public final class DialogNoOpListener implements DialogInterface.OnClickListener {
    public static final DialogNoOpListener primary = new DialogNoOpListener(0);
    public static final DialogNoOpListener secondary = new DialogNoOpListener(1);
    public final int kind;

    public DialogNoOpListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                boolean primaryReady = HotelInfoHotelAndCityEnterActivity.dataReady;
                return;
            default:
                boolean secondaryReady = HotelInfoHotelAndCityEnterActivity.dataReady;
                return;
        }
    }
}
