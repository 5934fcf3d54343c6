package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

import androidx.cardview.widget.CardView;

import app.prefs.AppPreferences;
import utils.NetworkUtils;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.questions.QuestionsHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

/**
 * Mode 0 casts the activity to HotelInfoHotelAndCityEnterActivity and any other mode casts it to
 * HotelInfoInformationActivity. A different activity type throws ClassCastException.
 */
public final class ActivityDialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final AGActionBarActivity activity;

    public ActivityDialogClickListener(AGActionBarActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                HotelInfoHotelAndCityEnterActivity activity1 = (HotelInfoHotelAndCityEnterActivity) activity;
                // Below Android 11 the storage permission is requested first and
                // SendVideoClickListener continues. From Android 11 on, the hotel flow continues
                // here and returns.
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    activity1.requestPermissionsWithListener(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new SendVideoClickListener(activity1));
                } else {


                    if (activity1.statusIcon != null)
                        activity1.statusIcon.setImageResource(R.drawable.cancel);

                    AppData.getInstance().startTimerForHotel();
                    activity1.refreshSpinner();

                    String currentCity = AppPreferences.instance.getHotelCityId();
                    String currentDest  = AppPreferences.instance.getDestinationId();

                    // City view mode is used only when the destination and the hotel city are both
                    // this fixed id.
                    if( currentDest!=null && currentDest.equals(currentCity) && currentDest.equals("6013cb190c0ab3a3829adfdc")) {
                        activity1.initCityViewMode();
                    }

                    return;
                }
                break;
            }
            default : {
                HotelInfoInformationActivity activity1 = (HotelInfoInformationActivity) activity;
                String questDefinitionId = activity1.node.getId();
                // A node id such as "x-123" gives the quest definition id "123". With no dash, or
                // a dash only at position 0, the full id is kept.
                int dashPos = activity1.node.getId().lastIndexOf("-");
                if( dashPos > 0) {
                    questDefinitionId = activity1.node.getId().substring(dashPos+1);
                }
                QuestionsHelper.addToPrizeReceivedTable(questDefinitionId, "{}");
                if( NetworkUtils.isNetworkAvailable()) {
                    // The prize is always recorded locally first. It is sent to the server, with
                    // the full node id, only when online.
                    QuestionsHelper.sendPrizedReceivedToServer(activity1.node.getId());
                }
                CardView checkSelf  = activity1.findViewById(R.id.check_yourself_CV);
                if(checkSelf!=null)
                    checkSelf.setVisibility(View.GONE);
            }
        }
    }
}
