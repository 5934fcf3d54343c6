/*
 * Shows a map for one chat location message, in a mode chosen by the "chat_gps" intent extra. A
 * value starting with "GPS:" is parsed into a position, the map is centred there and a pin is
 * drawn. Any other value turns the screen into a point picker: the map is centred on the best
 * location available, and a tap opens a confirm dialog that hands the tapped position to
 * SendLocationClickListener. The zoom buttons, the compass, the follow-me button and the map
 * listener all work on the shared mapView field, and a missing extra closes the screen at once.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import utils.NetworkUtils;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.listeners.MultiConstantClickListener;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.map.MapViewListener;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.components.MapView;
import com.cyrotia.audioguide.ui.components.VtmMapViewAdapter;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.MapArea;
import logging.Logger;
import dialogs.DialogFactory;

import java.util.List;
import java.util.Objects;

public class MapActivity extends AGActionBarActivity {

    public MapView mapView;
    public ImageView compassView;
    public String chatGps;
    public Button followMeButton;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The prefix decides the mode: "GPS:lat,lng" is a point to display, and any other non-null
        // text means the user is to pick a point.
        chatGps = getIntent().getStringExtra("chat_gps");

        // Returning before setContentView means no views or listeners are set up, so mapView stays
        // null; that is why onDestroy checks it before use.
        if(chatGps == null) {
            finish();
            return;
        }

        setContentView(R.layout.chat_map_activity);

        mapView = (MapView) findViewById(R.id.mapView);

        View zoomIn = findViewById(R.id.zoomControls2_in);
        View zoomOut = findViewById(R.id.zoomControls2_out);

        followMeButton = (Button) findViewById(R.id.toolbar_button_followme);
        compassView = (ImageView) findViewById(R.id.compass);
        // A tap puts the map rotation back to zero, and onMapRotate below keeps the compass image
        // turned to match the map.
        compassView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mapView.setMapRotation(0);
            }
        });

        // The layout may not contain a follow-me button, so its listener is attached only when the
        // view is found.
        if (followMeButton != null) {
            followMeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    v.startAnimation(alphaAnimation);
                    // A fresh GPS fix is preferred and the last known location is the fallback;
                    // when both are null the map stays where it is and a toast is shown.
                    LatLng loc = NetworkUtils.locationTracker.getGpsLocation();
                    if (loc == null) {
                        loc = NetworkUtils.locationTracker.getLastKnownLocation();
                    }

                    if (null != loc) {
                        ((VtmMapViewAdapter) mapView).setMapCenter(loc);
                    } else {
                        showToast(getResources().getString(R.string.gps_off_title));
                    }
                }
            });
        }

        zoomIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                v.startAnimation(alphaAnimation);
                mapView.zoomIn();
                mapView.getZoomLevel();
            }
        });
        zoomOut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                v.startAnimation(alphaAnimation);
                mapView.zoomOut();
                mapView.getZoomLevel();
            }
        });

        mapView.setMapViewListener(new MapViewListener() {

            @Override
            public void onTapMap(final MapView mapView, final LatLng pos) {
                // Taps pick a point only in picking mode; in display mode (prefix "GPS:") they do
                // nothing.
                if(chatGps != null && !chatGps.startsWith("GPS:")) {
                    // A tap that yields no position shows an error and leaves the screen rather
                    // than offering to send nothing.
                    if(pos == null) {
                        showToast(getString(R.string.something_went_wrong));
                        onBackPressed();
                    } else {
                        // The "yes" button goes to SendLocationClickListener with the tapped
                        // position; the cancel button uses MultiConstantClickListener.third.
                        Dialog d = DialogFactory.DialogBuilders.INSTANCE.createDialog(MapActivity.this,
                                null,
                                getString(R.string.chat_confirm_send_point),
                                getString(R.string.answer_yes),
                                getString(R.string.cancel),
                                new SendLocationClickListener(MapActivity.this, pos),
                                MultiConstantClickListener.third,
                                R.layout.alert_dialog_3);
                        // A touch outside cannot dismiss the dialog, so the user must answer it.
                        d.setCanceledOnTouchOutside(false);
                        d.show();
                    }
                }
            }

            @Override
            public void onMapMove(final MapView mapView) {
            }

            @Override
            public void onMapRotate(final MapView mapView, final float angle) {
                // The rotation is read back from the activity's map, not taken from the angle
                // argument.
                compassView.setRotation(MapActivity.this.mapView.getMapRotation());
            }

            @Override
            public void onLongPressMap(final MapView mapView, final LatLng pos) {
            }

            @Override
            public void onShowMarker(final MapView mapView, final Marker item) {
            }

            @Override
            public void onHideMarker(final MapView mapView, final Marker item) {
            }

            @Override
            public void onTapMarker(MapView mapView, Marker item) {
            }

            @Override
            public void onLongPressMarker(MapView mapView, Marker item) {
            }
        });

        // Anything thrown while parsing or centring, such as a malformed extra or a missing pin
        // resource, is logged and reported by a toast; the map keeps its default view.
        try {
            if(chatGps.startsWith("GPS:")) {
                // Example: "GPS:59.93,30.31" gives split(":")[1] = "59.93,30.31", then ["59.93",
                // "30.31"], so latitude is 59.93 and longitude is 30.31. A value with no comma
                // fails at gps[1] and lands in the catch below.
                String[] gps = chatGps.split(":")[1].split(",");
                double latitude = Double.parseDouble(gps[0]);
                double longitude = Double.parseDouble(gps[1]);

                final LatLng pos = new LatLng(latitude, longitude);
                ((VtmMapViewAdapter) mapView).setMapCenter(pos);
                final Marker m = new Marker(pos);
                final Drawable drawable = getResources().getDrawable(R.drawable.favorites_48_selected, null);
                // A null drawable throws here instead of at the cast, and the catch block handles
                // it.
                Objects.requireNonNull(drawable);
                final Bitmap pin = ((BitmapDrawable) drawable).getBitmap();
                m.setAnchor(new PointF(0, 0));
                m.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
                m.setMarker(new BitmapDrawable(getResources(), pin));
                mapView.addMarker(m);
                // Forces a redraw so the new marker shows up immediately.
                mapView.invalidate();
            } else {
                // Picking mode: the toast prompts the user, and the map centre falls back from GPS
                // fix to last known location, then to the first destination map, then to a fixed
                // point.
                showToast(getString(R.string.chat_map_point));
                LatLng loc = NetworkUtils.locationTracker.getGpsLocation();
                if (loc != null) {
                    ((VtmMapViewAdapter) mapView).setMapCenter(loc);
                } else {
                    loc = NetworkUtils.locationTracker.getLastKnownLocation();
                    if (loc != null) {
                        ((VtmMapViewAdapter) mapView).setMapCenter(loc);
                    } else {
                        // The destination's first map area is used only when the list is non-empty
                        // and its first entry is non-null; its stored centre becomes the map
                        // centre.
                        final List<MapArea> dm = AppData.getInstance().getDestination().getMaps();
                        if (dm != null && dm.size() > 0 && dm.get(0) != null) {
                            dm.get(0).getBoundingBox();
                            loc = new LatLng(
                                    dm.get(0).getCenterLat(),
                                    dm.get(0).getCenterLng());
                            ((VtmMapViewAdapter) mapView).setMapCenter(loc);
                        } else {
                            //Switzerland, central node :)
                            loc = new LatLng(47.05048, 8.30635);
                            ((VtmMapViewAdapter) mapView).setMapCenter(loc);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("MapActivity", "Exception!!!", e);
            showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Behaves exactly like pressing the system back button.
     */
    public void onClickBack(final View v) {
        this.onBackPressed();
    }

    @Override
    public final void onStart() {
        super.onStart();

    }

    @Override
    public final void onStop() {
        super.onStop();


    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Stops the map's refresh timer, which nothing else stops for this screen.
        if (mapView != null)
            mapView.onPause();
    }

}
