/*
 * Supplies four shared button listeners, kinds 0 to 3, whose clicks change no state; the branch is
 * picked by kind alone.
 */
package app.listeners;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.QuestionsActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;

/**
 * Dismiss-only listener; each case merely reads a static field of its activity.
 */
public final class PlaceholderClickListenerGroup implements DialogInterface.OnClickListener {
   /**
    * These instances hold no state apart from kind, so each one can be attached to any number of
    * dialogs.
    */
   public static final PlaceholderClickListenerGroup questionsInstance = new PlaceholderClickListenerGroup(0);
   public static final PlaceholderClickListenerGroup chatInstance = new PlaceholderClickListenerGroup(1);
   public static final PlaceholderClickListenerGroup hotelInstance = new PlaceholderClickListenerGroup(2);
   /**
    * Kind 3 falls to the default branch, which behaves exactly like kind 2; so does any kind above
    * 3 or below 0.
    */
   public static final PlaceholderClickListenerGroup defaultInstance = new PlaceholderClickListenerGroup(3);

   public final int kind;

   /**
    * Any int is accepted here; values outside 0 to 2 take the default branch.
    */
   public PlaceholderClickListenerGroup(int kind) {
      this.kind = kind;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int i) {
      switch (this.kind) {
         case 0: {
            int questionIndex = QuestionsActivity.questionIndex;
            break;
         }
         case 1: {
            String lastRandomString = CustomHolderMessagesActivity.lastGeneratedRandomString;
            break;
         }
         case 2: {
            boolean dataReady = HotelInfoHotelAndCityEnterActivity.dataReady;
            break;
         }
         default: {
            boolean dataReady = HotelInfoHotelAndCityEnterActivity.dataReady;
         }
      }

   }
}
