/*
 * Dialog button listener picked by a fixed code, with shared instances for codes 0 through 6.
 */
package app.listeners;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoInformationActivity;
import com.cyrotia.audioguide.ui.activities.hotels.SlideShowCommentActivity;

import java.util.HashMap;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public static final DialogButtonListener FIRST = new DialogButtonListener(0);
    public static final DialogButtonListener SECOND = new DialogButtonListener(1);
    public static final DialogButtonListener THIRD = new DialogButtonListener(2);
    public static final DialogButtonListener FOURTH = new DialogButtonListener(3);
    public static final DialogButtonListener FIFTH = new DialogButtonListener(4);
    public static final DialogButtonListener SIXTH = new DialogButtonListener(5);
    public static final DialogButtonListener SEVENTH = new DialogButtonListener(6);
    /**
     * Set once at construction. The switch maps codes 0 to 5 to their own cases and every other
     * value to the default branch.
     */
    public final int code;

    public DialogButtonListener(int code) {
        this.code = code;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every branch only copies a static field of another activity class into a local and
        // leaves the dialog as it is. Codes 2, 3 and 4 read the same field. Code 6, any value
        // above 6 and any negative value all land in default.
        switch (code) {
            case 0: {
                int state = AGActionBarActivity.deviceSizeClass;
                break;
            }
            case 1: {
                String str = CustomHolderMessagesActivity.lastGeneratedRandomString;
                break;
            }
            case 2: {
                boolean z = HotelInfoHotelAndCityEnterActivity.dataReady;
                break;
            }
            case 3: {
                boolean z = HotelInfoHotelAndCityEnterActivity.dataReady;
                break;
            }
            case 4: {
                boolean z = HotelInfoHotelAndCityEnterActivity.dataReady;
                break;
            }
            case 5: {
                HashMap hashMap = HotelInfoInformationActivity.HTML_ENTITIES;
                break;
            }
            default: {
                int i = SlideShowCommentActivity.currentPage;
                break;
            }
        }
    }
}
