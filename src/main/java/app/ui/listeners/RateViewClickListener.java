/*
 * Any click on the attached view sets the RateView's rating to 3, whatever the current rating is.
 */
package app.ui.listeners;

import android.view.View;

import com.cyrotia.audioguide.ui.components.RateView;

public final class RateViewClickListener implements View.OnClickListener {
    public final RateView rateView;

    public RateViewClickListener (RateView rateView) {
        this.rateView = rateView;
    }

    @Override
    public void onClick(final View v) {
        rateView.setRating(3);
    }
}
