package adapters;

import android.app.Activity;
import android.view.View;

import utils.ActionUtils;

public final class LinkClickListener2 implements View.OnClickListener {

    public final HotelServicesAdapter.HotelServiceViewHolder holder;
    public final String text;

    public LinkClickListener2(HotelServicesAdapter.HotelServiceViewHolder holder, String text) {
        this.holder = holder;
        this.text = text;
    }

    /**
     * Shows the stored image info through ActionUtils, as the other info badges do.
     */
    @Override
    public void onClick(View view) {
        Activity activity = holder.adapter.activity;
        ActionUtils.showInfo(activity, text);
    }
}
