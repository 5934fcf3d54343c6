package app.listeners;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.MarkerMapData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.RouteMapData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.graphhopper.GraphHopperHelper;
import com.cyrotia.audioguide.data.map.BoundingBox;
import com.cyrotia.audioguide.data.map.MapViewListener;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.RouteActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoRouteActivity;
import com.cyrotia.audioguide.ui.activities.hotels.JournalPlaybackActivity;
import com.cyrotia.audioguide.ui.components.MapView;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.mtg.model.mobile.Tracker;
import com.cyrotia.mtg.model.mobile.favorites.Point;

import bus.EventBus;
import events.BusEvent;
import events.ConnectionEvent;
import events.EventListener;
import events.PoisChangedEvent;
import app.hotels.filter.FilterItem;
import routes.GuideRoute;
import poi.PoiItem;
import items.PoiMedia;
import routes.Route;
import utils.NetworkUtils;
import app.prefs.AppPreferences;
import app.ui.listeners.Route2;
import logging.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.oscim.core.MapPosition;
import org.oscim.event.Event;

public class RouteMapFragment extends Fragment {

	public boolean lowZoom = false;//Low Zoom shows small dots as POI icons

	public String selectedPoiId;
	public String tappedPoiId;//ID of the last tapped POI
	public PoiItem curiousPoi;// POI shown alone on the map and used as the map center

	public HashMap<String,Marker> markers = new HashMap<>();
	public LinearLayout zoomControls, zoomInControls, zoomOutControls;

	public Animation zoomAnimation = null;

	//Flag indicating the map markers clustering state
	public boolean clusterEnabled = true;

	public BoundingBox mapBoundingBox;//Bounds of the current base map area.

	public List<PoiItem> poiList;
	public List<PoiItem> visiblePois;//POIs whose icons are refreshed on map moves, all POIs if not set
	public Route selectedRoute = null;

	public MapView mapView;
	public ImageView animatedMarker;
	public RouteActivity routeActivity = null;/*parent route activity*/

	public float zoomLevel = 17f;

	/**
	 * Listener for the input events of the map view
	 */
	public MapInputListener mapViewListener = new MapInputListener();

	/**
	 * Event listener for handling connection state changes
	 */
	public EventListener connectionListener = new EventListener() {

		@Override 
		public void onEvent(BusEvent event) {
			if (((ConnectionEvent) event).state.equals(ConnectionEvent.ConnectionState.CONNECTED)) {
				//Nothing relevant to do here.
			}else{
				//Nothing relevant to do here.
			}

			refreshMap();
		}//onEvent()

	};

	/**
	 * Event listener for handling map POIs update events
	 */
	public EventListener poiChangedListener = new EventListener() {
		@Override
		public void onEvent(BusEvent event) {
			// update POI icon image or description ...
			PoisChangedEvent changedEvent = (PoisChangedEvent) event;
			mapView.clearMarkers();// clear old markers
			showPois(mapView, AppData.getInstance().getPOIs(true));
		}//onEvent()

	};

	public RouteMapFragment(){

	}

	/**
	 * Returns the icon style to use; the default style 0 is replaced by the low zoom style 3 while zoomed out.
	 */
	public final int getIconStyle(int iconStyle) {
		// Only the default style 0 changes while zoomed out. For example, getIconStyle(0) gives 3
		// when lowZoom is set, and getIconStyle(2) always gives 2.
		if(0==iconStyle && this.lowZoom){
			iconStyle = 3;
		}

		return iconStyle;
	}

	/**
	 * Marks the specified POI as selected and highlights it on the map
	 * @param id - ID of the POI to be highlighted
	 * @param iconStyle - back ground image style for the POI
	 */
	public final void selectPoi(String id, int iconStyle) {
		PoiItem poiItem = AppData.getInstance().getPoiById(id);
		if (poiItem == null)
			return;

		Marker m = this.markers.get(id);
		// return if the marker cannot be found
		if (m == null)
			return;

		Drawable markerIcon = ResourceProvider.getInstance().provideDrawableSignForMarker(poiItem,
																						  getActivity(),
																						  this.getIconStyle(2));

		// resetSelectedMarker looks up the POI by selectedPoiId, so it has to run before
		// selectedPoiId is overwritten.
		resetSelectedMarker(this.markers.get(this.selectedPoiId));
		selectedPoiId = id;
		mapView.updateMarkerIcon(m,markerIcon);
	}

	/**
	 * Add markers for each of the Poi Items specified in the iPoiList.
	 * @param myMapView - the map view
	 * @param iPoiList - list of Poi Items to add map markers for
	 */
	public final void showPois(MapView myMapView, List<PoiItem> iPoiList) {
		// clear the old markers from the map and from the internal tracking
		this.clearMarkers(myMapView);
		// Below zoom 15.9 the map counts as zoomed out; onZoomChanged uses the same threshold, so
		// both places keep lowZoom consistent.
		this.lowZoom = myMapView.getZoomLevel() < 15.9;
		// The POIs of the area that are not in iPoiList. Only these get the empty icon in the
		// second loop.
		List<PoiItem> sameAreaPois = new ArrayList<>(AppData.getInstance().getPOIs(false));
		sameAreaPois.removeAll(iPoiList);
		// If iPoiList is empty, the first loop is skipped and all POIs go through the
		// second loop. They get empty icons unless selected.
		if (!iPoiList.isEmpty()) {
			for (int i = 0; i < iPoiList.size(); i++) {
				PoiItem p = iPoiList.get(i);
				String id = p.getId();
				Marker loMarker = this.markers.get(id);

				if (loMarker == null) {// first time using it.
					loMarker = new Marker(p.location);
					loMarker.setRelatedObject(p);
				}

				Drawable poiIcon = null;
				if (this.selectedPoiId != null && this.selectedPoiId.equals(id)) {
					poiIcon = ResourceProvider.getInstance().provideDrawableSignForMarker(p,
																						   getActivity(),
																						   getIconStyle(2));
				} else {
					// use the resource provider to get the icon
					if (this.lowZoom) {
						poiIcon = ResourceProvider.getInstance().provideDrawableSignForMarker(p,
								                                                                 getActivity(),
								                                                                 getIconStyle(3));
					} else {
						poiIcon = ResourceProvider.getInstance().provideDrawableSignForMarker(p,
								                                                                getActivity(),
								                                                                getIconStyle(0));
					}
				}

				loMarker.setMarker(poiIcon);
				loMarker.setAnchor(new PointF(0.0f, 0.0f));
				loMarker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
				p.hidden = false;
				// Hidden POIs are never clustered, and nothing is clustered while clusterEnabled
				// is off.
				loMarker.setClusterable(!p.hidden && this.clusterEnabled);
				// remember the marker
				this.markers.put(id, loMarker);

				myMapView.addMarker(loMarker);
			}
		} else {
			sameAreaPois = new ArrayList<>(AppData.getInstance().getPOIs(false));
		}
		// the remaining POIs get an empty icon unless selected
		for (int i = 0; i < sameAreaPois.size(); i++) {
			PoiItem p = sameAreaPois.get(i);
			String id = p.getId();
			Marker loMarker = this.markers.get(id);

			if (loMarker == null) {
				loMarker = new Marker(p.location);
				loMarker.setRelatedObject(p);
			}

			Drawable poiIcon;
			if (this.selectedPoiId != null && this.selectedPoiId.equals(id)) {
				p.hidden = false;
				poiIcon = ResourceProvider.getInstance().provideDrawableSignForMarker(p,
																					  getActivity(),
																					  getIconStyle(2));
			} else {
				// This sets hidden on the shared PoiItem. onTapMarker then ignores taps on it, and
				// refreshMarkerIcons keeps it empty unless it is in poiList.
				p.hidden = true;
				poiIcon = getResources().getDrawable(R.drawable.empty);
			}

			loMarker.setMarker(poiIcon);
			loMarker.setAnchor(new PointF(0.0f, 0.0f));
			loMarker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
			loMarker.setClusterable(!p.hidden && this.clusterEnabled);
			this.markers.put(id, loMarker);

			myMapView.addMarker(loMarker);
		}//for
		// The route end marker is kept in AppData, not in markers, so it is added again after the
		// POI markers are rebuilt. That includes after clearMarkers in poiChangedListener.
		if(AppData.getInstance().getCalculatedRouteEndMarker() != null){
			myMapView.addMarker(AppData.getInstance().getCalculatedRouteEndMarker());
		}
		myMapView.invalidate();
	}//showPois()

	/**
	 * Shows the marker of the hotel POI unless the hotel is the curious POI.
	 */
	public final void showHotelMarker() {
		if (AppPreferences.instance.getHotelId() == null) {
			return;
		}

		// A hotel shown as the curious POI already has its own marker.
		if (this.curiousPoi != null && this.curiousPoi.getId().equals("hotel_location")) {
			return;
		}

		Poi hotelPoi = AppData.getInstance().getHotelPoi();
		if (hotelPoi != null) {
			PoiItem hotelItem = new PoiItem(hotelPoi);
			// Dropping the tracked entry makes addPoiMarker take its "newly added" branch and put
			// a fresh marker on the map. The old marker is not removed from the map view here.
			if (this.markers.keySet().contains(hotelItem.getId())) {
				this.markers.remove(hotelItem.getId());
			}
			MapView myMapView = this.mapView;
			this.addPoiMarker(myMapView, hotelItem, false);
			myMapView.invalidate();
		}
	}

	public final void resetSelectedMarker(Marker m) {
		if (m != null) {
			ResourceProvider provider = ResourceProvider.getInstance();
			// The POI is taken from selectedPoiId, not from m, so callers pass the selected POI's
			// marker.
			PoiItem poiItem = AppData.getInstance().getPoiById(selectedPoiId);
			Drawable markerIcon = provider.provideDrawableSignForMarker(poiItem, this.getActivity(),getIconStyle(0));
			mapView.updateMarkerIcon(m,markerIcon);
		}
	}

	/**
	 * Returns true when the tap was consumed. In route-setting mode it always returns true, even
	 * when the point is rejected as outside the area. Taps in JournalPlaybackActivity are never
	 * consumed.
	 */
	public static boolean handleTap(RouteMapFragment fragment, LatLng geopoint, Marker item) {
		RouteActivity mActivity = fragment.routeActivity;
		boolean r = false;
		if (!(mActivity instanceof JournalPlaybackActivity)) {
			//area in which the tapped point has to lie
			BoundingBox routeEditorArea = null;

			if (AppData.getInstance().getContainer().mapArea != null
					&& AppData.getInstance().getContainer().mapArea.getRouteFindingAreas() != null) {
				String subd = AppData.getInstance().getCurrentSubdestinationId();
				if(subd == null || subd.isEmpty()){
					// Without a subdestination, the area containing the current location is used.
					for(com.cyrotia.mtg.model.mobile.BoundingBox b : AppData.getInstance().getContainer().mapArea.getRouteFindingAreas().values()){
						BoundingBox bbox = new BoundingBox(b);
						if(NetworkUtils.instance.getLastLocation() != null
								&& bbox.contains(NetworkUtils.instance.getLastLocation())){
							routeEditorArea = bbox;
							break;
						}
					}

					if(routeEditorArea == null){

						// If the current location is unknown or lies in no area, the first value
						// in the map's iteration order is used.
						routeEditorArea = new BoundingBox((com.cyrotia.mtg.model.mobile.BoundingBox)AppData.getInstance().getContainer().mapArea.getRouteFindingAreas().values().toArray()[0]);
					}
				}else{
					Map<String,com.cyrotia.mtg.model.mobile.BoundingBox> areas = AppData.getInstance().getContainer().mapArea.getRouteFindingAreas();
					Node node = AppData.getInstance().getNodeById(subd);
					if(node != null
							&& node.getLocation() != null){
						// With a subdestination, an area is used when its key contains the node's
						// destination ID.
						for(String s : areas.keySet()){
							if(s != null &&
									s.contains(node.getLocation().getDestinationId()))
							{
								routeEditorArea = new BoundingBox(areas.get(s));
								break;
							}
						}
					}
				}
			}

			// The distance location is preferred. The last network location is the fallback.
			LatLng myLocation = AppData.getInstance().getDistanceLocation();

			if(myLocation == null){
				myLocation = NetworkUtils.instance.getLastLocation();
			}

			// A new route end is only accepted while no calculated route path exists.
			if (myLocation != null && AppData.getInstance().isSettingRoute() && AppData.getInstance().getCalculatedRoutePath() == null) {

				if(routeEditorArea == null || routeEditorArea.contains(geopoint)){
					fragment.setRouteEndMarker(geopoint);
					fragment.calcRoute(myLocation, geopoint);
				}else if(fragment.routeActivity != null){
					fragment.routeActivity.showTimedDialog(3000, fragment.getString(R.string.point_outside_area));
				}

				return true;

			} else {
				// With no position selector, the tap falls through unconsumed.
				if (AppData.getInstance().getPositionSelector() == null)
					return r;

				if(routeEditorArea == null || routeEditorArea.contains(geopoint)) {
					r = AppData.getInstance().getPositionSelector().accept(geopoint, item);
				}else{
					if(fragment.routeActivity != null){
						fragment.routeActivity.showTimedDialog(3000, fragment.getString(R.string.point_outside_area));
					}
					// A rejected point still counts as consumed, so the map does not treat it as a
					// plain tap.
					r = true;
				}
			}
		} //If not JournalPlaybackActivity
		return r;
	}

	/**
	 * The center is chosen in this order: the subdestination node, the stored position if it lies
	 * inside the first map area, the center of that area, the mean of the destination POIs, and
	 * finally (0, 0).
	 */
	public static LatLng getDefaultCenter(){
		if(AppData.getInstance().getCurrentSubdestinationId() != null){
			Node subd = AppData.getInstance().getNodeById(AppData.getInstance().getCurrentSubdestinationId());
			if(subd != null && subd.getLocation() != null){
				return new LatLng(subd.getLocation().getLat(), subd.getLocation().getLng());
			}
		}

		//A flag whether saved lat, lng are valid
		boolean useLastPosition =  false;

		// A missing key reads as 0.
		float latitude = AppPreferences.instance.preferences.getFloat("stored_latitude", 0.0F);
		float longitude = AppPreferences.instance.preferences.getFloat("stored_longitude", 0.0F);

			//Check if the last position was valid
		if(latitude != -1f && longitude != -1f && (latitude != 0 || longitude != 0)){

			if(AppData.getInstance().getDestination() != null){
				List<MapArea> areas = AppData.getInstance().getDestination().getMaps();

				if(areas != null
						&& areas.size() > 0
						&& areas.get(0) != null){

					com.cyrotia.mtg.model.mobile.BoundingBox bbox = areas.get(0).getBoundingBox();

					// The bounds are strict, so a point exactly on the edge of the area is
					// rejected.
					if(longitude < bbox.getEast()
							&& longitude > bbox.getWest()
							&& latitude < bbox.getNorth()
							&& latitude > bbox.getSouth()){
						useLastPosition = true;
					}//If saved position is in the destination bbox
				}//If have associated maps
			}//If have destination object
		}//If have saved latitude/longitude

		if(useLastPosition){
			return new LatLng(latitude, longitude);
		}

		if(AppData.getInstance().getDestination() != null){
			List<MapArea> areas = AppData.getInstance().getDestination().getMaps();

			if(areas != null
					&& areas.size() > 0
					&& areas.get(0) != null){
				return new LatLng(
						areas.get(0).getCenterLat(),
						areas.get(0).getCenterLng()
				);
			}
		}

		List<PoiItem> pois = new ArrayList<>();
		if(AppData.getInstance().getDestination() != null){
			pois = AppData.getInstance().getDestAGPOIs();
		}

		// This is a plain mean. For example, POIs at (59.90, 30.30) and (59.95, 30.35) give
		// (59.925, 30.325).
		double xCenter = 0, yCenter = 0;
		for (PoiItem poi : pois) {
			xCenter += poi.location.getLat();
			yCenter += poi.location.getLng();
		}

		if( !pois.isEmpty() ){
			return new LatLng(xCenter / pois.size(), yCenter / pois.size());
		}

		// Callers treat (0, 0) as "no start point".
		return new LatLng(0, 0);
	}

	/**
	 * Listener for the input events of the map view
	 */
	public final class MapInputListener implements MapViewListener {

		@Override
		public void onTapMap(MapView mapView, LatLng geoPoint) {

			// The route-editing and position-selection flow gets the tap first.
			boolean r = handleTap(RouteMapFragment.this, geoPoint, null);

			if(r){//Event processed by the RouteMapFragment flow
				return;
			}

			// The host has to be a HotelInfoRouteActivity. The first tap closes an open info card,
			// and only a later tap deselects the marker.
			if( ((HotelInfoRouteActivity)getActivity()).infoCard.getVisibility() == View.VISIBLE)	{
				((HotelInfoRouteActivity)getActivity()).infoCard.setVisibility(View.GONE);
			}else{
				resetSelectedMarker(markers.get(selectedPoiId));
				selectedPoiId = null;
			}//If info box is not shown
		}


		@Override
		public void onHideMarker(MapView mapView, Marker marker) {

		}

		@Override
		public void onShowMarker(MapView mapView, Marker marker) {

			}

		@Override
		public void onLongPressMarker(MapView mapView, Marker item) {
			// A long press on a marker is handled like a tap on the marker's position.
			handleTap(RouteMapFragment.this, item.getPoint(), item);
		}

		@Override
		public void onLongPressMap(MapView mapView, LatLng geoPoint) {
			handleTap(RouteMapFragment.this, geoPoint, null);
		}

		@Override
		public void onTapMarker(MapView mapView, Marker item) {

			//Forbidding tap at hidden POIs
			if(item.getRelatedObject() instanceof PoiItem
					&& ((PoiItem)item.getRelatedObject()).hidden){
				return;
			}

			//If we are setting the end point of a route
			LatLng myLocation = AppData.getInstance().getDistanceLocation();
			if(myLocation == null){
				myLocation = NetworkUtils.instance.getLastLocation();
			}

			// While a route end is being set, a marker tap picks the end point instead of opening
			// the POI.
			if(myLocation != null
					&& !(routeActivity instanceof JournalPlaybackActivity)
					&& AppData.getInstance().isSettingRoute()
					&& AppData.getInstance().getCalculatedRoutePath() == null
					)
			{
				LatLng geopoint = item.getPoint();
				Map<String, com.cyrotia.mtg.model.mobile.BoundingBox> areas =
						AppData.getInstance().getContainer().mapArea != null
						? AppData.getInstance().getContainer().mapArea.getRouteFindingAreas() : null;

				boolean moveAllowed = areas == null;

				// Without route-finding areas the end point is accepted. Otherwise it is accepted
				// only if one area contains both the end point and the current location.
				for(com.cyrotia.mtg.model.mobile.BoundingBox area : areas != null ? areas.values() : new ArrayList<com.cyrotia.mtg.model.mobile.BoundingBox>()){
					BoundingBox b = new BoundingBox(area);
					if(b.contains(geopoint) && b.contains(myLocation)){
						moveAllowed = true;
						break;
					}
				}//For each area

				if(moveAllowed){
					setRouteEndMarker(geopoint);

					calcRoute(myLocation, geopoint);

					return;
				}else{
					if(routeActivity != null){
						// This message stays longer than the 3000 ms used in handleTap.
						routeActivity.showTimedDialog(5000, getString(R.string.point_outside_area));
					}
					return ;
				}
			}//If not in change route mode

			if (item != null && item.getRelatedObject() != null && item.getRelatedObject() instanceof PoiItem) {
				PoiItem poi = ((PoiItem) item.getRelatedObject());
				if(item.getDrawable().getConstantState() == routeActivity.getResources().getDrawable(R.drawable.empty).getConstantState()){
					return;
				}

				// An active position selector takes marker taps before any POI view is opened.
				if(AppData.getInstance().getPositionSelector() != null){
					handleTap(RouteMapFragment.this, item.getPoint(), item);
					return;
				}

				// When a curious POI is shown, tapping it goes back. Tapping other POIs does
				// nothing.
				PoiItem myPoi = curiousPoi;
				if(curiousPoi == null){

					// In favorites mode, tapping a user favorite opens its editor instead of the
					// POI.
					if (AppData.getInstance().isFavoritesMode()
							&& FavoritesHelper.isUserFavorite(poi.getId())) {
						//In favorites entering point editor
						((HotelInfoRouteActivity) getActivity()).editFavorite((PoiItem) item.getRelatedObject());
						return;
					}

					tappedPoiId = poi.getId();

					PoiViewType POIType = poi.getViewType();
					boolean isEvent = poi.isComment();

					//////////////////////////////////////////////////
					// web
					if (!isEvent && POIType != null && POIType.equals(PoiViewType.web)) {
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("poiId", poi.getId());
						((HotelInfoRouteActivity) getActivity()).openActivity(".hotels.HotelInfoPOIHtmlOfflineActivity", params);
						return;
					}

					//////////////////////////////////////////////////
					// business card
					if (!isEvent && POIType != null && POIType.equals(PoiViewType.business)) {
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("poiId", poi.getId());
						((HotelInfoRouteActivity) getActivity()).openActivity(".hotels.HotelInfoPOIBusinessActivity", params);
						return;
					}

					List<PoiMedia> mediaList = poi.getMedia();

					//Only selecting the marker for POIs without a picture to show
					if (!isEvent
					    && (POIType == null
					    || mediaList == null
					    || mediaList.isEmpty()
					    || POIType.equals(PoiViewType.audio)
					    || POIType.equals(PoiViewType.picture)
					    || POIType.equals(PoiViewType.standard))
						)
					{
						((HotelInfoRouteActivity) getActivity()).infoCard.setVisibility(View.GONE);//Hide the information panel
						selectPoi(poi.getId(), 2);

						return;
					}
					//////////////////////////////////////////////////
					// show large text and picture

					else{
						// An event with comments or images opens the slide show, starting at image
						// 0 of a one-item list.
						if(isEvent &&
							(! poi.getComments().isEmpty() ||
							 ! poi.getPhotos().isEmpty())){
							//Show slide show if has any comments or images
							Intent slideShowIntent = new Intent().setClassName(((HotelInfoRouteActivity) getActivity()), "com.cyrotia.audioguide.ui.activities.hotels.SlideShowCommentActivity");
							Bundle bundle = new Bundle();
							bundle.putInt("KEY_IMAGEINDEX", 0);
							bundle.putBoolean("slideOpenedFromMap", true);
							ArrayList<String> indxlist = new ArrayList<>();
							indxlist.add(poi.getId());
							bundle.putStringArrayList("poiList",indxlist);

							slideShowIntent.putExtras(bundle);

							((HotelInfoRouteActivity) getActivity()).startActivity(slideShowIntent);
							return;
						}

						String text = poi.getTitle();
						if (text == null)
							text = "";

						Drawable drw = null;

						// For non-events, media was checked to be non-empty above. Events reach
						// this line without that check.
						ArrayList<PoiMedia> images = (ArrayList<PoiMedia>) poi.getMedia();

						if (!images.isEmpty()) {
							PoiMedia pm = images.get(0);

							//Load an image
							try {
								drw = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(pm.fileName, null, 0, 0, getActivity());
								// Without an image the card is not shown at all, and failures
								// while loading also return quietly.
								if(drw == null){//Do not show an empty popup with no image
									return ;
								}

							} catch (Exception ie) {
								return;
							}
							((HotelInfoRouteActivity) getActivity()).infoCard.setCardBackgroundColor(getActivity().getResources().getColor(R.color.color_blue));

							((HotelInfoRouteActivity) getActivity()).infoCard.setVisibility(View.VISIBLE);
							final Resources resources = ((HotelInfoRouteActivity) getActivity()).getResources();
							final DisplayMetrics dm = resources.getDisplayMetrics();
							float width = dm.widthPixels;
							float height = dm.heightPixels;

							float dp = dm.density;
							// The image is 3/4 of the shorter screen side. For example, 1080x1920
							// pixels gives 810.
							int imgW = (height > width ? (int) (width * (3f / 4f))
									: (int) (height * (3f / 4f)));
							((HotelInfoRouteActivity) getActivity()).infoImage.getLayoutParams().width = imgW;
							((HotelInfoRouteActivity) getActivity()).infoImage.setImageDrawable(drw);

							// An event's title is replaced by its date. The ID is read as epoch
							// milliseconds, and Long.valueOf throws NumberFormatException for a
							// non-numeric ID.
							if (isEvent) {
								//Events show their date, taken from the ID
								long time = Long.valueOf(poi.getId());
								text = new SimpleDateFormat("E, MMM d, yyyy HH:mm", Locale.getDefault())
										.format(new Date(time));
							}
							((HotelInfoRouteActivity) getActivity()).infoTitle.setText(text);

							// A positive screenSize gets the larger 19sp title.
							float textSize = ((HotelInfoRouteActivity) getActivity()).screenType > 0 ? 19f
									: 15f;

							((HotelInfoRouteActivity) getActivity()).infoTitle.setTextSize(textSize);
							((HotelInfoRouteActivity) getActivity()).topTagsLayout.setVisibility(View.GONE);
							((HotelInfoRouteActivity) getActivity()).bottomTagsLayout.setVisibility(View.GONE);

							if(! isEvent){
								//Measure text length for the text with the related text size
								Paint pnt = new Paint();
								// The size is converted to pixels so the measured width can be
								// compared with imgW.
								pnt.setTextSize(textSize * dp);
								final int titleMetric = (int) pnt.measureText(text);

								((HotelInfoRouteActivity) getActivity()).topTagsLayout.removeAllViews();
								((HotelInfoRouteActivity) getActivity()).topTagsLayout.removeAllViewsInLayout();
								((HotelInfoRouteActivity) getActivity()).bottomTagsLayout.removeAllViews();
								((HotelInfoRouteActivity) getActivity()).bottomTagsLayout.removeAllViewsInLayout();

								((HotelInfoRouteActivity) getActivity()).topTagsLayout.setVisibility(View.VISIBLE);
								// Each tag icon is 1/12 of the image width with a margin of 1/6 of
								// that. With imgW 810 that is 67 px and 11 px. When screenSize is
								// 0 it is 1/8 and 1/4, giving 101 px and 25 px.
								int wdth = imgW / 12;
								int m = wdth / 6;
								if(((HotelInfoRouteActivity) getActivity()).screenType == 0){
									wdth = imgW / 8;
									m = wdth / 4;
								}

								// At most ten tags fit. Both loops stop once counter passes 9.
								ImageView[] images2 = new ImageView[10];///Ten images at all
								// One LayoutParams instance is shared by every tag view.
								LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(wdth, wdth);

								pr.leftMargin = m;
								pr.bottomMargin = m;
								pr.topMargin = m / 2;

								int counter = 0;

								for(FilterItem item2 : ((HotelInfoRouteActivity) getActivity()).getFilterItems()){
									if(counter > 9){
										break;
									}
									if(item2.poiIds.contains(poi.getId())){
										images2[counter] = new ImageView(((HotelInfoRouteActivity) getActivity()));
										images2[counter].setImageDrawable(item2.getIcon(images2[counter], null));
										images2[counter].setTag(item2.id);
										images2[counter].setLayoutParams(pr);
										// Top-level tags get RouteTagClickListener, while
										// subcategories get RouteTagOpenListener.
										images2[counter].setOnClickListener(new RouteTagClickListener(((HotelInfoRouteActivity) getActivity())));

										counter++;
									}//If the current tag is in POI

									for(FilterItem item3 : (ArrayList<FilterItem>) (ArrayList) item2.getChildren()){
										if(counter > 9){
											break;
										}

										if(item3.poiIds.contains(poi.getId()))
										{
											images2[counter] = new ImageView(((HotelInfoRouteActivity) getActivity()));
											images2[counter].setImageDrawable(item3.getIcon(images2[counter], null));
											images2[counter].setTag(item3.id);
											images2[counter].setLayoutParams(pr);
											images2[counter].setOnClickListener(new RouteTagOpenListener(((HotelInfoRouteActivity) getActivity())));
											counter++;
										}//If the current sub category is in POI
									}//for each subitem

								}//for (items)

								// The total width of the tag row. For example, four tags of 67 px
								// with 11 px margins take 4 * 78 = 312 px.
								int imgMetric = counter * (wdth + m);

								// The 30 px is slack between the title and the tags. The title and
								// tags share the top row when both fit. When the tags fill less
								// than 60% of the width, the title is narrowed to make room.
								// Otherwise the tags move to the bottom row.
								if(titleMetric + imgMetric + 30 < imgW){
									//Draw images in the top box
										for(int i = 0; i < counter; i ++){
											((HotelInfoRouteActivity) getActivity()).topTagsLayout.addView(images2[i]);
										}
								}else if(imgMetric < imgW * 0.6){
									//Narrow the title and draw images in the top box
									((HotelInfoRouteActivity) getActivity()).infoTitle.getLayoutParams().width = imgW - imgMetric - 30;

									for(int i = 0; i < counter; i ++){
										((HotelInfoRouteActivity) getActivity()).topTagsLayout.addView(images2[i]);
									}
								}else{
									((HotelInfoRouteActivity) getActivity()).topTagsLayout.setVisibility(View.GONE);
									((HotelInfoRouteActivity) getActivity()).bottomTagsLayout.setVisibility(View.VISIBLE);
									//Draw images in the bottom box
									for(int i = 0; i < counter; i ++){
										((HotelInfoRouteActivity) getActivity()).bottomTagsLayout.addView(images2[i]);
									}
								}
							}
						}//If resource is present
					}
				} else if(poi.equals(myPoi)){
					getActivity().onBackPressed();
				}
			}else if (item != null && item.getRelatedObject() != null &&
					item.getRelatedObject() instanceof Tracker) {

				if(AppData.getInstance().getPositionSelector() != null){
					handleTap(RouteMapFragment.this, item.getPoint(), item);
				}

			}else if (item != null && item.getRelatedObject() != null
						&& item.getRelatedObject() instanceof Point
						&& AppData.getInstance().getEditedUserRoute() != null){
						Point p = (Point) item.getRelatedObject();
				routeActivity.editPanel.clearMenu();
				routeActivity.editPanel.setEditMode(false);
				routeActivity.editPanel.hideMenu();
				routeActivity.editPanel.addMenuItem(R.drawable.ic_fav_move_point_wrapper,
										  R.string.menu_change_location,
										  new RoutePointPickListener(routeActivity, p));

				if(routeActivity.routeEditorPanel.canMoveForward(p)){
					routeActivity.editPanel.addMenuItem(R.drawable.ic_fav_forvard_wrapper,
											  R.string.menu_move_forward,
											  new RoutePointDeleteListener(routeActivity, p));
				}

				if(routeActivity.routeEditorPanel.canMoveBack(p)){
					routeActivity.editPanel.addMenuItem(R.drawable.ic_fav_back_wrapper,
											  R.string.menu_move_back,
											  new RoutePointRemoveListener(routeActivity, p));
				}

				routeActivity.editPanel.addMenuItem(R.drawable.ic_fav_edit_point_wrapper,
										  R.string.menu_rename,
										  new RoutePointEditListener(routeActivity, p));
				routeActivity.editPanel.addMenuItem(R.drawable.ic_fav_remove_point_wrapper,
										  R.string.menu_delete,
										  new RouteEditorPointDeleteListener(routeActivity, p));

				routeActivity.editPanel.showRoutePoint(p);
			}
		}//onTapMarker

		@Override
		public void onMapMove(MapView mapView) {
			refreshMarkerIcons();
		}

		@Override
		public void onMapRotate(MapView mapView, float rotation) {

			if (routeActivity != null) {
				try {
					RouteMapFragment fragment = routeActivity.mapFragment;
					if (fragment != null && fragment.mapView != null) {
						// Marker rotation updates have to run on the UI thread. Exceptions are
						// ignored.
						routeActivity.runOnUiThread(new RouteRotationUpdater(routeActivity));
					}
				} catch (Exception ie) {
				}
			}
		}
	}//MapInputListener

	/**
	 * Clear all markers from the current map view.
	 */
	public final void clearMarkers(MapView myMapView) {
		try {

			// Each marker gets the empty icon before it is removed from the map.
			Drawable emptyIcon = this.getResources().getDrawable(R.drawable.empty);
			Iterator<Marker> iterator = this.markers.values().iterator();
			while (iterator.hasNext()) {// remove previous markers
				Marker m = iterator.next();
				myMapView.updateMarkerIcon(m, emptyIcon);
				myMapView.removeMarker(m);
			}//while

			myMapView.invalidate();
			// Any exception skips this line, so markers keeps its entries.
			this.markers.clear();
		} catch (Exception ie) {
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_route_map,
				container,
				false);
		this.mapView = (MapView) view.findViewById(R.id.mapView);

		mapView.onResume();

		this.zoomControls = (LinearLayout)view.findViewById(R.id.zoomControls2);
		this.zoomInControls = (LinearLayout) view.findViewById(R.id.zoomControls2_in);
		this.zoomOutControls = (LinearLayout) view.findViewById(R.id.zoomControls2_out);
		this.animatedMarker = (ImageView) view.findViewById(R.id.animatedMarker);
		TextView textOpenStreetMapCopyright = (TextView) view.findViewById(R.id.text_openstreetmap_copyright);
		HorizontalScrollView journalImagesScrollView = (HorizontalScrollView) view.findViewById(R.id.journalImagesScrollView);
		LinearLayout journalImagesList = (LinearLayout) view.findViewById(R.id.journalImagesList);//Container for journal picture images

		//Listener for taps, long presses and map moves
		mapView.setMapViewListener(mapViewListener);

		// drawRoutePath only draws points inside this box, so it has to be set before the route
		// path is drawn below.
		this.mapBoundingBox = this.mapView.getMapBoundingBox();

		// routeActivity has to be assigned before the view is created. The branches below also
		// call it without a null check.
		if(routeActivity != null){
			this.clusterEnabled = routeActivity.clusteringEnabled;
		}

		try {
			this.refreshMap();

			this.refreshMap();
			MapView mapViewInternal = mapView;
			if (mapViewInternal != null) {
				boolean showLocationAccuracy = AppPreferences.instance.preferences.getBoolean("gps_show_accuracy_circle", false);
				mapViewInternal.setDrawAccuracyEnabled(showLocationAccuracy);

			} else {
				Logger.warn("RouteMapFragment","mMapView is null");
			}

		} catch (Exception e) {
			Logger.error("RouteMapFragment", "initMapLayers()", e);
		}

		// Unregistered in onDestroy, together with the connection listener registered in onCreate.
		EventBus.getInstance().register(PoisChangedEvent.class, this.poiChangedListener);

		if(AppData.getInstance().getCalculatedRoutePath() != null){
			mapView.addRoute(AppData.getInstance().getCalculatedRoutePath());
		}

		if(AppData.getInstance().getCalculatedRouteEndMarker() != null){
			mapView.addMarker(AppData.getInstance().getCalculatedRouteEndMarker());
		}

		LatLng startPoint = null;

		if (this.selectedRoute != null && this.selectedRoute instanceof GuideRoute) {
			// The first path point is the default center. drawRoutePath skips null points, but
			// this line does not.
			startPoint = ((GuideRoute)this.selectedRoute).getPathPoints()[0];// first point is the map center by default
			// show route path
			drawRoutePath(this.mapView, ((GuideRoute)this.selectedRoute).getPathPoints(), 3);
			// init navigation with the route
			routeActivity.initNavigation((GuideRoute)this.selectedRoute);
		} else {
			//No route drawn on map - free navigating
			if(AppData.getInstance().getEditedUserRoute() == null){
				routeActivity.routeEditorPanel.updatePoints();// show current route points
				this.routeActivity.routeEditorBar.setVisibility(View.GONE);
			}

			// restore the curious POI (if any)
			if( savedInstanceState != null && !savedInstanceState.getString("curiousPoiId").isEmpty()){
						this.curiousPoi = AppData.getInstance().getPoiById(savedInstanceState.getString("curiousPoiId"));
			}

			// POIs with a null position are left out of both the sum and the count.
			if(this.curiousPoi == null && this.poiList != null && !this.poiList.isEmpty()){//Center on the mean position of the POIs if no curious POI is set

				int nullCount = 0;
				double avgLat = 0, avgLng = 0;
				for (PoiItem poi : this.poiList) {
					if(poi != null && poi.location != null){
						avgLat += poi.location.getLat();
						avgLng += poi.location.getLng();
					}else{
						++nullCount;
					}
				}

				avgLat /= (double)(this.poiList.size() - nullCount);
				avgLng /= (double)(this.poiList.size() - nullCount);

				startPoint = new LatLng(avgLat, avgLng);
			}else if(this.curiousPoi != null){
				startPoint = this.curiousPoi.location;
			}
			else
			{
				startPoint = getDefaultCenter();
			}

			if(this.curiousPoi == null)
			{
				if(poiList != null
				   && !poiList.isEmpty())
				{
					showPois(this.mapView, this.poiList);
				}
			}else{
				// show only the curious POI
				MapView myMapView = this.mapView;
				// Only the curious POI is tracked. It keeps style 0 and is not marked clusterable
				// here.
				this.markers.clear();
				Marker m = new Marker(this.curiousPoi.location);
				m.setRelatedObject(this.curiousPoi);
				m.setMarker(ResourceProvider.getInstance().provideDrawableSignForMarker(this.curiousPoi,
																					   getActivity(),
																					   getIconStyle(0)));
				m.setAnchor(new PointF(0f, 0f));
				m.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
				this.markers.put(this.curiousPoi.getId(), m);
				myMapView.addMarker(m);
				myMapView.invalidate();
			}
		}//If not showing current route

		// A zoom of 0 means the map has no zoom yet, so the default of 17 is kept.
		if(mapView.getZoomLevel() != 0){
			this.zoomLevel = mapView.getZoomLevel();
		}

		if(savedInstanceState != null){
			// After a restore, lowZoom is brought in line with the current zoom.
			onZoomChanged(zoomLevel);

			// restore the last selected marker (if any)
			this.selectedPoiId = savedInstanceState.getString("lastSelectedPoiId");
		}

		// (0, 0) counts as "no start point". getDefaultCenter can itself still return (0, 0).
		if(startPoint == null || (startPoint.getLat() == 0
		           && startPoint.getLng() == 0))
		{//No valid start point - use the default center
			startPoint = getDefaultCenter();
		}

		mapView.setMapCenter(startPoint);

		if(this.selectedPoiId != null){
			selectPoi(this.selectedPoiId, 2);
		}

		mapView.getMap().events.bind(new org.oscim.map.Map.UpdateListener() {

			@Override
			public void onMapEvent(Event e, MapPosition mapPosition) {

				if(e.equals(org.oscim.map.Map.SCALE_EVENT)){
					// Moving or rotating the map stops location tracking. A rotation also saves
					// the bearing for later.
					onZoomChanged(mapPosition.getZoomLevel());
				}else if(e.equals(org.oscim.map.Map.MOVE_EVENT)){
					if(routeActivity != null){
						routeActivity.setTrackingMode(TrackingMode.NONE);
					}
				}else if(e.equals(org.oscim.map.Map.ROTATE_EVENT)){
					AppData.getInstance().setSavedBearing(mapPosition.getBearing());

					if(routeActivity != null){
						routeActivity.setTrackingMode(TrackingMode.NONE);
					}
				}//If rotation
			}
		});

		// set click listener
		this.mapView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if( ((HotelInfoRouteActivity)getActivity()).infoCard.getVisibility() == View.VISIBLE)	{
					((HotelInfoRouteActivity)getActivity()).infoCard.setVisibility(View.GONE);
				}else{
					Marker m = markers.get(selectedPoiId);
					resetSelectedMarker(m);
					selectedPoiId = null;
				}//If info box is not shown
			}
		});

		this.zoomInControls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The animation is null unless assigned from outside.
				arg0.startAnimation(zoomAnimation);
				mapView.zoomIn();
				onZoomChanged(mapView.getZoomLevel());
			}
		});

		this.zoomOutControls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				arg0.startAnimation(zoomAnimation);
				mapView.zoomOut();
				onZoomChanged(mapView.getZoomLevel());
			}
		});

		// The initial call sets lowZoom for the starting zoom.
		onZoomChanged(mapView.getZoomLevel());

		return view;
	}

	public final void onZoomChanged(float zom){

		boolean change = false;
		// Icons are only refreshed when the zoom crosses 15.9. For example, 16.2 to 15.5 refreshes
		// them, while 15.5 to 14 does not.
		if(zom < 15.9 && ! this.lowZoom){
			this.lowZoom = true;
			change = true;

		}else if (zom >= 15.9 && this.lowZoom){
			this.lowZoom = false;
			change = true;
		}

		if(change){
			refreshMarkerIcons();
		}
	}

	/**
	 * Updates the icons of the markers lying in the current bounding box of the map
	 */
	public final void refreshMarkerIcons() {
		// The screen box is widened by 100 so that markers just outside the screen are updated
		// before they come into view.
		BoundingBox boundingBox = this.mapView.getScreenBoundingBox().expand(100f);//Extend the bounding box by 100

		// Only visiblePois are refreshed when set. Otherwise all POIs of the area are refreshed.
		List<PoiItem> currentPois = this.visiblePois;
		if(currentPois == null){
			currentPois = AppData.getInstance().getPOIs(false);
		}

		if(currentPois == null){
			return;
		}

		for (int i = 0; i < currentPois.size(); i++) {
			PoiItem p = currentPois.get(i);
			if(p != null) {
				if (boundingBox.contains(p.location)) {
					String id = p.getId();
					// The selected POI, the hotel and the curious POI keep the icons set
					// elsewhere.
					if (!id.equals(this.selectedPoiId) && !id.equals("hotel_location")) {
						if (this.curiousPoi != null && this.curiousPoi.getId().equals(id)) {//the curious POI keeps its icon
							continue;
						}

						Marker myPOI = this.markers.get(p.getId());
						if (myPOI != null) {// available marker for current POI
							Drawable poiIcon;
							//Hidden markers stay empty
							if ((this.poiList != null && this.poiList.contains(p)) || !p.hidden ) {
								// Micro dots are used when zoomed out, the full sign when
								// clustering is off, and a green pin otherwise.
								if (this.lowZoom) {
									poiIcon = getResources().getDrawable(R.drawable.ic_micro_poi);
								} else if (!this.clusterEnabled){
									poiIcon = ResourceProvider.getInstance().provideDrawableSignForMarker(p,
											getActivity(),
											getIconStyle(0));
								} else{
									poiIcon = getResources().getDrawable(R.drawable.ic_pin_green);
								}
							} else {
								poiIcon = getResources().getDrawable(R.drawable.empty);
							}

							Drawable oldPoiIcon = myPOI.getDrawable();
							// The marker is only touched when the icon differs (drawables of one
							// resource share their constant state).
							if (oldPoiIcon.getConstantState() != poiIcon.getConstantState()) {
								mapView.updateMarkerIcon(myPOI, poiIcon);
							}

						}//if(myPOI != null)
					}
				}
			}//If not null
		}//for

	}

	public final void refreshMap() {
		mapView.invalidate();
	}

	@Override
	public final void onDestroy() {

		super.onDestroy();
		// -1 is written first, so getDefaultCenter rejects the stored position unless it is
		// replaced below.
		AppPreferences.instance.setStoredLatitude(-1);
		AppPreferences.instance.setStoredLongitude(-1);

		// Only free navigation, with no route and no POI list, stores the current location.
		if(this.selectedRoute == null && this.poiList == null && NetworkUtils.instance.getLastLocation() != null){
			LatLng networkLocation = NetworkUtils.instance.getLastLocation();
			if( networkLocation != null){
				AppPreferences.instance.setStoredLatitude((float)networkLocation.getLat());
				AppPreferences.instance.setStoredLongitude((float)networkLocation.getLng());
			}
		}//If not route & POI mode - saves coordinates

		EventBus.getInstance().unregister(ConnectionEvent.class, this.connectionListener);
		EventBus.getInstance().unregister(PoisChangedEvent.class, this.poiChangedListener);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A route set before onCreate is kept. Otherwise the one selected in AppData is used.
		if (this.selectedRoute == null) {
			Route route = AppData.getInstance().getSelectedRoute();
			this.selectedRoute = route;
			if (this.selectedRoute == null) {
				Logger.warn("RouteMapFragment","no IWalk object obtained from the AppData.getSelectedRoute()");
			}
		}

		EventBus.getInstance().register(ConnectionEvent.class, this.connectionListener);
	}

	/**
	 * Saves the IDs of the selected POI and of the curious POI
	 * @param savedInstanceState - the state bundle to be restored on reentrance
	 */
	@Override
	public final void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		MapView mapViewInternal = this.mapView;
		mapViewInternal.onPause();

		// store the last selected marker (if any)
		savedInstanceState.putString("lastSelectedPoiId", this.selectedPoiId);
        // An empty string, not null, marks "no curious POI" for onCreateView.
        savedInstanceState.putString("curiousPoiId", this.curiousPoi != null ? this.curiousPoi.getId() : "");
	}

	/**
	 * Draw a path over the map from the points of the route lying in the base map area, with start and end markers.
	 * @param myMapView - the map to draw on
	 * @param routePoints - the list of route way points
	 * @param strokeWidth - width of the path line
	 */
	public final void drawRoutePath(MapView myMapView, LatLng[] routePoints, int strokeWidth) {
		if (routePoints == null) {
			return;
		}

		Route2 drawPath = new Route2();
		List<LatLng> wayPoints = new ArrayList<LatLng>();
		List<Marker> tracks = new ArrayList<Marker>();

		// add the point list to the path layer
		if (routePoints.length < 1) {
			return;
		}

		for (int i = 0; i < routePoints.length; i++) {
			if(routePoints[i] == null){
				continue;
			}
			// When mapBoundingBox is null, no points are drawn, but the start and end markers are
			// still added.
			if (this.mapBoundingBox != null && this.mapBoundingBox.contains(routePoints[i])) {
				drawPath.addPoint(routePoints[i]);// current point lies in the displayed map area
			}
		}
		Paint trackPaint = new Paint();
		trackPaint.setColor(Color.BLUE);
		trackPaint.setAntiAlias(true);
		trackPaint.setStyle(Paint.Style.STROKE);
		// Paint stroke width is in pixels.
		trackPaint.setStrokeWidth(strokeWidth);
		drawPath.paint = trackPaint;

		myMapView.addRoute(drawPath);

		// add markers for start/end points of the route
		Marker startMarker = new Marker(routePoints[0]);
		Drawable markerIcon = this.getActivity().getResources().getDrawable(R.drawable.ic_startpoint);
		startMarker.setAnchor(new PointF(0f, 0f));
		startMarker.setHotspot(Marker.HotspotPlace.CENTER);

		startMarker.setMarker(markerIcon);
		// The start and end markers are also stored in AppData.
		AppData.getInstance().setStartPoint(startMarker);
		myMapView.addMarker(startMarker);

		Marker endMarker = new Marker(routePoints[routePoints.length - 1]);
		markerIcon = this.getActivity().getResources().getDrawable(R.drawable.ic_endpoint);
		endMarker.setAnchor(new PointF(0, 0f));
		endMarker.setHotspot(Marker.HotspotPlace.CENTER);
		endMarker.setMarker(markerIcon);
		AppData.getInstance().setEndPoint(endMarker);
		myMapView.addMarker(endMarker);
	}//drawRoutePath()

	/**
	 * Removes the marker of the given POI ID from the map.
	 */
	public final void removeMarker(String id) {
		Marker m = this.markers.get(id);
		this.mapView.removeMarker(m);
		this.markers.remove(id);
	}

	/**
	 * Forgets the selected POI if it is not in the given list.
	 */
	public final void clearSelectionIfMissing(List<PoiItem> pois) {
		if (this.selectedPoiId != null && !pois.contains(AppData.getInstance().getPoiById(this.selectedPoiId))) {
			this.selectedPoiId = null;
		}
	}

	@Override
	public final void onResume() {

		super.onResume();
		mapView.onResume();
		MapView mapViewInternal = this.mapView;
		boolean iShowLocationAccuracy = AppPreferences.instance.preferences.getBoolean("gps_show_accuracy_circle", false);
		mapViewInternal.setDrawAccuracyEnabled(iShowLocationAccuracy);
	}//onResume()

	/**
	 * Add a marker for a POI to the map
	 * @param myMapView - the map view
	 * @param p - a POI
	 * @param invisible - whether the marker gets an empty icon
	 */
	public final Marker addPoiMarker(MapView myMapView, PoiItem p, boolean invisible) {

		LatLng point = p.location;
		Marker m = new Marker(point);
		m.setRelatedObject(p);
		Drawable poiIcon;

		// The hotel always uses style 0, even when zoomed out, and is never hidden.
		if (p.getId().equals("hotel_location")) {
			poiIcon = ResourceProvider.getInstance().provideDrawableSignForMarker(p,
																					   getActivity(),
																					   0);
		} else if (!invisible) {
			poiIcon = ResourceProvider.getInstance().provideDrawableSignForMarker(p,
																					   getActivity(),
																					   this.getIconStyle(0));
		} else {
			p.hidden = true;
			poiIcon = this.getResources().getDrawable(R.drawable.empty);
		}

		m.setMarker(poiIcon);
		m.setAnchor(new PointF(0f, 0f));
		m.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
		m.setClusterable(!p.hidden && this.clusterEnabled);

		// An existing marker keeps its place on the map and only takes the new icon. The returned
		// marker is then the new one, which is neither added nor tracked.
		if (this.markers.containsKey(p.getId())) {// marker is already assigned-> need to only update icon
			Marker previousMarker = this.markers.get(p.getId());
			previousMarker.setMarker(m.getDrawable());
			myMapView.updateMarkerIcon(previousMarker, m.getDrawable());
		}else{//Newly added
			this.markers.put(p.getId(), m);
			myMapView.addMarker(m);
		}

		return m;
	}//addPoiMarker()

	public final Marker addPoiMarkerAndRedraw(MapView myMapView, PoiItem p) {
		// The marker is always made visible, then the map is redrawn.
		Marker m = this.addPoiMarker(myMapView, p, false);
		myMapView.invalidate();
		return m;
	}

	@Override
	public final void onPause() {

		super.onPause();
		MapView mapViewInternal = this.mapView;
		mapViewInternal.onPause();

		// remove the markers and paths of the displayed routes
		Map<String, RouteMapData> markerMapItemMap = AppData.getInstance().getDisplayRouteMapData();
		Set<String> dropDownListFetchedRouteIds = markerMapItemMap.keySet();

		// The markers and paths of displayed routes and points are removed from the map and
		// cleared in AppData. They have to be recreated before they can be shown again.
		if (dropDownListFetchedRouteIds.size() != 0) {
			Iterator<String> rideIdssIterator = dropDownListFetchedRouteIds.iterator();
			while (rideIdssIterator.hasNext()) {
				String rideId = rideIdssIterator.next();
				RouteMapData rideMapData = markerMapItemMap.get(rideId);
				if (rideMapData.getMarkers().size() > 0) {
					for (Marker m : rideMapData.getMarkers()) {
						mapView.removeMarker(m);
					}
				}

				if (rideMapData.getPaths().size() > 0) {
					for (Route2 r : rideMapData.getPaths()) {
						mapView.removeRoute(r);
					}
				}

				rideMapData.setMarkers(null);
				rideMapData.setPaths(null);
			}
		}

		// remove the displayed point markers
		Map<String, MarkerMapData> pointMarkerMap = AppData.getInstance().getDisplayMarkerMapData();
		Set<String> dropDownListPointIds = pointMarkerMap.keySet();

		if (dropDownListPointIds.size() != 0) {
			Iterator<String> rideIdssIterator = dropDownListPointIds.iterator();
			while (rideIdssIterator.hasNext()) {
				String pointId = rideIdssIterator.next();
				MarkerMapData rideMapData = pointMarkerMap.get(pointId);

				if (rideMapData.getMarker() != null) {
					mapView.removeMarker(rideMapData.getMarker());
				}

				rideMapData.setMarker(null);
			}
		}

	}//onPause()

	/**
	 * Calculate the route using GraphHopper between the given start and end points.
	 */
	public final void calcRoute(LatLng startPoint, LatLng endPoint) {

		//Check if this request should be skipped
		if(this.routeActivity == null || this.routeActivity.calculatingRoute || !GraphHopperHelper.getInstance().isReady()){
			return;
		}

		this.routeActivity.routeHint.setVisibility(View.GONE);
		this.routeActivity.routeButton.setText(R.string.route_remove);
		// The hint is hidden and the route button switches to "remove" before the calculation
		// starts.
		GraphHopperHelper.getInstance().calcPath(startPoint, endPoint);
	}

	/**
	 * Hides the map marker of the given POI by giving it an empty icon.
	 * @param poiId - the unique ID of a POI which should be deselected
	 */
	public final void deselectMarker(String poiId) {
		if (poiId == null || this.markers == null) {
			return;
		}

		Marker m = this.markers.get(poiId);
		if (m == null) {
			return;
		}

		Drawable emptyIcon = getResources().getDrawable(R.drawable.empty);
		// The marker stays in markers and only gets the empty icon.
		mapView.updateMarkerIcon(m, emptyIcon);
	}

	/**
	 * Shows the end marker of the route to be calculated at the given point.
	 */
	public final void setRouteEndMarker(LatLng locationPoint) {

		// Only one route end marker exists at a time. The previous one is removed from both the
		// map and AppData.
		if(AppData.getInstance().getCalculatedRouteEndMarker() != null){
			mapView.removeMarker(AppData.getInstance().getCalculatedRouteEndMarker());
			AppData.getInstance().setCalculatedRouteEndMarker(null);
		}

		Marker endMarker = new Marker(locationPoint);

		BitmapDrawable mapPinBitmapDrawable =
				(BitmapDrawable) getResources().getDrawable(R.drawable.redpinshadowed);

		Bitmap pinBmp = mapPinBitmapDrawable.getBitmap();
		int markerSize = (int) getResources().
				getDimension(R.dimen.map_marker_selected_size);

		// The width is scaled to markerSize and the height keeps the aspect ratio, using integer
		// division. For example, a 48x64 pin with a markerSize of 36 becomes 36x48.
		pinBmp = Bitmap.createScaledBitmap(pinBmp,
												  markerSize,
												  markerSize * pinBmp.getHeight() / pinBmp.getWidth(),
												  false);
		endMarker.setAnchor(new PointF(0f, 0f));
		endMarker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), pinBmp);
		endMarker.setMarker(bitmapDrawable);// drawable is used instead of an icon

		this.mapView.addMarker(endMarker);
		AppData.getInstance().setCalculatedRouteEndMarker(endMarker);

		this.mapView.invalidate();
	}

}
