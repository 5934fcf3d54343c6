/*
 * Performs one background sync pass on the HandlerThread it is given. With a token and network, a
 * full chat sync runs when fewer than two hotels with an active chat exist, or when two or more
 * exist but the current hotel is not among the allowed chat hotels. The app data container is then
 * refilled in every case. The thread is quit at the end, even after an error, so each thread
 * serves a single pass.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.HandlerThread;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.ui.activities.chat.ChatHotel;
import com.cyrotia.audioguide.ui.activities.chat.HttpUtility;
import logging.Logger;
import app.prefs.AppPreferences;
import utils.NetworkUtils;

import java.util.List;

public final class HotelSyncRunnable implements Runnable {

    /**
     * The thread this runnable runs on; run quits it when the pass is done.
     */
    public final HandlerThread thread;

    public HotelSyncRunnable(HandlerThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        try {
            // check updation for hotels in thread
            if ((AppPreferences.instance.getHotelsWithActiveChatExist() < 2) && (!(HotelInfoPreferences.getToken().isEmpty())) && (NetworkUtils.isNetworkAvailable())) {
                try {
                    // synchronize
                    HttpUtility.ChatSyncTask hotelFullSyncTask = new HttpUtility.ChatSyncTask();
                    hotelFullSyncTask.call();
                } catch (Exception e) {
                    Logger.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
                }
            } else if ((AppPreferences.instance.getHotelsWithActiveChatExist() >= 2) && (!(HotelInfoPreferences.getToken().isEmpty())) && (NetworkUtils.isNetworkAvailable()) && (AppPreferences.instance.getHotelId() != null)) {
                try {
                    // synchronize when cur hotel has no chat
                    boolean curChatExist = false;
                    List<ChatHotel> tempChat = ChatDB.getInstance().getAllAllowedHotels();
                    for (ChatHotel hotel : tempChat) {
                        if (AppPreferences.instance.getHotelId().equals(hotel.id)) {
                            curChatExist = true;
                            break;
                        }
                    }
                    if (!curChatExist) {
                        HttpUtility.ChatSyncTask hotelFullSyncTask = new HttpUtility.ChatSyncTask();
                        hotelFullSyncTask.call();
                    }
                } catch (Exception e) {
                    Logger.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
                }
            }
            // synchronize regular hotel data
            JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), false, false);
        } catch (Exception e) {
            Logger.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
        } finally {
            // quitSafely stops the looper once the messages already due have run, so the thread
            // ends after this pass.
            thread.quitSafely();
        }
    }

}
