/*
 * Handles a dialog button press in one of three ways chosen by kind. Kind 0 leaves a WebActivity2
 * for the partners history screen. Kind 1 changes the current chat room's status in the local chat
 * database and refreshes the room. Any other kind opens the store page of a text-to-speech package
 * from the hotel and city entry screen. Each branch casts activity to its own class, so the kind
 * must match the activity that was passed.
 */
package app.listeners;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.ComponentActivity;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity2;
import com.cyrotia.audioguide.ui.activities.chat.ChatCommonParentActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPartnersHistoryActivity;

import java.util.Objects;

import logging.Logger;
import utils.NetworkUtils;

public final class ActivityInstallClickListener implements DialogInterface.OnClickListener {

   public final int kind;
   public final AGActionBarActivity activity;

   public ActivityInstallClickListener(AGActionBarActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch (this.kind) {
         case 0:
            WebActivity2 webActivity = (WebActivity2)this.activity;
            int noFlag = WebActivity2.NO_FLAG;
            Objects.requireNonNull(webActivity);
            // The application context starts the history screen, and finishing right after removes
            // the web screen from the back stack.
            webActivity.startActivity(new Intent(AGApplication.appContext, HotelInfoPartnersHistoryActivity.class));
            webActivity.finish();
            // Passing zero for both animation resources turns off the transition between the two
            // screens.
            webActivity.overridePendingTransition(0, 0);
            return;
         case 1:
            CustomHolderMessagesActivity messages = (CustomHolderMessagesActivity)this.activity;
            String lastRandomString = CustomHolderMessagesActivity.lastGeneratedRandomString;
            Objects.requireNonNull(messages);

            try {
               // Writes status 1 with "false" for this room. If this call or updateRoomStatus
               // throws, the catch logs the error and shows a generic error toast, and no cleanup
               // thread starts.
               messages.chatDb.changeChatRoomStatus(messages.chatRoom.id, 1L, "false");
               messages.updateRoomStatus(false);
               if (NetworkUtils.isNetworkAvailable()) {
                  ChatCommonParentActivity.startCleanupThread();
               }
            } catch (Exception e) {
               Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
               AGActionBarActivity.showToast(messages.getResources().getString(R.string.something_went_wrong));
            }

            return;
         default:
            ComponentActivity hotelEnterActivity = (HotelInfoHotelAndCityEnterActivity)this.activity;
            boolean dataReady = HotelInfoHotelAndCityEnterActivity.dataReady;
            Objects.requireNonNull(hotelEnterActivity);

            try {
               // Any result comes back to the activity's onActivityResult with request code 103.
               // When no app can open the store link, the error is only logged and the user sees
               // nothing.
               hotelEnterActivity.startActivityForResult(new Intent("android.intent.action.VIEW").setData(Uri.parse("market://details?id=com.google.android.tts")), 103);
            } catch (ActivityNotFoundException e) {
               Logger.error("HotelInfoHotelAndCityEnterActivity", "Failed ti install Google TTS from Google Play", e);
            }

      }
   }
}
