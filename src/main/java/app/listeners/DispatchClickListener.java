/*
 * Handles a dialog button press in one of four ways chosen by kind, with payload typed to match.
 * Kind 0 requests location permissions on a FastMapActivity with the extras Bundle. Kind 1 records
 * a chat user's status in the current room and shows the activated toast. Kind 2 restarts caching
 * for a chosen city. Any other kind checks the visitor's location on the services screen. Kind 2
 * works on download timers and progress maps shared through the AppData singleton, keyed by city
 * id and by the stored hotel id.
 */
package app.listeners;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ImageView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatCommonParentActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;
import com.cyrotia.mtg.model.misc.RegionLocation;

import java.util.Objects;
import java.util.Timer;

import logging.Logger;
import utils.NetworkUtils;
import app.prefs.AppPreferences;

public final class DispatchClickListener implements DialogInterface.OnClickListener {
   /**
    * A Bundle, a user key String, a city id String or a RegionLocation for kinds 0, 1, 2 and any
    * other kind; the casts fail with ClassCastException if the types do not match.
    */
   public final Object payload;

   public final int kind;
   public final AGActionBarActivity activity;

   public DispatchClickListener(AGActionBarActivity activity, Object payload, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.payload = payload;
   }

   @Override
   public final void onClick(DialogInterface dialog, int id) {
      switch (this.kind) {
         case 0:
            FastMapActivity mapActivity = (FastMapActivity)this.activity;
            Bundle extras = (Bundle)this.payload;
            boolean gpsRequested = FastMapActivity.isGpsRequested;
            // The permission outcome goes to a PermissionResultHandler holding the same activity
            // and extras.
            mapActivity.requestPermissionsWithListener(AGActionBarActivity.locationPermissions, new PermissionResultHandler(mapActivity, extras));
            return;
         case 1:
            CustomHolderMessagesActivity badOne = (CustomHolderMessagesActivity)this.activity;
            String badOneKey = (String)this.payload;
            String lastRandomString = CustomHolderMessagesActivity.lastGeneratedRandomString;
            Objects.requireNonNull(badOne);

            try {
               // Uses the current time in milliseconds with 0 and "false". A throw here skips the
               // success toast and the cleanup, and shows the generic error toast instead.
               badOne.chatDb.setRoomUserStatus(badOne.chatRoom.id, badOneKey, System.currentTimeMillis(), 0L, "false");
               AGActionBarActivity.showToast(badOne.getResources().getString(R.string.chat_user_was_activated));
               if (NetworkUtils.isNetworkAvailable()) {
                  ChatCommonParentActivity.startCleanupThread();
               }
            } catch (Exception e) {
               Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
               AGActionBarActivity.showToast(badOne.getResources().getString(R.string.something_went_wrong));
            }

            return;
         case 2:
            HotelInfoHotelAndCityEnterActivity hotelEnterActivity = (HotelInfoHotelAndCityEnterActivity)this.activity;
            String lastChosenCityId = (String)this.payload;
            boolean dataReady = HotelInfoHotelAndCityEnterActivity.dataReady;
            Objects.requireNonNull(hotelEnterActivity);
            // Timer.cancel discards the timer's pending tasks, and removing the entry makes a
            // later lookup for this city return null. With no timer stored, both steps are
            // skipped.
            Timer cityMapTimer = AppData.getInstance().getCheckDlsTimerForMap2().get(lastChosenCityId);
            if (cityMapTimer != null) {
               cityMapTimer.cancel();
               AppData.getInstance().getCheckDlsTimerForMap2().remove(lastChosenCityId);
            }

            Timer cityGuideTimer = AppData.getInstance().getCheckDlsTimer2().get(lastChosenCityId);
            if (cityGuideTimer != null) {
               cityGuideTimer.cancel();
               AppData.getInstance().getCheckDlsTimer2().remove(lastChosenCityId);
            }

            // Dropping this entry means a later lookup for this city finds no stored percentage.
            AppData.getInstance().getCitiesTotalPercents().remove(lastChosenCityId);
            // The hotel timer and hotel percentages are keyed by the hotel id from preferences,
            // not by the payload.
            String hotelId = AppPreferences.instance.getHotelId();
            Timer hotelCachingTimer = AppData.getInstance().getCheckDlsTimerForHotel2().get(hotelId);
            if (hotelCachingTimer != null) {
               hotelCachingTimer.cancel();
               AppData.getInstance().getCheckDlsTimerForHotel2().remove(hotelId);
            }

            AppData.getInstance().getHotelsPercents().remove(hotelId);
            // All old timers and progress entries for this city and hotel are gone by the time
            // caching starts here.
            hotelEnterActivity.startCityCaching(lastChosenCityId, hotelEnterActivity.bottomBar);
            ImageView rightButton = hotelEnterActivity.avatarView;
            // avatarView can be null, so the cancel icon is set only when it exists.
            if (rightButton != null) {
               rightButton.setImageResource(R.drawable.cancel);
            }

            AppData.getInstance().startTimerForHotel();
            hotelEnterActivity.refreshSpinner();
            return;
         default:
            HotelInfoServicesActivity servicesActivity = (HotelInfoServicesActivity)this.activity;
            RegionLocation rl = (RegionLocation)this.payload;
            HotelInfoServicesActivity.LocationState currentState = HotelInfoServicesActivity.locationState;
            servicesActivity.checkVisitorLocation(rl);
      }
   }
}
