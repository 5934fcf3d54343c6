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
     * Opens the stored text through ActionUtils, using the display type the owning adapter has at
     * click time.
     */
    @Override
    public void onClick(View view) {
        Activity activity = holder.adapter.activity;
        ActionUtils.openLink(text, holder.adapter.displayType);
    }
}
