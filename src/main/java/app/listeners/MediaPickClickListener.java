/*
 * Starts a capture flow picked by mediaType when the dialog button is pressed: "photo" takes a
 * picture, "video" starts video recording and "audio" opens the sound recorder with the stored
 * context. Matching is exact and case-sensitive, and any other value, null included, does nothing.
 */
package app.listeners;

import com.cyrotia.audioguide.AGApplication;
import android.content.Context;
import android.content.DialogInterface;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.util.Objects;

public final class MediaPickClickListener implements DialogInterface.OnClickListener {

   public final String mediaType;

   public final Context context;
   public final AGActionBarActivity activity;

   public MediaPickClickListener(AGActionBarActivity activity, String mediaType, Context context) {
      this.activity = activity;
      this.mediaType = mediaType;
      this.context = context;
   }

   @Override
   public final void onClick(DialogInterface dialog, int id) {
      AGActionBarActivity agActionBarActivity = this.activity;
      String accessKey = this.mediaType;
      Context context = this.context;
      LazySodiumAndroid sodium = AGApplication.lazySodium;
      // A null activity fails here with NullPointerException before mediaType is looked at.
      Objects.requireNonNull(agActionBarActivity);
      if ("photo".equals(accessKey)) {
         agActionBarActivity.capturePhoto();
      } else if ("video".equals(accessKey)) {
         agActionBarActivity.startVideoCapture();
      } else if ("audio".equals(accessKey)) {
         agActionBarActivity.showSoundRecorder(context);
      }
   }
}
