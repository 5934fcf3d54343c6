/*
 * Dialog button listener that, for any button, passes the QR response held since the dialog was
 * built to the scan activity's handleQrResult.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;

public final class QrResultDialogClickListener implements DialogInterface.OnClickListener {

    public final HotelInfoQRScanActivity activity;
    public final QRResponseDataHolder resultHolder;

    public QrResultDialogClickListener(HotelInfoQRScanActivity activity, QRResponseDataHolder resultHolder) {
        this.activity = activity;
        this.resultHolder = resultHolder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.handleQrResult(resultHolder);
    }
}
