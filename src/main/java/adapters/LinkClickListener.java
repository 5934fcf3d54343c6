package adapters;

import android.app.Activity;
import android.view.View;

import utils.ActionUtils;

/**
 * Shows the image info of a card through ActionUtils, as the other info badges do.
 */
public final class LinkClickListener implements View.OnClickListener {

    public final HotelPoiGridAdapter.PoiViewHolder holder;
    public final String url;

    @Override
    public void onClick(View v) {
        Activity activity = holder.adapter.activity;
        ActionUtils.showInfo(activity, url);
    }

    public LinkClickListener(HotelPoiGridAdapter.PoiViewHolder holder, String url) {
        this.holder = holder;
        this.url = url;
    }
}
