/*
 * Dialog click listener with three actions picked by kind: kind 0 opens a store listing through a
 * market URI, kind 1 completes a downloaded in-app update, and any other kind opens the activity's
 * video.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;
import com.cyrotia.audioguide.ui.activities.hotels.SlideShowVideoHelpActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final int kind;

    /**
     * activity must be HotelInfoHotelAndCityEnterActivity for kind 1 and
     * SlideShowVideoHelpActivity for kinds other than 0 and 1, since those branches cast it.
     */
    public DialogActionListener(final Activity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        switch (kind) {
            case 0:
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.translate")));
                break;
            case 1:
                ((HotelInfoHotelAndCityEnterActivity) activity).appUpdateManager.completeUpdate();
                break;
            default:
                ((SlideShowVideoHelpActivity) activity).openVideo(((SlideShowVideoHelpActivity) activity).videoUri);
                break;
        }
    }
}
