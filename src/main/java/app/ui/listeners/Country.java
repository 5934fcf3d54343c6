/*
 * A mutable data row with no logic: its identity, its cities with their names and coordinates, a
 * map location, and the row's type together with its expanded, selected and tag state.
 */
package app.ui.listeners;

import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.List;
import java.util.Set;

/** A row of the start page's list: a country with its cities, or (itemType 4) the cities container of a grid row. */
public class Country {

    public String countryId;
    public String countryName;
    public List<City> cities;
    public Set<String> cityNames;
    public Set<LatLng> cityLocations;
    public LatLng location;
    public int itemType;
    public boolean expanded;
    public boolean selected;
    public String selectedTag;
}
