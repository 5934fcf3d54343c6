/*
 * Dialog button listener whose behavior is picked by a fixed code, with shared instances for codes
 * 0, 1 and 2.
 */
package app.listeners;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;
import com.cyrotia.audioguide.ui.activities.hotels.SlideShowVideoHelpActivity;

public final class ButtonClickListener implements DialogInterface.OnClickListener {
    public static final ButtonClickListener FIRST = new ButtonClickListener(0);
    public static final ButtonClickListener SECOND = new ButtonClickListener(1);
    public static final ButtonClickListener THIRD = new ButtonClickListener(2);
    public final int code;

    public ButtonClickListener(int code) {
        this.code = code;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Each branch only copies a static field of another class into a local and leaves the
        // dialog as it is. Any code other than 0 or 1 takes the default branch.
        switch (code) {
            case 0:
                int state = DialogOwner.state;
                break;
            case 1:
                boolean z = HotelInfoHotelAndCityEnterActivity.dataReady;
                break;
            default:
                int i = SlideShowVideoHelpActivity.currentPage;
                break;
        }
    }
}
