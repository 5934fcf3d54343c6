/*
 * Handles a dialog button press in one of two ways chosen by kind. Kind 0 opens the partners
 * history screen from a WebActivity2. Any other kind writes status 0 for the current chat room and
 * calls updateRoomStatus with true, the reverse of the values that kind 1 of
 * ActivityInstallClickListener writes.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity2;
import com.cyrotia.audioguide.ui.activities.chat.ChatCommonParentActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPartnersHistoryActivity;

import java.util.Objects;

import logging.Logger;
import utils.NetworkUtils;

public final class ChatStatusClickListener implements DialogInterface.OnClickListener {

   public final int kind;
   public final AGActionBarActivity activity;

   public ChatStatusClickListener(AGActionBarActivity activity, int kind) {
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
            webActivity.startActivity(new Intent(AGApplication.appContext, HotelInfoPartnersHistoryActivity.class));
            // Unlike ActivityInstallClickListener, this finishes the web activity's hostActivity,
            // not the web activity itself.
            webActivity.hostActivity.finish();
            webActivity.overridePendingTransition(0, 0);
            return;
         default:
            CustomHolderMessagesActivity messages = (CustomHolderMessagesActivity)this.activity;
            String lastRandomString = CustomHolderMessagesActivity.lastGeneratedRandomString;
            Objects.requireNonNull(messages);

            try {
               messages.chatDb.changeChatRoomStatus(messages.chatRoom.id, 0L, "false");
               messages.updateRoomStatus(true);
               // The cleanup thread starts only when a network is available; offline, only the
               // local database change and the room update take effect.
               if (NetworkUtils.isNetworkAvailable()) {
                  ChatCommonParentActivity.startCleanupThread();
               }
            } catch (Exception e) {
               // Reached when the database write or the room update throws; the user sees a
               // generic error toast and the cleanup thread is not started.
               Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
               AGActionBarActivity.showToast(messages.getResources().getString(R.string.something_went_wrong));
            }

      }
   }
}
