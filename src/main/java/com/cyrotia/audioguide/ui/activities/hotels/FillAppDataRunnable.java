/*
 * Runnable that refills the shared AppData container through JsonRequestHelper, passing true and
 * then false as its two flag arguments.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.JsonRequestHelper;

public final class FillAppDataRunnable implements Runnable {
    @Override
    public void run() {
        JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), true, false);
    }
}
