/*
 * onCreate passes the cityId extra, with an empty partner, to openPartner; a missing extra closes
 * the screen at once. The static reloadRequired flag is consumed by the next loadPartner that
 * builds a backend request.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;

import com.cyrotia.audioguide.data.hotels.QRData;
import com.cyrotia.audioguide.spb.R;

/**
 * Enters the city of the cityId extra: registers the device if needed, confirms the city with the
 * backend (a new stay after setReloadRequired), stores it and opens the enter screen, handing on
 * showCityInUpperContainer and autoReturnToCitiesList.
 */
public class HotelInfoStartPageLoadMultiCityActivity extends HotelInfoParentForLoadPartnerActivity {

    /**
     * Static, so a value set before this screen starts reaches the next instance. Opening a stored
     * city offline returns before the flag is cleared, so it stays set.
     */
    private static boolean reloadRequired;

    /** The next city entered starts a new stay. */
    public static void setReloadRequired(boolean value) {
        reloadRequired = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_info_start_page_load_partner);
        String cityId = getIntent().getStringExtra("cityId");
        if (cityId == null) {
            finish();
            return;
        }
        openPartner(cityId, "");
    }

    /** Confirms the city alone: the current partner stays. Offline, a city confirmed before opens as it was stored. */
    @Override
    public void loadPartner(String cityId, String partnerId) {
        // Cleared before either path, so no earlier partner id is carried into this load.
        partnerIdToOpen = null;
        String[] stored = getStoredCityOffline(cityId);
        if (stored != null) {
            openStoredCity(cityId, stored);
            return;
        }
        QRData data = new QRData(cityId, null);
        // confirmState is set to 0 only when a reload was asked for; otherwise QRData keeps its
        // constructor's value.
        if (reloadRequired) data.confirmState = 0;
        reloadRequired = false;
        loadPartnerByQr(new LoadCallback(), data, "scan");
    }
}
