/*
 * Runs one deferred UI action chosen by taskId on a target fixed at construction, casting the
 * target to the type each case expects; ids 0 to 8 are handled and any other id does nothing. The
 * cases invoke a banner callback, tear down a call session, refresh chat and hotel screens, toggle
 * spinners, show an error toast or start a city download, and a mismatched target fails with
 * ClassCastException in run().
 */
package app.tasks;

import android.view.View;

import app.peer.CallSession;

import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatImageLoadListener;
import com.cyrotia.audioguide.ui.activities.chat.ChatStartActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;

import kotlin.jvm.internal.Intrinsics;

import app.prefs.AppPreferences;

/**
 * Runs one action picked by taskId, with target cast to that case's type.
 */
public final class UiActionTask implements Runnable {

    public final int taskId;
    public final Object target;

    public UiActionTask(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0: {
                BannerClickListener this$0 = (BannerClickListener) target;
                // Throws NullPointerException for a null target before the callback runs.
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                this$0.callback.invoke();
            }
            break;
            case 1: {
                CallSession session = (CallSession) target;
                // Closes the session's connection first, then clears the images on both the local
                // and the remote surface views.
                session.connectionHolder.connection.close(1000, null);
                session.activity.localSurfaceView.clearImage();
                session.activity.remoteSurfaceView.clearImage();
            }
            break;
            case 2:
                AGActionBarActivity.refreshUnreadSign((AGActionBarActivity) target);
                break;
            case 3:
                ChatStartActivity.populateHotelList((ChatStartActivity) target);
                break;
            case 4:
                //show spinner
                CustomHolderMessagesActivity v = (CustomHolderMessagesActivity) target;
                // Without a spinner layout nothing is shown; spinnerText is used unchecked, so it
                // must exist whenever the layout does.
                if (v.spinnerLayout != null) {
                    v.spinnerLayout.setVisibility(View.VISIBLE);
                    v.spinnerLayout.invalidate();
                    //show text near spinner
                    v.spinnerText.setText(v.getResources().getString(R.string.chat_compress));
                    v.spinnerText.invalidate();
                }
                break;
            case 5:
                ChatImageLoadListener.hideLoadingView((ChatImageLoadListener) target);
                break;
            case 6:
                // Shows the generic error toast on the activity that owns the request callback.
                app.prefs.PreferenceWriteHelper.showToast(((CustomHolderMessagesActivity.RequestCallback) target).outer, R.string.something_went_wrong);
                break;
            case 7: {
                String selectedCity = (String) target;
                boolean isRunning = HotelInfoHotelAndCityEnterActivity.isRunning;
                // Here the target is a city name string; the download uses the destination
                // language saved in AppPreferences.
                JsonRequestHelper.downloadCityBasesAndFiles(selectedCity, AppPreferences.instance.getDestinationLanguage());
            }
            break;
            case 8:
                HotelInfoServicesActivity.hideSpinner((HotelInfoServicesActivity) target);
                break;
        }

    }
}
