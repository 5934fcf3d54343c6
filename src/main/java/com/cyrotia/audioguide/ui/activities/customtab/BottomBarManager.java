/*
 * Builds the bottom toolbar that a Custom Tab shows as RemoteViews and handles taps on it as a
 * broadcast receiver. buildRemoteViews lays out the items from a RemoteViewState, getClickableIds
 * lists the item containers that report taps, and createPendingIntent gives the broadcast that
 * delivers each tap back to onReceive. onReceive reads the tapped id from the Custom Tabs extra
 * and fetches the tracker from the activity reference held by ActivityHolder. It then starts the
 * matching screen directly, through showHotelOnMap and openFastMap, or through openNodeScreen.
 * Hotel, destination and node data come from the shared AppData and AppPreferences singletons.
 */
package com.cyrotia.audioguide.ui.activities.customtab;

import utils.NetworkUtils;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatStartActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoInformationActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPartnersHistoryActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.json.HotelInfoDoc;
import com.cyrotia.mtg.model.mobile.BoundingBox;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.mtg.model.mobile.Poi;

import java.lang.ref.Reference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Logger;

import app.ui.listeners.RemoteViewState;

import app.prefs.AppPreferences;

import repository.ItemRepository;

/**
 * Receives the toolbar tap broadcasts; it keeps no fields of its own, so each broadcast is handled
 * from the intent and the shared singletons alone.
 */
public class BottomBarManager extends BroadcastReceiver {

    /**
     * Log tag used by both exception handlers in this class.
     */
    private static final String TAG = "CustomTab-BottomBarManager";

    /**
     * With a null state only the icons are set and every item keeps the visibility and text the
     * layout gives it; with a state each item is shown with its localized label or set to GONE.
     */
    public static RemoteViews buildRemoteViews(Context context, RemoteViewState state) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.remote_view);

        remoteViews.setImageViewResource(R.id.bottom_news_rv_IV, R.drawable.news);
        remoteViews.setImageViewResource(R.id.bottom_services_rv_IV, R.drawable.services);
        remoteViews.setImageViewResource(R.id.show_cp_on_map_rv_IV, R.drawable.location);
        remoteViews.setImageViewResource(R.id.bottom_cities_list_rv_IV, R.drawable.globe);
        remoteViews.setImageViewResource(R.id.bottom_loaded_partners_rv_IV, R.drawable.partners_2);
        // The chat icon is set here only when state is null, because a non-null state always sets
        // it below from hasUnreadChat; the news icon set above is likewise overwritten below from
        // hasUnreadNews.
        if (state == null) {
            remoteViews.setImageViewResource(R.id.bottom_chat_rv_IV, R.drawable.chat);
        }
        remoteViews.setImageViewResource(R.id.bottom_invite_rv_IV, R.drawable.invite);

        if (state == null) {
            return remoteViews;
        }
        if (state.showNews) {
            remoteViews.setViewVisibility(R.id.bottom_news_rv_LL, View.VISIBLE);
            remoteViews.setTextViewText(R.id.bottom_news_rv_TV, ResourceProvider.getStringForCurrentLocale(R.string.news));
        }
        else {
            remoteViews.setViewVisibility(R.id.bottom_news_rv_LL, View.GONE);
        }
        if (state.showServices) {
            remoteViews.setViewVisibility(R.id.bottom_services_rv_LL, View.VISIBLE);
            remoteViews.setTextViewText(R.id.bottom_services_rv_TV, ResourceProvider.getStringForCurrentLocale(R.string.services));
        }
        else {
            remoteViews.setViewVisibility(R.id.bottom_services_rv_LL, View.GONE);
        }
        if (state.showPartnerOnMap) {
            remoteViews.setViewVisibility(R.id.show_cp_on_map_rv_LL, View.VISIBLE);
            remoteViews.setTextViewText(R.id.show_cp_on_map_rv_TV, ResourceProvider.getStringForCurrentLocale(R.string.partner_on_map_3));
        }
        else {
            remoteViews.setViewVisibility(R.id.show_cp_on_map_rv_LL, View.GONE);
        }
        if (state.showCitiesList) {
            remoteViews.setViewVisibility(R.id.bottom_cities_list_rv_LL, View.VISIBLE);
            remoteViews.setTextViewText(R.id.bottom_cities_list_rv_TV, ResourceProvider.getStringForCurrentLocale(R.string.cities_list_3));
        }
        else {
            remoteViews.setViewVisibility(R.id.bottom_cities_list_rv_LL, View.GONE);
        }
        if (state.showLoadedPartners) {
            remoteViews.setViewVisibility(R.id.bottom_loaded_partners_rv_LL, View.VISIBLE);
            remoteViews.setTextViewText(R.id.bottom_loaded_partners_rv_TV, ResourceProvider.getStringForCurrentLocale(R.string.your_last_partners_3));
        }
        else {
            remoteViews.setViewVisibility(R.id.bottom_loaded_partners_rv_LL, View.GONE);
        }
        if (state.showChat) {
            remoteViews.setViewVisibility(R.id.bottom_chat_rv_LL, View.VISIBLE);
            remoteViews.setTextViewText(R.id.bottom_chat_rv_TV, ResourceProvider.getStringForCurrentLocale(R.string.chat));
        }
        else {
            remoteViews.setViewVisibility(R.id.bottom_chat_rv_LL, View.GONE);
        }
        if (state.showInvite) {
            remoteViews.setViewVisibility(R.id.bottom_invite_rv_LL, View.VISIBLE);
            remoteViews.setTextViewText(R.id.bottom_invite_rv_TV, ResourceProvider.getStringForCurrentLocale(R.string.invite));
        }
        else {
            remoteViews.setViewVisibility(R.id.bottom_invite_rv_LL, View.GONE);
        }

        // The unread flags only swap the icon, independent of the show flags, so a hidden item can
        // still get its dot icon.
        if (state.hasUnreadChat) {
            remoteViews.setImageViewResource(R.id.bottom_chat_rv_IV, R.drawable.chat_with_dot);
        }
        else {
            remoteViews.setImageViewResource(R.id.bottom_chat_rv_IV, R.drawable.chat);
        }

        if (state.hasUnreadNews) {
            remoteViews.setImageViewResource(R.id.bottom_news_rv_IV, R.drawable.news_with_dot);
        }
        else {
            remoteViews.setImageViewResource(R.id.bottom_news_rv_IV, R.drawable.news);
        }

        return remoteViews;
    }

    /**
     * Does nothing, with no toast, unless a hotel id is stored and the destination id is
     * non-empty. Every failed check after that shows a toast and returns before any map is opened.
     */
    public final void showHotelOnMap(Context context) {
        if (AppPreferences.instance.getHotelId() != null && !AppPreferences.instance.getDestinationId().isEmpty()) {
            try {
                Poi hotelPoi = AppData.getInstance().getHotelPoi();
                if (hotelPoi == null) {
                    AGActionBarActivity.showToast(context.getResources().getString(R.string.partner_not_found));
                    return;
                }
                LatLng hotelLocation = hotelPoi.getLocation();
                double lat = hotelLocation.getLat();
                double lng = hotelLocation.getLng();
                // Coordinates within 0.0001 of zero on both axes count as undefined; for example
                // lat 0.00005 and lng -0.00003 give the location-not-defined toast, while lat
                // 0.0002 passes.
                if (Math.abs(lat - 0) < 0.0001 && Math.abs(lng - 0) < 0.0001) {
                    AGActionBarActivity.showToast(context.getResources().getString(R.string.hotel_location_not_defined));
                    return;
                }
                Map<String, Object> argMap;
                // Offline, the map opens only when the citiesViewMode preference maps this
                // destination to "100", the destination is loaded and its first map area exists.
                if (!NetworkUtils.isNetworkAvailable()) {
                    //if the network is unavailable, we should be sure this hotel from downloaded city
                    String destinationId = AppPreferences.instance.getDestinationId();
                    HashMap<String, String> citiesViewMap = (HashMap) AppPreferences.instance.getStringMap("citiesViewMode");
                    if (citiesViewMap.get(destinationId) == null) {
                        AGActionBarActivity.showToast(context.getResources().getString(R.string.network_unavailable));
                        return;
                    }
                    String connMode = citiesViewMap.get(destinationId);
                    if (connMode == null || !connMode.equals("100") || AppData.getInstance().getDestination() == null) {
                        AGActionBarActivity.showToast(context.getResources().getString(R.string.network_unavailable));
                        return;
                    }
                    List<MapArea> mapAreas = AppData.getInstance().getDestination().getMaps();
                    if (mapAreas == null || mapAreas.size() == 0 || mapAreas.get(0) == null) {
                        AGActionBarActivity.showToast(context.getResources().getString(R.string.network_unavailable));
                        return;
                    }
                    // check if the hotel located on the city (by BBOX)
                    BoundingBox bbox = mapAreas.get(0).getBoundingBox();
                    // Bounds are strict, so a point on an edge counts as outside; with west 30,
                    // east 31, south 59 and north 60, lng 30.3 and lat 59.9 pass but lat 60.0 is
                    // rejected.
                    if (!(lng < bbox.getEast() && lng > bbox.getWest() && lat < bbox.getNorth() && lat > bbox.getSouth())) {
                        AGActionBarActivity.showToast(context.getResources().getString(R.string.point_is_outside_city));
                        return;
                    }
                    argMap = new HashMap<>();
                    argMap.put("zoomToPoi", Boolean.TRUE);
                    argMap.put("poiId", hotelPoi.getId());
                    argMap.put("key_route_id", 0);
                } else {
                    // The online path builds the same arguments as the offline path, without the
                    // downloaded-city and bounding box checks.
                    argMap = new HashMap<>();
                    argMap.put("zoomToPoi", Boolean.TRUE);
                    argMap.put("poiId", hotelPoi.getId());
                    argMap.put("key_route_id", 0);
                }

                openFastMap(context, argMap);
            } catch (Exception e) {
                Logger.error(TAG, "Exception!!!", e);
                AGActionBarActivity.showToast(context.getResources().getString(R.string.something_went_wrong));
            }
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Custom Tabs puts the id of the tapped view in this extra; -1 means none was given and
        // matches no branch.
        int clickableId = intent.getIntExtra("android.support.customtabs.extra.EXTRA_REMOTEVIEWS_CLICKED_ID", -1);
        Reference currentActivityRef = ActivityHolder.currentActivityRef;
        ClickTracker clickTracker;
        if (currentActivityRef == null) {
            clickTracker = null;
        } else {
            clickTracker = (ClickTracker) currentActivityRef.get();
        }
        // Without a live tracker the tap is dropped entirely, including invite and news.
        if (clickTracker == null) return;
        // Services, map, cities list, partners history and chat call trackClick before acting;
        // emergency and the ids handled after this block match nothing here.
        try {
            if (clickableId == R.id.bottom_services_rv_LL) {
                clickTracker.trackClick();
                Intent appServicesIntent = new Intent(context, AppServicesActivity.class);
                appServicesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(appServicesIntent);
            } else if (clickableId == R.id.bottom_emergency_rv_LL) {
                // no action for the emergency item
            } else if (clickableId == R.id.show_cp_on_map_rv_LL) {
                clickTracker.trackClick();
                showHotelOnMap(context);
            } else if (clickableId == R.id.bottom_cities_list_rv_LL) {
                clickTracker.trackClick();
                Intent citiesListIntent = new Intent(context, HotelInfoStartPageActivity.class);
                citiesListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle args = new Bundle();
                args.putBoolean("isFromMenu",true);
                citiesListIntent.putExtras(args);
                context.startActivity(citiesListIntent);
            } else if (clickableId == R.id.bottom_loaded_partners_rv_LL) {
                clickTracker.trackClick();
                Intent loadedPartnersIntent = new Intent(context, HotelInfoPartnersHistoryActivity.class);
                loadedPartnersIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(loadedPartnersIntent);
            } else if (clickableId == R.id.bottom_chat_rv_LL) {
                clickTracker.trackClick();
                Intent chatIntent = new Intent(context, ChatStartActivity.class);
                chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chatIntent);
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
            // Returning here skips the invite and news handling below after a failure.
            return;
        }
        // Invite and news run only after the try block and do not call trackClick.
        if (clickableId == R.id.bottom_invite_rv_LL) {
            AppDataContainer appDataContainer = AppData.getInstance().getContainer();
            if (appDataContainer != null && appDataContainer.hotelInfoDoc != null && appDataContainer.hotelInfoDoc.shareWithNodeId != null
                && !appDataContainer.hotelInfoDoc.shareWithNodeId.isEmpty()) {
                String nodeId = appDataContainer.hotelInfoDoc.shareWithNodeId;
                Node node = AppData.getInstance().getNodeById(nodeId);
                // When the share node is not known yet, the offers root node is registered with
                // ItemRepository and the lookup is repeated; if it still fails, nothing opens.
                if (node == null) {
                    ItemRepository.getInstance().register(AppData.getInstance().getNodeById(AppData.getInstance().getOffersRootNodeId()));
                    node = AppData.getInstance().getNodeById(nodeId);
                }
                if (node != null) openNodeScreen(node, context, 1);
            }

        } else if (clickableId == R.id.bottom_news_rv_LL) {
            AppDataContainer appDataContainer = AppData.getInstance().getContainer();
            if (appDataContainer != null && appDataContainer.hotelInfoDoc != null && appDataContainer.hotelInfoDoc.newsNodeId != null
                && !appDataContainer.hotelInfoDoc.newsNodeId.isEmpty()) {
                String nodeId = appDataContainer.hotelInfoDoc.newsNodeId;
                Node node = AppData.getInstance().getNodeById(nodeId);
                // News opens with screen type 2, and a missing node is ignored without the
                // registration retry used for invite.
                if (node != null) openNodeScreen(node, context, 2);
            }
        }
    }

    /**
     * Returns eight item container ids, including emergency, which buildRemoteViews never changes
     * and onReceive ignores.
     */
    public static int[] getClickableIds() {
        return new int[] {R.id.bottom_news_rv_LL, R.id.bottom_services_rv_LL , R.id.bottom_emergency_rv_LL,
                R.id.show_cp_on_map_rv_LL, R.id.bottom_cities_list_rv_LL, R.id.bottom_loaded_partners_rv_LL,
                R.id.bottom_chat_rv_LL, R.id.bottom_invite_rv_LL
        };
    }

    @SuppressLint({"WrongConstant", "UnspecifiedImmutableFlag"})
    public static PendingIntent createPendingIntent(Context context) {
        // Explicit intent to this receiver, so the broadcast from the toolbar reaches onReceive.
        Intent i = new Intent(context, BottomBarManager.class);
        int iF;
        // From Android 12 (S) a PendingIntent must declare its mutability; it is mutable so the
        // Custom Tab can add the clicked id extra to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            iF = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            iF = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and
        // replace its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context, 0, i, iF);
        return pendingIntent;
    }

    /**
     * Maps screenType 1 to the information screen and 2 to the services screen; any other value
     * returns without starting anything.
     */
    public final void openNodeScreen(Node node, Context appContext, int screenType) {
        Class cls = null;
        // screenType = 1 : HotelInfoInformationActivity, screenType = 2 : HotelInfoServicesActivity
        if (screenType == 1) {
            cls = HotelInfoInformationActivity.class;
        }
        if (screenType == 2) {
            cls = HotelInfoServicesActivity.class;
        }
        if (cls == null) return;

        Intent intent = new Intent(appContext, cls);
        Bundle args = new Bundle();
        // The same node id is passed as both the content node and the background node, and the
        // list is shown as a gallery.
        args.putString("nodeId", node.getId());
        args.putString("backgroundNodeId", node.getId());
        args.putString("listViewType", "GALLERY");
        // NEW_TASK is required because the context here is the receiver's, not an activity's.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(args);
        appContext.startActivity(intent);
    }

    /**
     * The map activity class is looked up by name at run time; if it cannot be found, nothing is
     * started and no message is shown.
     */
    public final void openFastMap(Context appContext, Map<String, Object> argMap) {
        Class cls = null;
        try {
            cls = Class.forName("com.cyrotia.audioguide.ui.activities.FastMapActivity");
        }
        catch (ClassNotFoundException ex) {
            return;
        }

        Intent intent = new Intent(appContext, cls);
        Bundle args = new Bundle();
        // nodeId is cleared first; a "nodeId" key in argMap would overwrite it in the loop.
        args.putString("nodeId", null);

        // add argMap to args
        for (String key : argMap.keySet()) {
            Object value = argMap.get(key);
            if (value instanceof Boolean) {
                args.putBoolean(key, (Boolean)value);
                continue;
            }
            if (value instanceof Integer) {
                args.putInt(key, (Integer)value);
                continue;
            }
            if (value instanceof String) {
                args.putString(key, (String)value);
                continue;
            }
        }

        // NEW_TASK for the same reason as in openNodeScreen, since callers pass the receiver's
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(args);
        appContext.startActivity(intent);
    }

}
