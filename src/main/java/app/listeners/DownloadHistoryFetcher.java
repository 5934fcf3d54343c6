/*
 * Shared task that fetches the user's download history. It sets the stored hotel token on the
 * request helper and sends the current language as the only parameter. When the response holds a
 * non-empty partner list, it wraps the list in a QRResponseDataHolder and passes it to
 * AGActionBarActivity.buildPartnersData. Any exception or error is logged and not rethrown.
 */
package app.listeners;

import app.prefs.AppPreferences;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity2;
import com.cyrotia.mtg.model.misc.DownloadPartnerInfo;
import com.cyrotia.mtg.model.misc.QRCodeData;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import logging.Logger;

import java.util.HashMap;
import java.util.List;

public final class DownloadHistoryFetcher implements Runnable {
    /**
     * A single instance is enough because run keeps no state between calls.
     */
    public static final DownloadHistoryFetcher INSTANCE = new DownloadHistoryFetcher();

    @Override
    public void run() {
        int i = WebActivity2.NO_FLAG;

        try {
            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            HashMap params = new HashMap<>();
            params.put("language", AppPreferences.instance.getCurrentLanguage());
            ResponseHolder response = HttpRequestHelper.sendHttpRequest("https://travel-app.example/rest/auth/getDownloadHistory", params, QRCodeData.class);
            // Each level of the response is checked for null. A null or empty list means
            // buildPartnersData is not called.
            if (response != null && response.getResponse() != null && ((QRCodeData) response.getResponse()).getDownloadPartnerHistory() != null) {
                List<DownloadPartnerInfo> partnersIns = ((QRCodeData) response.getResponse()).getDownloadPartnerHistory();
                if (partnersIns != null && !partnersIns.isEmpty()) {
                    QRResponseDataHolder holder = new QRResponseDataHolder();
                    holder.setDownloadPartnerHistory(partnersIns);
                    AGActionBarActivity.buildPartnersData(holder);
                }
            }
        } catch (Exception | Error e) {
            Logger.error("WebActivity2", "Exception!!!", e);
        }
    }
}
