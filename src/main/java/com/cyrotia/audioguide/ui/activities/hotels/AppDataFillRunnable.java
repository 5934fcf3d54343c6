/*
 * Runnable that refills the shared AppData container through JsonRequestHelper; the shared
 * INSTANCE uses kind 0.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.JsonRequestHelper;

public final class AppDataFillRunnable implements Runnable {

    public static final AppDataFillRunnable INSTANCE = new AppDataFillRunnable(0);

    public final int kind;

    public AppDataFillRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Every kind value, 0 or any other, makes the same call with both flags false.
        switch(kind) {
            case(0):
                JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), false, false);
                break;
            default:
                JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), false, false);
                break;
        }
    }
}
