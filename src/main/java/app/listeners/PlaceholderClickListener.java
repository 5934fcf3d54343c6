/*
 * Supplies two shared button listeners, one per kind, whose clicks change no state.
 */
package app.listeners;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.QuestionsActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;

/**
 * Dismiss-only listener; each case merely reads a static field of its activity.
 */
public final class PlaceholderClickListener implements DialogInterface.OnClickListener {
   /**
    * kind is the only state, so one instance can serve any number of dialogs at once.
    */
   public static final PlaceholderClickListener questionsInstance = new PlaceholderClickListener(0);
   public static final PlaceholderClickListener hotelInstance = new PlaceholderClickListener(1);

   public final int kind;

   /**
    * Kind 0 takes the questions branch; every other value, including ones with no shared instance,
    * takes the hotel branch.
    */
   public PlaceholderClickListener(int kind) {
      this.kind = kind;
   }

   @Override
   public final void onClick(DialogInterface dialog, int id) {
      switch (this.kind) {
         case 0: {
            int questionIndex = QuestionsActivity.questionIndex;
            return;
         }
         default: {
            boolean dataReady = HotelInfoHotelAndCityEnterActivity.dataReady;
         }
      }
   }
}
