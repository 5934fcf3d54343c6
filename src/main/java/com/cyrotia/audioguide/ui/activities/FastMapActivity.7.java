package com.cyrotia.audioguide.ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.graphhopper.GraphHopperHelper;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.places.Address;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelsMapListener;
import com.cyrotia.audioguide.ui.components.DistancePoiNotificationView;
import com.cyrotia.audioguide.ui.components.FilterViewFast;
import com.cyrotia.audioguide.ui.components.MapViewComponent;
import com.cyrotia.audioguide.ui.components.PoiPictureView;
import com.cyrotia.audioguide.ui.components.RouteEditorPanel;
import com.cyrotia.audioguide.ui.components.TransportSettingsView;
import com.cyrotia.audioguide.ui.components.hotels.BottomToolbarForMap;
import com.cyrotia.audioguide.ui.components.hotels.EditPanel;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.BoundingBox;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.mtg.model.mobile.Poi;
import dialogs.DialogFactory;
import app.listeners.ActivityNavigator;
import app.listeners.MarkerFilter;
import app.listeners.ResultCallbacks;
import app.listeners.RouteListFragment;
import network.NetworkUtils;
import poiitems.PoiItem;
import app.hotels.filter.ChatPopupMenu;
import app.ui.listeners.Route2;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FastMapActivity extends AGActionBarActivity implements HotelsMapListener, ActivityNavigator, RecognitionListener {

    public static boolean isGpsRequested;
    public RouteEditorPanel routeEditorPanel;
    public EditPanel editPanel;
    public Bundle savedState;
    public MapViewComponent mapView;
    public DistancePoiNotificationView distanceNotificationView;
    public ImageView mapIcon;
    public ImageView locationIcon;
    public TextView distanceText;

    public Button myLocationButton;
    public Button helpButton;
    public Button actionButton2;
    public Button transportButton;
    public TransportSettingsView transportSettingsView;
    public RelativeLayout transportPanel;
    public Button basePointButton;
    public Button basePointCancelButton;
    public MapArea mapArea;
    public TextView calcRouteTipText;
    public FilterViewFast filterView;
    public ChatPopupMenu chatPopupMenu;
    public List<PoiItem> currentPois = new ArrayList<>();

    public boolean followUser = true;

    public boolean fromGrid = false;
    public LinearLayout bottomLayout;
    public LinearLayout bottomPanel;
    public LinearLayout bottomPanelLayout;
    public LinearLayout bottomToolbarLayout;
    public BottomToolbarForMap bottomToolbar;
    public FloatingActionButton addFab;
    public Marker selectedMarker;
    public LatLng selectedPosition;
    public PoiPictureView poiPictureView;
    public RouteListFragment mapListFragment;
    public boolean hasLocationFix;
    public boolean isInitialized;

    public boolean isCalculatingRoute;

    public boolean isListeningForAddress;
    public SpeechRecognizer speechRecognizer;
    public Intent placeRecognitionIntent;
    public SpeechRecognizer addressRecognizer;
    public Intent addressRecognitionIntent;
    public com.cyrotia.audioguide.ui.activities.FastMapActivity activity;
    public HandlerThread markersThread = new HandlerThread("updateMarkersTread");
    public Handler mainHandler = new Handler();
    public Toast toast = null;
    public final Runnable updateMarkersRunnable = new Runnable() {
        @Override
        public final void run() {
            FastMapActivity mapActivity = FastMapActivity.this;
            mapActivity.refreshMarkers(mapActivity.currentPois, true);
        }
    };

    public ActivityResultLauncher<Intent> activityResultLauncher2 = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ResultCallbacks(this, 1)
    );

    /**
     * This field is static, so address results are shared by every instance of this activity.
     */
    public static List<Address> addressResults;

    /**
     * Find a route finding area for the specified position. For a current subdestination the area
     * matching its destination is used, otherwise the area containing the position.
     */
    public final BoundingBox getRouteFindingArea(LatLng position) {
        MapArea area = mapArea;
        if (area == null || area.getRouteFindingAreas() == null) {
            return null;
        } else {
            String subdestinationId = AppData.getInstance().getCurrentSubdestinationId();
            Object foundArea;
            // An empty subdestination id counts as no subdestination, so containment search is
            // used instead.
            if (subdestinationId != null && !subdestinationId.isEmpty()) {
                Map areas = mapArea.getRouteFindingAreas();
                Node node = AppData.getInstance().getNodeById(subdestinationId);
                // A node that is missing, or that has no location or destination id, gives no
                // area.
                if (node != null && node.getLocation() != null && node.getLocation().getDestinationId() != null) {
                    Iterator keys = areas.keySet().iterator();

                    String key;
                    do {
                        // When the subdestination is set but no key matches its destination, the
                        // method returns null without trying the other areas.
                        if (!keys.hasNext()) {
                            return null;
                        }

                        key = (String) keys.next();
                    } while (!key.contains(node.getLocation().getDestinationId()));

                    foundArea = areas.get(key);
                } else {
                    foundArea = null;
                }
            } else {
                foundArea = null;
                Iterator boxes = mapArea.getRouteFindingAreas().values().iterator();

                BoundingBox box;
                do {
                    if (!boxes.hasNext()) {
                        break;
                    }

                    box = (BoundingBox) boxes.next();
                    // The model box is wrapped so the map package's containment test can be used
                    // on it.
                    com.cyrotia.audioguide.data.map.BoundingBox boxWrapper =
                            new com.cyrotia.audioguide.data.map.BoundingBox(box);
                    if (position != null && boxWrapper.contains(position)) {
                        foundArea = box;
                        break;
                    }
                } while (true);

                if (((BoundingBox) foundArea) == null) {
                    foundArea = mapArea.getRouteFindingAreas().values().toArray()[0];
                }
            }

            if (((BoundingBox) foundArea) == null) {
                return null;
            } else {
                com.cyrotia.audioguide.data.map.BoundingBox areaWrapper =
                        new com.cyrotia.audioguide.data.map.BoundingBox((BoundingBox) foundArea);
                // The result is non-null only when position lies inside the chosen area. A null
                // position therefore always gives null, whichever branch picked the area.
                return position == null || !areaWrapper.contains(position) ? null : (BoundingBox) foundArea;
            }
        }
    }

    public final Drawable getRoutePointIcon(boolean small) {
        return this.getResources().getDrawable(small ? R.drawable.ic_route_point_small_wrapper : R.drawable.ic_route_point_wrapper);
    }

    /**
     * Hide bottom panel
     */
    public final void hideBottomPanel() {
        fromGrid = false;
        // 8 is View.GONE.
        bottomPanel.setVisibility(8);
    }

    public final void hideStatusText() {
        if (calcRouteTipText != null) {
            calcRouteTipText.setVisibility(8);
        }
    }

    public final void clearTransportMarkers() {
        // Nothing is removed unless transport is being set.
        if (AppData.getInstance().isSettingTransport()) {
            List<Route2> transportPaths = AppData.getInstance().getTransportPaths();
            if (transportPaths != null) {
                Iterator<Route2> iterator = transportPaths.iterator();
                while (iterator.hasNext()) {
                    mapView.removePath(iterator.next());
                }
                // Start and end markers are removed only when a transport path list exists. The
                // plain transport markers are removed in either case.
                Marker transportStartMarker = AppData.getInstance().getTransportStartMarker();
                Marker transportEndMarker = AppData.getInstance().getTransportEndMarker();
                if (transportStartMarker != null) {
                    mapView.removeMarker(transportStartMarker);
                }
                if (transportEndMarker != null) {
                    mapView.removeMarker(transportEndMarker);
                }
            }
            List<Marker> transportMarkers = AppData.getInstance().getTransportMarkers();
            if (transportMarkers != null && !transportMarkers.isEmpty()) {
                for (Marker marker : transportMarkers) {
                    mapView.removeMarker(marker);
                }
            }
        }
    }

    /**
     * Closes My Routes fragment
     */
    public final void closeMyRoutes() {
        followUser = true;
        if (mapListFragment != null && mapListFragment.getView() != null) {
            mapListFragment.getView().setVisibility(8); // Hide fragment
            // The intent extra is set to false so the intent no longer marks My Routes as open.
            getIntent().putExtra("my_routes_key", false);
        }
        updateToursButton();
    }

    public final void updateToursButton() {
        distanceText.setText(followUser ? R.string.map_tours : R.string.route_button_cancel);
        float f = 1.0F;
        // Padding is 1, 2 or 3 dp by device size class, converted to pixels. For example, class 2
        // at density 2.0 gives 6 px. While following the user the padding is 0, and bottom padding
        // is always 0.
        if (AGActionBarActivity.deviceSizeClass == 1) {
            f = 2.0F;
        } else if (AGActionBarActivity.deviceSizeClass == 2) {
            f = 3.0F;
        }
        int i = (int) ((followUser ? 0.0F : f) * AGActionBarActivity.displayMetrics.density);
        mapIcon.setPadding(i, i, i, 0);
        mapIcon.setImageDrawable(getResources().getDrawable(followUser ? R.drawable.tours : R.drawable.menu_close_icon));
    }

    public final void showStatusText(int status) {
        calcRouteTipText.setText(status);
        // 0 is View.VISIBLE.
        calcRouteTipText.setVisibility(0);
    }

    /**
     * Closes the POI picture view
     *
     * @param view
     */
    public void closePoiPic(View view) {
        poiPictureView.hide();
    }

    /**
     * onClick function for image (the ">" right after the search bar.
     *
     * @param view
     */
    public void hideFilter_Address(View view) {
        // A dimmed button, with alpha below 1, ignores the click.
        if (!(filterView.getHideFilterButton_Address().getAlpha() < 1.0f)) {

            LinearLayout searchLayout = findViewById(R.id.searchLL);
            searchLayout.setBackgroundColor(getResources().getColor(com.stfalcon.chatkit.R.color.color_gray_border));
            searchLayout.setBackgroundResource(R.drawable.ripple_effect_bar);
            ImageView magnifyingGlass = findViewById(R.id.search);
            magnifyingGlass.setAlpha(1.0f);

            //Hiding part
            filterView.hide();

            if (addressResults != null && !addressResults.isEmpty()) {
                // Update title
                setTitleText(getString(R.string.address) + " " + addressResults.get(0).getDisplay_name());
                if (!hasLocationFix) {
                    // Setting the flag here means the address marker and route preview are drawn
                    // only once. searchWord clears it again.
                    hasLocationFix = true;

                    List<LatLng> markerPos = new ArrayList<>();
                    List<PoiItem> markers = new ArrayList<>();

                    Iterator<Address> iterator = addressResults.iterator();
                    int i = 1;
                    // Only the first address becomes a marker, since this is an if and not a loop,
                    // so its id is always "address_1".
                    if (iterator.hasNext()) {
                        Address address = iterator.next();

                        Poi poi = new Poi();
                        poi.setId("address_" + i);

                        LatLng currentPoint = new LatLng(address.getLat(), address.getLon());

                        markerPos.add(currentPoint);
                        poi.setLocation(currentPoint);
                        poi.setTitle(address.getDisplay_name());

                        markers.add(new PoiItem(poi));
                    }

                    showPois(markers);
                    drawRoutePreview(markerPos);
                }
            } else {
                // With no address results the flag is cleared, so the next set of results will be
                // drawn.
                hasLocationFix = false;
            }

        }
    }

    public void hideSettings(View view) {
        chatPopupMenu.dialog.dismiss();
    }

    /**
     * Shows a menu for favorite point
     * - Change location
     * - Rename
     * - Delete
     * - Share
     *
     * @param poiItem wrapper for the selected (long pressed) Poi
     */
    public final void showFavoritePoiMenu(final PoiItem poiItem) {
        if (poiItem == null) {
            return;
        }

        editPanel.hideActions();
        editPanel.setPoi(poiItem);
        editPanel.setEditMode(false);
        editPanel.clearActions();

        editPanel.addAction(R.drawable.ic_fav_move_point_wrapper, R.string.menu_change_location, new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                // Ask user for location
                editPanel.hideActions();
                showTimedDialog(3000L, getString(R.string.planning_tool_select_point_tip));
                AppData.getInstance().setPositionSelector(new MarkerFilter() {
                    @Override
                    public final boolean accept(LatLng selectedLocation, Marker marker) {
                        // The selector is cleared before the update, so only one map tap moves the
                        // point.
                        AppData.getInstance().setPositionSelector(null);
                        // Update location of selected marker
                        poiItem.poi.setLocation(selectedLocation);
                        poiItem.point.setLat(selectedLocation.getLat());
                        poiItem.point.setLng(selectedLocation.getLng());

                        // Save update location to favorite Points
                        FavoritesHelper.saveFavoritePoi(poiItem);

                        // Refresh the POI list
                        showPois(currentPois);

                        mapView.getZoomLevel();
                        return false;
                    }
                });

            }
        });

        // Rename point
        editPanel.addAction(R.drawable.ic_fav_edit_point_wrapper, R.string.menu_rename, new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                editPanel.hideActions();
                editPanel.setEditMode(true);
            }
        });

        // Remove the selected point from favorites
        editPanel.addAction(R.drawable.ic_fav_remove_point_wrapper, R.string.menu_delete, new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                // If the point is the current distance point from distance point notification, remove distance point
                if (poiItem.equals(AppData.getInstance().getDistancePoi())) {
                    AppData.getInstance().setDistancePoi(null);
                    distanceNotificationView.hide();
                    clearRoute();
                    updateDistanceViews();
                }

                FavoritesHelper.removeFavoritePoi(poiItem);
                showPois(currentPois);

                editPanel.hideActions();
                editPanel.hide();
            }
        });

        editPanel.addAction(R.drawable.ic_share_wrapper, R.string.menu_share, new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                FavoritesHelper.shareFavoritePoi(poiItem, FastMapActivity.this);
                editPanel.hideActions();
            }
        });

        editPanel.show(poiItem);
    }

    /**
     * Asks the user to turn on location; on cancel the map screen is set up with the given state.
     *
     * @param bundle saved state to set up the map screen with
     */
    public final void showGpsOffDialog(final Bundle bundle) {
        // The bundle is kept in savedState for the settings path. Cancel sets up the map straight
        // away with the same bundle.
        savedState = bundle;
        final Dialog dialog = DialogFactory.Holder.INSTANCE.createDialog(this, "", getString(R.string.gps_off_notification_2),
                getString(R.string.menu_action_settings),
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                        // The location settings screen is opened through activityResultLauncher2,
                        // whose result is handled by ResultCallbacks.
                        activityResultLauncher2.launch(intent);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        initMapScreen(bundle);
                    }
                }, R.layout.alert_dialog_checkbox);
        dialog.setOnDismissListener(dialogInterface -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Show a toast notification
     *
     * @param message
     * @param gravity
     * @param duration
     */
    public final void showToast(String message, int gravity, int duration) {
        // Cancel toast
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(this, message, duration);
        toast.setGravity(gravity, 0, 0);
        getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The toast uses a custom layout in place of the default toast view. The message is set on
        // that layout's text view.
        View v = inflater.inflate(R.layout.toast_1, null);
        TextView textView = v.findViewById(R.id.toast1);
        textView.setText(message);
        toast.setView(v);
        toast.show();
    }

    @Override
    public final void onBackPressed() {
        // Back closes the topmost layer first: the service list, then transport settings, then an
        // open transport menu, then the filter. It exits the map only when none of these is open.
        FrameLayout serviceListContainer = findViewById(R.id.serviceListContainer);
        if (serviceListFragment != null && serviceListFragment.getView() != null
                && serviceListFragment.getView().getVisibility() == View.VISIBLE && serviceListContainer != null) {
            closeServiceList();
            return;
        }
        if (serviceListFragment != null && serviceListFragment.isVisible()) {
            toggleServiceList();
            return;
        }
        if (transportSettingsView != null && transportSettingsView.getVisibility() == View.VISIBLE) {
            transportSettingsView.hide();
        } else if (AppData.getInstance().getTransportMenuType() != -1) {
            if (transportPanel != null) {
                transportPanel.setVisibility(View.GONE);
            }
            if (transportSettingsView != null) {
                transportSettingsView.resetMenu();
                // For menu type 2 the current itinerary is shown again after the menu reset.
                if (AppData.getInstance().getTransportMenuType() == 2) {
                    transportSettingsView.showItinerary(AppData.getInstance().getCurrentItinerary());
                }
            }
            AppData.getInstance().setTransportMenuType(-1);
        } else if (filterView != null && filterView.getVisibility() == View.VISIBLE) {
            LinearLayout searchLayout = findViewById(R.id.searchLL);
            searchLayout.setBackgroundColor(getResources().getColor(com.stfalcon.chatkit.R.color.color_gray_border));
            searchLayout.setBackgroundResource(R.drawable.ripple_effect_bar);
            ImageView magnifyingGlass = findViewById(R.id.search);
            magnifyingGlass.setAlpha(1.0f);
            filterView.hide();
            restoreTitle();

        } else {
            exitMap();
        }
        return;
    }

    @Override
    public final void onBeginningOfSpeech() {
    }

    @Override
    public final void onBufferReceived(byte[] buffer) {
    }

    @Override
    public final void onEndOfSpeech() {
    }

    /**
     * Resets both microphone buttons after a recognition error
     *
     * @param errorCode
     */
    @Override
    public final void onError(int errorCode) {
        // The error callback does not say which recognizer failed, so both flags and both buttons
        // are reset.
        isCalculatingRoute = false;
        filterView.microphoneButton.setImageDrawable(ContextCompat
                .getDrawable(this, R.drawable.microphone_keyboard_grey));


        isListeningForAddress = false;
        filterView.addressMicrophoneButton.setImageDrawable(ContextCompat
                .getDrawable(this, R.drawable.microphone_keyboard_grey));
    }

    @Override
    public final void onEvent(int eventType, Bundle params) {
    }

    @Override
    public final void onPartialResults(Bundle partialResults) {
    }

    @Override
    public final void onReadyForSpeech(Bundle params) {
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ImageView micButton;
        // Request code 101 belongs to the address microphone and 100 to the place microphone. Any
        // other code is ignored.
        if (requestCode == 101) {
            // An empty grantResults array means the request was interrupted. A value other than 0
            // (PERMISSION_GRANTED) means it was denied. Both leave the microphone grey.
            if (grantResults.length == 0 || grantResults[0] != 0) {
                isListeningForAddress = false;
                micButton = filterView.addressMicrophoneButton;
                // The drawable is loaded through the activity field, so that field must be set
                // before a permission result arrives.
                micButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.microphone_keyboard_grey));
                return;
            }

            try {
                addressRecognizer.startListening(addressRecognitionIntent);
                isListeningForAddress = true;
                micButton = filterView.addressMicrophoneButton;
                micButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.microphone_keyboard_red));
            } catch (Exception e) {
                // If starting the recognizer fails, the flag stays false and the button stays as
                // it was, so no red microphone is left showing.
                AGActionBarActivity.showMessage(getResources().getString(R.string.something_went_wrong));
            }
        } else {
            if (requestCode != 100) {
                return;
            }

            if (grantResults.length == 0 || grantResults[0] != 0) {
                isCalculatingRoute = false;
                micButton = filterView.microphoneButton;
                micButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.microphone_keyboard_grey));
            } else {
                try {
                    speechRecognizer.startListening(placeRecognitionIntent);
                    isCalculatingRoute = true;
                    micButton = filterView.microphoneButton;
                    micButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.microphone_keyboard_red));
                } catch (Exception e) {
                    AGActionBarActivity.showMessage(getResources().getString(R.string.something_went_wrong));
                }
            }
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        // Before initialization there is nothing to refresh. refreshPoiList also does nothing
        // while mapArea is null.
        if (isInitialized) {
            refreshPoiList();
        }
    }

    /**
     * Puts the recognized text into the search field that started the recognition.
     *
     * @param results audio in
     */
    @Override
    public final void onResults(Bundle results) {
        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (list == null) {
            return;
        }
        // The place search flag is checked first, so if both flags are set, the text goes to the
        // place field. Only the top candidate is used.
        if (isCalculatingRoute) {
            filterView.setEditText(list.get(0));
            isCalculatingRoute = false;
            filterView.microphoneButton.setImageDrawable(ContextCompat
                    .getDrawable(this, R.drawable.microphone_keyboard_grey));
        } else if (isListeningForAddress) {
            filterView.setEditText_Address(list.get(0));
            isListeningForAddress = false;
            filterView.addressMicrophoneButton.setImageDrawable(ContextCompat
                    .getDrawable(this, R.drawable.microphone_keyboard_grey));
            // A recognized address starts the address search right away, with no further tap.
            searchWord_Address(null);
        }

    }

    @Override
    public final void onRmsChanged(float rmsdB) {
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFavoritesMode", AppData.getInstance().isFavoritesMode());
        // The selected marker is kept in AppData rather than the bundle. The position is saved as
        // two doubles only when set, so a reader must check that the keys are present.
        AppData.getInstance().setSelectedMarker(selectedMarker != null ? selectedMarker : null);
        if (selectedPosition != null) {
            outState.putDouble("selPosLat", selectedPosition.getLat());
            outState.putDouble("selPosLng", selectedPosition.getLng());
        }
    }

    /**
     * Refresh the list of markers/POIs
     */
    public final void refreshPoiList() {
        if (mapArea != null) {
            showPois(currentPois);
        }
    }

    /**
     * Runs the word search of the filter view.
     *
     * @param view
     */
    public void searchWord(View view) {

        // Clearing the flag lets the next address results be drawn again.
        hasLocationFix = false;
        filterView.searchWord();
    }

    @Override
    public void showOnMap(View view) {
        onBackPressed();
    }

    /**
     * Manages markers on the map
     */
    public final void updateMarkers() {
        // This drops a refresh that is queued but has not run yet, so quick repeated calls
        // collapse into one. It only reaches runnables posted through the handler currently held
        // in mainHandler.
        mainHandler.removeCallbacks(updateMarkersRunnable);
        // From the first call on, mainHandler posts to markersThread rather than the UI thread.
        // That thread must already be started, because getLooper returns null before then and a
        // Handler cannot be built on a null looper.
        mainHandler = new Handler(markersThread.getLooper());
        mapView.clearMarkers();
        // The runnable reads currentPois when it runs, not when it is posted, so later changes to
        // the list are picked up.
        mainHandler.post(updateMarkersRunnable);
    }

    /**
     * Updates transport button for offline and online transport
     */
    public final void updateTransportButton() {
        if (transportButton != null) {
            // The button is touched only while it shows the transport title. Any other text leaves
            // it unchanged.
            if (!getString(R.string.transport_title).equals(transportButton.getText().toString())) {
                return;
            }
            if ((NetworkUtils.isOnline() && mapArea != null && mapArea.isOnlineTransport())) {
                transportButton.setEnabled(true);
                transportButton.setAlpha(1.0f);
                transportButton.setVisibility(View.VISIBLE);
            } else if (!NetworkUtils.isOnline() && mapArea != null && mapArea.isOfflineTransport()) {
                transportButton.setVisibility(View.VISIBLE);
                if (GraphHopperHelper.getInstance().isReady()) {
                    transportButton.setEnabled(true);
                    transportButton.setAlpha(1.0f);
                } else {
                    transportButton.setAlpha(0.5f);
                }
            } else {
                // Without a network or an offline transport option for this area, the button is
                // hidden and disabled.
                transportButton.setEnabled(false);
                transportButton.setAlpha(0.5f);
                transportButton.setVisibility(View.GONE);
            }
        }
    }
}
