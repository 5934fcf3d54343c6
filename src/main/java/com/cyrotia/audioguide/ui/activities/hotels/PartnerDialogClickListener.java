/*
 * Dialog button handler that opens the data it was built with, in the way chosen by kind.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;

public final class PartnerDialogClickListener implements DialogInterface.OnClickListener {

    public final HotelInfoParentForLoadPartnerActivity activity;

    /**
     * Its required type depends on kind: a String for kind 0, a QRResponseDataHolder for any other
     * kind.
     */
    public final Object data;

    /**
     * Kind 0 needs a HotelInfoPartnersHistoryActivity and opens a hotel; any other kind needs a
     * HotelInfoStartPageLoadPartnerActivity and opens a scanned partner. Wrong types throw
     * ClassCastException on click.
     */
    public final int kind;

    public PartnerDialogClickListener(HotelInfoParentForLoadPartnerActivity activity, Object data, int kind) {

        this.activity = activity;

        this.data = data;

        this.kind = kind;

    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        Object someData;

        switch (kind) {

            case (0):
                HotelInfoParentForLoadPartnerActivity parentActivity = activity;
                HotelInfoPartnersHistoryActivity partnerActivity = (HotelInfoPartnersHistoryActivity)parentActivity;
                someData = data;
                partnerActivity.openHotel((String) someData);
                break;

            default:
                HotelInfoParentForLoadPartnerActivity loadPartnerActivity = activity;
                someData = data;
                ((HotelInfoStartPageLoadPartnerActivity)loadPartnerActivity).openScannedPartner((QRResponseDataHolder) someData);

                break;
        }

    }

}
