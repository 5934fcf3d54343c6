/*
 * Clears the scan activity's last scan result, then shows the localized scan-information message
 * through showMessage with 0 as the second argument.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.spb.R;

public final class QrScanInfoRunnable implements Runnable {

    public final HotelInfoQRScanActivity activity;

    public QrScanInfoRunnable(HotelInfoQRScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.lastScanResult = null;
        activity.showMessage(activity.getString(R.string.hotel_info_scan_information), 0);
    }
}
