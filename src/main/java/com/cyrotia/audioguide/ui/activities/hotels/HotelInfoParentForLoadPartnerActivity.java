/*
 * Loads a partner or a city for subclass screens. The device is registered anonymously first when
 * needed ("R_A"). The city is then confirmed with the backend ("scan"), the city and chosen
 * partner are written to preferences, and a background content refresh starts before the enter
 * screen opens. Both requests return through onPostExecute, keyed by tag. partnerIdToOpen carries
 * the choice across the asynchronous round trip. Offline, a city stored earlier is reopened from
 * its citiesData record without any request.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.QRData;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolder;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.workers.SubscribeWorkerUserMessages;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import app.prefs.AppPreferences;
import logging.Logger;
import utils.NetworkUtils;

/**
 * The base of the screens that load a partner or a city: the device is registered first when it
 * has no token yet (R_A), the backend confirms the city and names its partner ("scan"), the city
 * and partner are stored as the start page stores them and the enter screen opens.
 */
public abstract class HotelInfoParentForLoadPartnerActivity extends BaseHotelActivity<Object, Object, Object> {

    private static final String TAG = "HotelInfoParentForLoadPartnerActivity";

    /** The partner to open with the confirmed city: "" for the one the backend names, null for none. */
    public String partnerIdToOpen;

    /** A name of ten random lowercase letters for a worker thread. */
    public static String getHandlerThreadName() {
        // The name only needs to be distinct enough for a debug label; there are 26^10 possible
        // names.
        Random random = new Random();
        StringBuilder sb = new StringBuilder(10);
        for (int i = 0; i < 10; i++) {
            sb.append((char) ('a' + random.nextInt(26)));
        }
        return sb.toString();
    }

    /** Opens the partner (or, with an empty id, the city's partner), registering the device first if needed. */
    public void openPartner(String cityId, String partnerId) {
        // Simulates the positive button of the login dialog, so the same path runs as when the
        // user confirms. A null partner becomes "", meaning the city's own partner.
        new PartnerLoginClickListener(this, cityId, partnerId == null ? "" : partnerId).onClick(null, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Confirms the city with the backend; the answer comes back under "scan". Offline, a city
     * confirmed before opens as it was stored, with a partner of the history as the current hotel.
     */
    public void loadPartner(String cityId, String partnerId) {
        // This must be set before the request, because handleScanResponse reads it when the answer
        // arrives.
        partnerIdToOpen = partnerId == null ? "" : partnerId;
        String[] stored = getStoredCityOffline(cityId);
        String partner = AppPreferences.instance.getStringMap("partnersData").get(partnerIdToOpen);
        // The offline shortcut needs both the stored city record and a stored record for the
        // requested partner. Otherwise the backend is asked, which fails when the device is
        // offline.
        if (stored != null && partner != null) {
            setCurrentPartner(partnerIdToOpen, partner);
            openStoredCity(cityId, stored);
            return;
        }
        // The QRData receives the caller's partnerId unchanged, which may still be null.
        loadPartnerByQr(new LoadCallback(), new QRData(cityId, partnerId), "scan");
    }

    public void loadPartnerByQr(LoadCallback callback, QRData data, String tag) {
        executeTask(callback, data, tag);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPostExecute(Object result, String tag) {
        if (tag.equals("R_A")) {
            // The pair built by DeviceRegistrationTask: the token answer and the untouched
            // "cityId|partnerId" string.
            Object[] answer = (Object[]) result;
            ResponseHolder<TokenHolder> holder = (ResponseHolder<TokenHolder>) answer[0];
            // A non-null response code marks a failed request even when a body is present.
            if (holder == null || holder.getResponseCode() != null || holder.getResponse() == null) {
                onLoadFailed(holder == null ? null : holder.getResponseCode());
                return;
            }
            // The token is stored before loadPartner runs again, because LoadCallback reads it
            // from preferences for the scan request.
            HotelInfoPreferences.storeToken(holder.getResponse().getToken());
            HotelInfoPreferences.storeUserId(holder.getResponse().getUserId());
            try {
                // A failure to queue the message subscription is only logged and does not stop the
                // partner loading.
                FirebaseService.enqueueWorker(SubscribeWorkerUserMessages.class);
            } catch (Exception e) {
                Logger.error(TAG, "Exception!!!", e);
            }
            // This rebuilds partnersData from the registration answer before loadPartner reads it
            // for the offline check.
            AGActionBarActivity.buildPartnersData(holder.getResponse().getDownloadPartners());
            // The request carried "cityId|partnerId" (PartnerLoginClickListener).
            String[] ids = ((String) answer[1]).split("\\|", -1);
            loadPartner(ids[0], ids[1]);
            return;
        }
        ResponseHolder<Object> holder = (ResponseHolder<Object>) result;
        if (holder == null || holder.getResponseCode() != null || holder.getResponse() == null) {
            onLoadFailed(holder == null ? null : holder.getResponseCode());
            return;
        }
        // Tags other than "scan" that reach here successfully are ignored.
        if (tag.equals("scan")) {
            handleScanResponse((QRResponseDataHolder) holder.getResponse());
        }
    }

    /** The backend refused or could not be reached (code "404": no such city). */
    public void onLoadFailed(String responseCode) {
        // Any code other than "404", including null for no answer at all, gives the generic
        // message. The screen closes either way.
        AGActionBarActivity.showToast(getString("404".equals(responseCode) ? R.string.partner_not_found : R.string.something_went_wrong));
        finish();
    }

    /**
     * Stores the confirmed city (citiesData: name@@language@@password@@logo@@stayId@@appLanguage),
     * the partners of the history (partnersData) and the partner to open as the current hotel, then
     * opens the enter screen.
     */
    public void handleScanResponse(QRResponseDataHolder response) {
        storeCity(response.getDestinationId(), response.getDestinationName(), response.getDestinationLanguage(),
                response.getDestinationPassword(), response.getDestinationImage(), response.getUserStayId());

        String partnerId = null;
        if (partnerIdToOpen != null) {
            // An empty id means the partner the backend names for this city.
            partnerId = partnerIdToOpen.isEmpty() ? response.getHotelId() : partnerIdToOpen;
            // A partner loaded again leaves the list of removed ones.
            Map<String, String> removed = AppPreferences.instance.getStringMap("removedPartners");
            // Removing the id and saving the map back keeps a partner the user removed earlier
            // from staying hidden after it is loaded again.
            removed.remove(partnerId);
            AppPreferences.instance.setMap(removed, "removedPartners");
        }
        Map<String, String> partners = AGActionBarActivity.buildPartnersData(response);
        // If the chosen partner is not among the partners just rebuilt, the backend's hotel is
        // used instead.
        if (partnerId != null && partners.get(partnerId) == null) {
            partnerId = response.getHotelId();
        }
        String partner = partnerId == null ? null : partners.get(partnerId);
        // With no matching record, the current hotel in preferences is left as it was.
        if (partner != null) {
            setCurrentPartner(partnerId, partner);
        }
        openEnterScreen();
    }

    /** The partner of its partnersData record (name@@language@@password@@logo@@time@@cityId@@...) becomes the current hotel. */
    private void setCurrentPartner(String partnerId, String partner) {
        // Field 4 (time) is not used. Without a -1 limit, trailing empty fields are dropped by
        // split.
        String[] fields = partner.split("@@");
        AppPreferences.instance.setHotelId(partnerId);
        AppPreferences.instance.setHotelName(fields[0]);
        AppPreferences.instance.setHotelLanguage(fields[1]);
        AppPreferences.instance.setHotelPassword(fields[2]);
        AppPreferences.instance.setHotelImage(fields[3]);
        AppPreferences.instance.setHotelCityId(fields[5]);
        // Subscribes only after the new hotel id is stored.
        FirebaseService.subscribe();
    }

    /** Offline, the citiesData record of a city confirmed before; null online or when none is stored. */
    public String[] getStoredCityOffline(String cityId) {
        String stored = AppPreferences.instance.getStringMap("citiesData").get(cityId);
        // The -1 limit keeps empty fields. "Rome@@it@@@@logo@@@@en" gives six entries, with empty
        // password and stay id, so openStoredCity can index 0 to 4.
        return NetworkUtils.isNetworkAvailable() || stored == null ? null : stored.split("@@", -1);
    }

    /** Offline: the city as it was stored when it was confirmed (its citiesData record); its content comes from its downloaded base. */
    public void openStoredCity(String cityId, String[] record) {
        // record[5], the language the record was stored under, is not reused; storeCity writes the
        // current app language again.
        storeCity(cityId, record[0], record[1], record[2], record[3], record[4]);
        openEnterScreen();
    }

    private void storeCity(String cityId, String name, String language, String password, String image, String stayId) {
        Map<String, String> citiesData = AppPreferences.instance.getStringMap("citiesData");
        // The sixth field records the app language at the moment of storing, next to the five city
        // values.
        citiesData.put(cityId, name + "@@" + language + "@@" + password + "@@" + image + "@@" + stayId
                + "@@" + AppPreferences.instance.getCurrentLanguage());
        AppPreferences.instance.setMap(citiesData, "citiesData");
        // Besides the citiesData history, the city becomes the current destination.
        AppPreferences.instance.setDestinationId(cityId);
        AppPreferences.instance.setRealDestinationName(name);
        AppPreferences.instance.setDestinationLanguage(language);
        AppPreferences.instance.setDestinationPassword(password);
        AppPreferences.instance.setDestinationImage(image);
        AppPreferences.instance.setStayId(stayId);
    }

    /** The partner's and city's content loads on its own thread while the enter screen opens. */
    private void openEnterScreen() {
        // The updated flag is cleared before the refresh thread starts.
        AppData.getInstance().setWasContainerUpdated(false);
        HandlerThread fill = new HandlerThread(getHandlerThreadName());
        fill.start();
        // The refresh runs on its own looper thread, so the enter screen can open without waiting
        // for the content.
        new Handler(fill.getLooper()).post(new DataRefreshRunnable());
        AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());

        Map<String, Object> params = new HashMap<>();
        params.put("startGetFullCouchJson", true);
        params.put("setLastIdToNull", true);
        // What the opener asked of the enter screen goes on to it.
        for (String key : new String[] {"showCityInUpperContainer", "autoReturnToCitiesList"}) {
            // A missing boolean extra is passed on as false, so the enter screen always receives
            // both keys.
            params.put(key, getIntent().getBooleanExtra(key, false));
        }
        for (String key : new String[] {"subPartnerCityId", "subPartnerHotelId"}) {
            // String extras are passed on only when present.
            if (getIntent().getStringExtra(key) != null) params.put(key, getIntent().getStringExtra(key));
        }
        openActivity(".hotels.HotelInfoHotelAndCityEnterActivity", params);
        finish();
        // Called after finish so that the screen closes without a transition animation.
        overridePendingTransition(0, 0);
    }

    /** params[0] = {DeviceForm, "cityId|partnerId"}; answers {ResponseHolder of TokenHolder, "cityId|partnerId"}. */
    public static final class DeviceRegistrationTask extends AGAsyncTask<Object, Object, Object> {
        @Override
        public Object doInBackground(Object[] params) {
            // request[1] travels back unchanged, so onPostExecute knows which city and partner to
            // resume after registering.
            Object[] request = (Object[]) params[0];
            return new Object[] {HttpRequestHelper.sendHttpRequest("https://site-two.example/rest/auth/registerAnonym",
                    request[0], TokenHolder.class), request[1]};
        }
    }

    /** params[0] = QRData; answers the confirmed city and the user's partners. */
    public static final class LoadCallback extends AGAsyncTask<Object, Object, Object> {
        @Override
        public Object doInBackground(Object[] params) {
            // The token must already be stored, either from before or by the "R_A" branch of
            // onPostExecute.
            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            return HttpRequestHelper.sendHttpRequest("https://site-two.example/rest/qrresolver/validateWithConfirmation",
                    params[0], QRResponseDataHolder.class);
        }
    }
}
