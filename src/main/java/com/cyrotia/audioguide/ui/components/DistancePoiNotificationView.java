/*
 * Shows a strip above the map that says whether distances, or routes on FastMapActivity, are
 * counted from the chosen distance POI or from GPS, and offers a button to switch between the two.
 * updateView reads the distance POI and the calc-from-POI flag from the AppData singleton. It sets
 * the caption, button icon and button text, and registers a click handler. The handler flips the
 * flag, tells distancePoiChangeListener and calls updateView again to redraw.
 * setDistancePoiChangeListener has to be called before the button can be clicked, because onClick
 * calls the listener directly.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.mobile.LatLng;

import app.ui.listeners.DistancePoiChangeListener;
import poi.PoiItem;
import utils.NetworkUtils;

public class DistancePoiNotificationView extends LinearLayout {

    public LinearLayout mainLayout;
    public TextView captionTextView;
    public LinearLayout buttonLayout;
    public ImageView buttonImageView;
    public TextView buttonTextView;

    public DistancePoiNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The two-argument inflate attaches the inflated layout to this view, so the findViewById
        // calls below search it.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.distance_poi_notification_layout, this);

        // In the layout preview the child lookups are skipped and the fields stay null.
        if (isInEditMode()) {
            return;
        }
        mainLayout = findViewById(R.id.mainLayout);
        captionTextView = findViewById(R.id.captionTextView);

        buttonLayout = findViewById(R.id.button_LL);
        buttonImageView = findViewById(R.id.button_IV);
        buttonTextView = findViewById(R.id.button_TV);
    }

    public final void updateView() {
        PoiItem distancePoi = AppData.getInstance().getDistancePoi();
        // Read once per call and captured by the click handler, so each redraw registers a new
        // handler that holds the flag as it was at that moment.
        boolean fromDistancePoi = AppData.getInstance().isCalcFromDistancePoi();

        if (distancePoi != null) {
            // The POI title fills the format argument of the string, and the wording depends on
            // the host screen.
            if (getContext() instanceof FastMapActivity) {
                captionTextView.setText(
                    getResources().getString(
                        fromDistancePoi ?
                            R.string.route_from_base_point :
                            R.string.route_from_gps,
                        distancePoi.getTitle()));
            } else {
                captionTextView.setText(
                    getResources().getString(
                        fromDistancePoi ?
                            R.string.distance_from_base_point :
                            R.string.distance_from_gps,
                        distancePoi.getTitle()));
            }

            // The button always offers the opposite source: while distances are counted from the
            // POI it shows the GPS icon and the "from GPS" text, and the other way round.
            buttonImageView.setImageDrawable(
                getResources().getDrawable(
                    fromDistancePoi ?
                        R.drawable.ic_base_point_gps_toolbar_wrapper :
                        R.drawable.ic_base_point_toolbar_wrapper));
            buttonTextView.setText(
                fromDistancePoi ?
                    R.string.from_gps :
                    R.string.from_base_point);

            buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switching to GPS needs a position: the current GPS fix is tried first, then
                    // the last known location, and if both are null a toast is shown and the flag
                    // stays as it was.
                    if (fromDistancePoi) {
                        LatLng latLng = NetworkUtils.instance.getGpsLocation();
                        if (latLng == null) {
                            latLng = NetworkUtils.instance.getLastKnownLocation();
                        }
                        if (latLng == null) {
                            AGActionBarActivity.showToast(
                                getResources().getString(R.string.gps_off_title));
                            return;
                        }
                    }

                    AppData.getInstance().setCalcFromDistancePoi(!fromDistancePoi);

                    // Lets the owner recompute distances or routes before the strip redraws itself
                    // with the new flag.
                    distancePoiChangeListener.onDistancePoiChanged();

                    updateView();
                }
            });

            setVisibility(View.VISIBLE);
        } else {
            // Without a distance POI the whole strip is removed from layout.
            setVisibility(View.GONE);
        }
    }

    // action listener
    public DistancePoiChangeListener distancePoiChangeListener;

    public void setDistancePoiChangeListener(DistancePoiChangeListener distancePoiChangeListener) {
        this.distancePoiChangeListener = distancePoiChangeListener;
    }

    /** Hides the strip; updateView shows it again while a distance POI is set. */
    public void hide() {
        setVisibility(View.GONE);
    }
}
