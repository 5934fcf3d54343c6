/*
 * Chooses how to reach a partner from the extras. A branded code is first resolved to a partner
 * and a city. A city id goes straight to openPartner. With neither, the active cities are fetched
 * and listed. CitiesTask runs in parallel under the tag "placesRequest", and onPostExecute handles
 * that tag while passing every other tag to the parent. A tapped city comes back through
 * onItemClick, which stores its position in the static selectedIndex and opens cityPartnerId
 * there.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.url.UrlResolver;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import adapters.CityListAdapter;
import app.prefs.AppPreferences;

/**
 * Loads the partner a link names in its city (partnerIdFromWebLink with destinationIdFromWebLink,
 * or the branded code unifiedIdFromWebLink; an empty partner is the city's own). Without a city it
 * lists the active cities and loads the partner in the city tapped. The sub-partner extras go on to
 * the enter screen.
 */
public class HotelInfoStartPageLoadPartnerActivity extends HotelInfoParentForLoadPartnerActivity {

    /** The position of the city tapped last. */
    public static int selectedIndex = -1;

    /**
     * Kept so onItemClick can map a tapped id back to its position.
     */
    public CitiesContainer cities;
    /** The partner to open in the city tapped: "" for the city's own. */
    public String cityPartnerId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_info_start_page_load_partner);
        // A missing extras bundle becomes an empty one, so the lookups below return null or 0
        // instead of failing.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        // The welcome block keeps the height it had on the screen that opened this one.
        View welcome = findViewById(R.id.welcomeLL);
        // A missing height extra gives 0; requestLayout makes the changed height take effect.
        welcome.getLayoutParams().height = extras.getInt("heightOfWelcomeLL", 0);
        welcome.requestLayout();

        String unifiedId = extras.getString("unifiedIdFromWebLink");
        String cityId = extras.getString("destinationIdFromWebLink");
        String partnerId = extras.getString("partnerIdFromWebLink");
        if (unifiedId != null) {
            // A branded code is a short link of the site: it redirects to the partner's link.
            UrlResolver.resolveUrl(this, "https://site-one.example/" + unifiedId, (partner, city) -> {
                // A resolved city opens the partner there. A partner without a city goes to the
                // city list with that partner. Neither shows the "404" failure.
                if (city != null) openPartner(city, partner);
                else if (partner != null) showCities(partner);
                else onLoadFailed("404");
            });
        } else if (cityId != null) {
            openPartner(cityId, partnerId);
        } else {
            // A partner extra without a city is kept, through showCities, for whichever city is
            // tapped.
            showCities(partnerId);
        }
    }

    /** Lists the active cities; the partner (or, if none, the city's partner) of the one tapped opens. */
    public void showCities(String partnerId) {
        // null becomes "", so the tapped city opens its own partner.
        cityPartnerId = partnerId == null ? "" : partnerId;
        ((TextView) findViewById(R.id.loadPartnerTV)).setText(R.string.choose_city);
        // The body asks for active destinations with an empty id filter; the answer arrives in
        // onPostExecute under this tag.
        executeTaskInParallel(new CitiesTask(), "{\"withDestinationIds\":[],\"getActive\":\"true\"}", "placesRequest");
    }

    @Override
    public void onPostExecute(Object result, String tag) {
        if (!tag.equals("placesRequest")) {
            super.onPostExecute(result, tag);
            return;
        }
        @SuppressWarnings("unchecked")
        ResponseHolder<CitiesContainer> holder = (ResponseHolder<CitiesContainer>) result;
        // A null holder, any response code, or a missing response all count as a network failure.
        // A toast shows and the list stays as it was.
        if (holder == null || holder.getResponseCode() != null || holder.getResponse() == null) {
            AGActionBarActivity.showToast(getString(R.string.network_unavailable));
            return;
        }
        cities = holder.getResponse();
        RecyclerView list = findViewById(R.id.citiesRV);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new CityListAdapter(this, cities));
    }

    /** A city card was tapped (CityListAdapter): loads that city's partner. */
    public void onItemClick(View view, String cityId) {
        for (int i = 0; i < cities.size(); i++) {
            // No break, so with duplicate ids the last match wins. An id not in the list leaves
            // selectedIndex unchanged.
            if (cities.get(i).getId().equals(cityId)) selectedIndex = i;
        }
        // Opens even when the id was not found in cities.
        openPartner(cityId, cityPartnerId);
    }

    /** Opens the partner of a scan the user confirmed. */
    public void openScannedPartner(QRResponseDataHolder holder) {
        // A scan without a hotel id opens the city's own partner, the same "" convention as
        // cityPartnerId.
        partnerIdToOpen = holder.getHotelId() == null ? "" : holder.getHotelId();
        handleScanResponse(holder);
    }

    /** params[0] = the JSON body; answers the active cities in the app's language. */
    public static final class CitiesTask extends AGAsyncTask<Object, Object, Object> {
        @Override
        public Object doInBackground(Object[] params) {
            // The current language code is appended to the path. params[0] must be the String
            // body, or the cast fails.
            return HttpRequestHelper.sendHttpRequestForCities("https://site-two.example/rest/datapub/mobdestinations/"
                    + AppPreferences.instance.getCurrentLanguage(), (String) params[0]);
        }
    }
}
