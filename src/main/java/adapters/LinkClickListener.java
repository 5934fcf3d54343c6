package adapters;

import android.app.Activity;
import android.view.View;

import utils.ActionUtils;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

/**
 * Opens the given url through ActionUtils, passing the current device size class.
 */
public final class LinkClickListener implements View.OnClickListener {

    public final HotelPoiGridAdapter.PoiViewHolder holder;
    public final String url;

    @Override
    public void onClick(View v) {
        Activity activity = holder.adapter.activity;
        ActionUtils.openLink(url, AGActionBarActivity.deviceSizeClass);
    }

    public LinkClickListener(HotelPoiGridAdapter.PoiViewHolder holder, String url) {
        this.holder = holder;
        this.url = url;
    }
}
