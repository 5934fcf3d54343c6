/*
 * Handles a dialog button press in one of two ways chosen by kind. Kind 0 asks the activity for
 * location permissions and passes the outcome to a MediaPermissionListener. Any other kind turns a
 * scanned QR value into a partner load on the start page. The meaning of text and payload depends
 * on kind, so whoever builds the listener must pair each kind with matching argument types.
 */
package app.listeners;

import com.cyrotia.audioguide.AGApplication;
import android.content.Context;
import android.content.DialogInterface;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.QRData;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoParentForLoadPartnerActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageLoadPartnerActivity;

import java.util.Objects;

public final class ActionClickListener implements DialogInterface.OnClickListener {
   /**
    * A Context for kind 0 and a QRResponseDataHolder for every other kind; a mismatched type fails
    * with ClassCastException only when the button is pressed.
    */
   public final Object payload;

   /**
    * The access key for kind 0; otherwise the scanned QR value that becomes the first QRData
    * argument.
    */
   public final String text;

   public final int kind;
   public final AGActionBarActivity activity;

   public ActionClickListener(AGActionBarActivity activity, String text, Object payload, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.text = text;
      this.payload = payload;
   }

   @Override
   public final void onClick(DialogInterface dialog, int id) {
      switch (this.kind) {
         case 0:
            AGActionBarActivity agActionBarActivity = this.activity;
            String accessKey = this.text;
            Context context = (Context)this.payload;
            LazySodiumAndroid sodium = AGApplication.lazySodium;
            Objects.requireNonNull(agActionBarActivity);
            agActionBarActivity.requestPermissionsWithListener(AGActionBarActivity.locationPermissions, new MediaPermissionListener(agActionBarActivity, accessKey, context));
            return;
         default:
            // Any non-zero kind lands here, so activity must then be a
            // HotelInfoStartPageLoadPartnerActivity.
            HotelInfoStartPageLoadPartnerActivity startPageLoadPartnerActivity = (HotelInfoStartPageLoadPartnerActivity)this.activity;
            String badOneValue = this.text;
            QRResponseDataHolder badOneValueData = (QRResponseDataHolder)this.payload;
            int selectedIndex = HotelInfoStartPageLoadPartnerActivity.selectedIndex;
            Objects.requireNonNull(startPageLoadPartnerActivity);
            QRData qrData = new QRData(badOneValue, badOneValueData.hotelId);
            // Set before loadPartnerByQr is called, so the flag is already in place while the load
            // runs.
            AppData.getInstance().setSkipAskingAfterScan(true);
            HotelInfoParentForLoadPartnerActivity.LoadCallback loadPartnerJQR = new HotelInfoParentForLoadPartnerActivity.LoadCallback();
            startPageLoadPartnerActivity.loadPartnerByQr(loadPartnerJQR, qrData, "scan");
      }
   }
}
