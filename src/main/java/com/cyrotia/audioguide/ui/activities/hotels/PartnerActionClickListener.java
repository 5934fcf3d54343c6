/*
 * Dialog button handler that passes its two stored strings to loadPartner, calling it through the
 * activity's HotelInfoParentForLoadPartnerActivity type.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

public final class PartnerActionClickListener implements DialogInterface.OnClickListener {

    public final HotelInfoPartnersHistoryActivity activity;

    /**
     * The two values go to loadPartner in order, as its first and second arguments.
     */
    public final String firstValue;

    public final String secondValue;

    public PartnerActionClickListener(HotelInfoPartnersHistoryActivity activity, String firstValue, String secondValue) {
        this.activity = activity;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        ((HotelInfoParentForLoadPartnerActivity)activity).loadPartner(firstValue, secondValue);

    }

}
