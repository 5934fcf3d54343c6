/*
 * Refreshes the shared app data container through JsonRequestHelper, with flags true and false, on
 * whichever thread runs it.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.JsonRequestHelper;

public final class DataRefreshRunnable implements Runnable {
    @Override
    public void run() {
        JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(),
                true, false);
    }
}
