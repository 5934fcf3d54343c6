/*
 * Lets the user pick a destination on a map by tapping country markers and then city markers. Two
 * concurrent maps tie each City and Country to the marker drawn for it. A tapped city marker
 * reports the city's id to the city listener. A tapped country marker removes all country markers,
 * zooms to 7, centers on the mean position of that country's cities, and passes the center to the
 * country listener before the map moves there. Marker icons are made by inflating a label layout
 * and drawing it into a bitmap. The map view must be a VtmMapViewAdapter, because the constructor
 * casts it.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.map.MapViewListener;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;
import com.cyrotia.audioguide.ui.components.MapView;
import com.cyrotia.audioguide.ui.components.VtmMapViewAdapter;
import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Set;

import app.ui.listeners.CitySelectedListener;
import app.ui.listeners.Country;
import app.ui.listeners.CountrySelectedListener;

public class ChooseDestinationMapView extends LinearLayout {

    public MapView mapView;
    /**
     * One marker per key; to go from a marker back to its key, the tap handler scans the entries.
     */
    public final ConcurrentHashMap<City, Marker> cityMarkers = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Country, Marker> countryMarkers = new ConcurrentHashMap<>();
    public CitySelectedListener citySelectedListener;

    public int zoomLevel = 6;
    public CountrySelectedListener countrySelectedListener;
    public HotelInfoStartPageActivity activity;

    public ChooseDestinationMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.choose_destination_map_view_layout, this);

        // Returning here leaves mapView null, so getZoom then returns 6 and the other map calls
        // must not be used.
        if (isInEditMode()) {
            return;
        }

        mapView = findViewById(R.id.mapView);
        mapView.setMapViewListener(new MapViewListener() {
            @Override
            public void onMapMove(MapView mapView) {

            }

            @Override
            public void onMapRotate(MapView mapView, float degrees) {

            }

            @Override
            public void onShowMarker(MapView mapView, Marker marker) {

            }

            @Override
            public void onHideMarker(MapView mapView, Marker marker) {

            }

            @Override
            public void onTapMarker(MapView mapView, Marker marker) {
                // ConcurrentHashMap.contains tests values, so this asks whether the tapped marker
                // is a city marker; if no city listener is set, the country check runs instead.
                if (citySelectedListener != null && cityMarkers.contains(marker)) {
                    Set<City> cities = cityMarkers.keySet();
                    for (City city : cities) {
                        // Scans the keys to find which city owns the marker; the first match wins.
                        if (cityMarkers.get(city).equals(marker)) {
                            // The start page's listener opens the chosen city.
                            citySelectedListener.onCitySelected(city.getId());
                            break;
                        }
                    }
                } else if (countrySelectedListener != null && countryMarkers.contains(marker)) {
                    Set<Country> countries = countryMarkers.keySet();

                    for (Country country : countries) {
                        if (countryMarkers.get(country).equals(marker)) {
                            // Order matters here: country markers go first, then the zoom is set,
                            // then the start page adds the city markers, and only then does the
                            // map move.
                            removeCountryMarkers();
                            // Zoom 7 matches the level passed to the listener below.
                            mapView.setZoom(7.0F);
                            try {
                                // Center the map on the mean position of the country's cities
                                double latSum = 0.0;
                                double lngSum = 0.0;
                                for (LatLng location : country.cityLocations) {
                                    latSum += location.getLat();
                                    lngSum += location.getLng();
                                }
                                // The mean of the city positions: cities at (46, 8) and (48, 10)
                                // give the center (47, 9). An empty list gives NaN here (0.0 / 0),
                                // not an exception.
                                double lat = latSum / country.cityLocations.size();
                                double lng = lngSum / country.cityLocations.size();
                                LatLng center = new LatLng(lat, lng);
                                countrySelectedListener.onCountrySelected(7, center, country.countryId);
                                // The VTM adapter animates to the center over 1000 ms and returns;
                                // any other map jumps there at once.
                                if (mapView instanceof VtmMapViewAdapter) {
                                    ((VtmMapViewAdapter) mapView).animateMapTo(new LatLng(center.getLat(), center.getLng()), null, 1000);
                                    return;
                                }
                                mapView.setMapCenter(new LatLng(center.getLat(), center.getLng()));
                            } catch (Exception e) {}
                            break;
                        }
                    }
                }
            }

            @Override
            public void onTapMap(MapView mapView, LatLng position) {

            }

            @Override
            public void onLongPressMarker(MapView mapView, Marker marker) {

            }

            @Override
            public void onLongPressMap(MapView mapView, LatLng position) {

            }
        });
        ((VtmMapViewAdapter) mapView).chooseDestinationMapView = this;

        mapView.setUserLocationTrackingMode(TrackingMode.NONE);
        mapView.setMapCenter(new LatLng(47.05632400512695,8.31980991363525)); //Switzerland
        // The same level as the fallback that getZoom returns before the map exists.
        mapView.setZoom(6);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    }

    public void setActivity(HotelInfoStartPageActivity activity) {
        this.activity = activity;
    }

    public HotelInfoStartPageActivity getActivity() {
        return activity;
    }

    /**
     * Removes each city marker from the map, then empties the table; containsKey skips entries
     * that another thread removed during the loop.
     */
    public final void removeCityMarkers() {
        Set<City> cities = cityMarkers.keySet();
        for (City city : cities) {
            if (cityMarkers.containsKey(city)) {
                mapView.removeMarker(cityMarkers.get(city));
            }
        }
        cityMarkers.clear();
    }

    public final void removeCountryMarkers() {
        Set<Country> countries = countryMarkers.keySet();
        for (Country country : countries) {
            if (countryMarkers.containsKey(country)) {
                mapView.removeMarker(countryMarkers.get(country));
            }
        }
        countryMarkers.clear();
    }

    /**
     * The float zoom is truncated, so 6.8 becomes 6.
     */
    public int getZoom() {
        if (mapView != null) {
            return (int) mapView.getZoomLevel();
        }
        return 6;
    }

    public final void addCityMarker(City city) {
        // Adding a city that is already present first removes its old marker, so each city keeps
        // at most one marker, as far as City's equals and hashCode allow.
        if (cityMarkers.containsKey(city)) {
            if (cityMarkers.containsKey(city)) {
                mapView.removeMarker(cityMarkers.get(city));
                mapView.invalidate();
                cityMarkers.remove(city);
            }
        }


        Drawable markerDrawable = createCityLabel();
        Marker marker = new Marker(city.getLocation());
        // The icon hangs from the marker's top-left anchor point, with its bottom center as the
        // tap spot.
        marker.setAnchor(new PointF(0f, 0f));
        marker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
        marker.setMarker(markerDrawable);
        cityMarkers.put(city, marker);
        mapView.addMarker(marker);
        mapView.invalidate();
    }

    public final void addCountryMarker(Country country) {
        if (countryMarkers.containsKey(country)) {
            if (countryMarkers.containsKey(country)) {
                mapView.removeMarker(countryMarkers.get(country));
                mapView.invalidate();
                countryMarkers.remove(country);
            }
        }
        Drawable markerDrawable = createCountryLabel(country);
        Marker marker = new Marker(country.location);
        marker.setAnchor(new PointF(0f, 0f));
        marker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
        marker.setMarker(markerDrawable);
        countryMarkers.put(country, marker);
        mapView.addMarker(marker);
        mapView.invalidate();
    }

    /**
     * Only cities that already have a marker are updated; the new icon comes from createCityLabel,
     * which takes no city, so every city label looks the same.
     */
    public final void updateCityMarker(City city) {
        if (!cityMarkers.containsKey(city)) {
            return;
        }
        mapView.updateMarkerIcon(cityMarkers.get(city), createCityLabel());
        mapView.invalidate();
    }

    public final void updateCountryMarker(Country country) {
        if (!countryMarkers.containsKey(country)) {
            return;
        }
        mapView.updateMarkerIcon(countryMarkers.get(country), createCountryLabel(country));
        mapView.invalidate();
    }


    /**
     * Inflates the label without a parent, measures it with UNSPECIFIED to get its natural size,
     * lays it out at the origin, and takes a bitmap from its drawing cache before turning the
     * cache off.
     */
    public final Drawable createCityLabel() {
        LayoutInflater layoutInflater = (LayoutInflater) AGApplication.appContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout markerLayout = (RelativeLayout) layoutInflater.inflate(R.layout.map_city_label_layout_2, null);


        markerLayout.setDrawingCacheEnabled(true);
        markerLayout.measure(
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                        .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(),
                markerLayout.getMeasuredHeight());

        markerLayout.buildDrawingCache(true);

        Bitmap drawingCache = markerLayout.getDrawingCache();
        Bitmap newBitmap = Bitmap.createBitmap(drawingCache);

        markerLayout.setDrawingCacheEnabled(false);

        return new BitmapDrawable(getResources(), newBitmap);
    }

    public final Drawable createCountryLabel(Country country) {
        LayoutInflater layoutInflater = (LayoutInflater) AGApplication.appContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout markerLayout = (RelativeLayout) layoutInflater.inflate(R.layout.map_country_label_layout_2, null);

        TextView cityNbrTV = markerLayout.findViewById(R.id.citiesNbrTV);
        try {
            // Shows the number of cities; if this fails, the layout keeps its own text.
            cityNbrTV.setText("" + country.cities.size());
        } catch (Exception e) {}

        ImageView flagImage = markerLayout.findViewById(R.id.flagImg);

        // The flag is looked up by country id; when none is returned, the flag image from the
        // layout stays.
        Drawable flagIcon = AppData.getInstance().getBackgroundImageByName(
                "images/countries/" + country.countryId + ".png", null,
                flagImage, true, true, false);

        if (flagIcon != null) {
            flagImage.setImageDrawable(flagIcon);
        }

        markerLayout.setDrawingCacheEnabled(true);
        markerLayout.measure(
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                        .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(),
                markerLayout.getMeasuredHeight());

        markerLayout.buildDrawingCache(true);

        Bitmap drawingCache = markerLayout.getDrawingCache();
        Bitmap newBitmap = Bitmap.createBitmap(drawingCache);

        markerLayout.setDrawingCacheEnabled(false);

        return new BitmapDrawable(getResources(), newBitmap);
    }

    /**
     * With no listener set, taps on city markers are ignored.
     */
    public void setCitySelectedEventListener(CitySelectedListener citySelectedListener) {
        this.citySelectedListener = citySelectedListener;
    }

    /**
     * With no listener set, taps on country markers are ignored.
     */
    public void setCountrySelectedEventListener(CountrySelectedListener countrySelectedListener) {
        this.countrySelectedListener = countrySelectedListener;
    }

    /**
     * Forwards pausing to the underlying map; mapView must already exist.
     */
    public void setPause(boolean value) {
        mapView.getMap().pause(value);
    }
}
