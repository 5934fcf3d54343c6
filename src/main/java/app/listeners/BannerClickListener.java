/*
 * Implements BannerView.Listener and keeps a final reference to the BannerActivity it was created
 * for.
 */
package app.listeners;

import com.cyrotia.audioguide.ui.activities.BannerActivity;

import views.BannerView;

public final class BannerClickListener implements BannerView.Listener {

    public final BannerActivity activity;

    public BannerClickListener(BannerActivity activity) {
        this.activity = activity;
    }
}
