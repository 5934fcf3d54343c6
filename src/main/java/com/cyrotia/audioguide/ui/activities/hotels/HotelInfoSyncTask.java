/*
 * Runs once on a background HandlerThread: it may start a chat sync, then refills the shared app
 * data container, then stops its own thread. A sync is tried only when a token is set and the
 * network is up. If getHotelsWithActiveChatExist is below 2, the sync runs. At 2 or more, it runs
 * only when a hotel id is selected and that id is not among the allowed hotels from ChatDB.
 * Exceptions are logged rather than thrown.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.HandlerThread;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.ui.activities.chat.ChatHotel;
import com.cyrotia.audioguide.ui.activities.chat.HttpUtility;

import app.prefs.AppPreferences;

import java.util.List;

import logging.Logger;
import utils.NetworkUtils;

public final class HotelInfoSyncTask implements Runnable {
    public final HandlerThread thread;

    public HotelInfoSyncTask(HandlerThread thread1) {
        this.thread = thread1;
    }

    @Override
    public final void run() {
        try {

            if (AppPreferences.instance.getHotelsWithActiveChatExist() < 2 &&
                    !HotelInfoPreferences.getToken().isEmpty() &&
                    NetworkUtils.isNetworkAvailable()
            ) {
                // Sync errors are caught here so that the container refill below still runs.
                try {
                    new HttpUtility.ChatSyncTask().call();
                } catch (Exception e) {
                    Logger.error("HotelInfoPOIBusinessActivity", "Exception!!!", e);
                }
            } else if (AppPreferences.instance.getHotelsWithActiveChatExist() >= 2 &&
                    !HotelInfoPreferences.getToken().isEmpty() &&
                    NetworkUtils.isNetworkAvailable() &&
                    AppPreferences.instance.getHotelId() != null
            ) {

                try {
                    List<ChatHotel> currenthotels = ChatDB.getInstance().getAllAllowedHotels();
                    // stays true while the selected hotel is not among the allowed ones
                    boolean isSelectedHotelinList = true;
                    for (ChatHotel ch : currenthotels) {
                        if (AppPreferences.instance.getHotelId().equals(ch.id)) {
                            isSelectedHotelinList = false;
                            break;
                        }
                    }
                    if (isSelectedHotelinList) {
                        new HttpUtility.ChatSyncTask().call();
                    }

                } catch (Exception e) {
                    Logger.error("HotelInfoPOIBusinessActivity", "Exception!!!", e);
                }
            }

            // Runs whether or not a sync happened or failed.
            JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), true, false);

        } catch (Exception e) {
            Logger.error("HotelInfoPOIBusinessActivity", "Exception!!!", e);
        } finally {
            // In finally, so the looper is ended even when the refill throws and the thread does
            // not outlive this single run.
            this.thread.quitSafely();
        }
    }
}
