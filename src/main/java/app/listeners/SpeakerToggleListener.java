/*
 * Dialog button listener picked by a fixed code, with shared instances for codes 0 to 3.
 * CallDialogTask uses code 0 as the cancel button of the call dialog.
 */
package app.listeners;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;

public final class SpeakerToggleListener implements DialogInterface.OnClickListener {
    public static final SpeakerToggleListener FIRST = new SpeakerToggleListener(0);
    public static final SpeakerToggleListener SECOND = new SpeakerToggleListener(1);
    public static final SpeakerToggleListener THIRD = new SpeakerToggleListener(2);
    public static final SpeakerToggleListener FOURTH = new SpeakerToggleListener(3);
    public final int code;

    public SpeakerToggleListener(int code) {
        this.code = code;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Codes 0 and 2 dismiss the dialog. Code 1, code 3 and any other value only copy a static
        // field into a local, and this method does not dismiss the dialog for them.
        switch (code) {
            case 0:
                dialog.dismiss();
                break;
            case 1: {
                String str = CustomHolderMessagesActivity.lastGeneratedRandomString;
                break;
            }
            case 2: {
                boolean z = HotelInfoHotelAndCityEnterActivity.dataReady;
                dialog.dismiss();
                break;
            }
            default: {
                boolean z = HotelInfoHotelAndCityEnterActivity.dataReady;
                break;
            }
        }
    }
}
