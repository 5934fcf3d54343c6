/*
 * Supplies three shared button listeners, kinds 0 to 2, whose clicks change no state.
 */
package app.listeners;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.QuestionsActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;

/**
 * Dismiss-only listener; each case merely reads a static field of its activity.
 */
public final class PlaceholderClickListenerSet implements DialogInterface.OnClickListener {
   /**
    * These instances hold no state apart from kind, so each one can be attached to any number of
    * dialogs.
    */
   public static final PlaceholderClickListenerSet questionsInstance = new PlaceholderClickListenerSet(0);
   public static final PlaceholderClickListenerSet hotelInstance = new PlaceholderClickListenerSet(1);
   /**
    * Kind 2 takes the default branch, which does the same as kind 1; any other unlisted kind does
    * too.
    */
   public static final PlaceholderClickListenerSet defaultInstance = new PlaceholderClickListenerSet(2);

   public final int kind;

   /**
    * Any int is accepted here; no range check is made.
    */
   public PlaceholderClickListenerSet(int kind) {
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
            boolean dataReady = HotelInfoHotelAndCityEnterActivity.dataReady;
            break;
         }
         default: {
            boolean dataReady = HotelInfoHotelAndCityEnterActivity.dataReady;
         }
      }
   }
}
