package app.tasks;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.AgreementLoader;
import com.cyrotia.audioguide.ui.activities.chat.ChatImageLoadListener;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIBusinessActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;

/**
 * Runs one of several small UI actions on a target, selected by {@code kind}. Kind 0, a Fragment
 * internal, is left out, and kind 2, which nothing posts and whose AppData member exists nowhere.
 */
public final class ActionRunnable implements Runnable
{
    public final int kind;
    public final Object target;

    public ActionRunnable( final Object target, final int kind ) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch ( this.kind )
        {
            case 1: {
                final BannerClickListener bannerClickListener = ( BannerClickListener ) this.target;
                bannerClickListener.callback.invoke();
                return;
            }
            case 3: {
                ( ( AGActionBarActivity ) this.target ).updateBottomToolbar( null );
                return;
            }
            case 4: {
                AgreementLoader.hideSpinner( ( AgreementLoader ) this.target );
                return;
            }
            case 5: {
                CustomHolderMessagesActivity.hideSpinner( ( CustomHolderMessagesActivity ) this.target );
                return;
            }
            case 6: {
                final ChatImageLoadListener chatImageLoadListener = (ChatImageLoadListener) this.target;
                if ( chatImageLoadListener.activity.spinnerLayout != null ) {
                    chatImageLoadListener.activity.spinnerLayout.setVisibility( 8 );
                    chatImageLoadListener.activity.spinnerLayout.invalidate();
                }
                app.prefs.PreferenceWriteHelper.showToast( chatImageLoadListener.activity, R.string.something_went_wrong );
                return;
            }
            case 7: {
                ( ( HotelInfoPOIActivity ) this.target ).startAutoScroll();
                return;
            }
            case 8: {
                ( ( HotelInfoPOIBusinessActivity ) this.target ).scrollImagesAuto();
                return;
            }
            default: {
                HotelInfoServicesActivity.onScheduledUpdate( ( HotelInfoServicesActivity ) this.target );
            }
        }
    }
}
