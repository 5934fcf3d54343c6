/*
 * Builds the start page's country rows from a copy of the given map's values, keeping the map's
 * insertion order. Each bind sets the country name and its click, then rebuilds the city column
 * from scratch when the country is expanded. Every click goes to the hosting activity, which must
 * be a HotelInfoStartPageActivity; the cast happens at tap time, so any other activity throws
 * ClassCastException on the first tap.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.listeners.Country;

import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The start page's countries as a list: a row per country whose cities show when it is expanded.
 * A tap on a country sends "country_<id>" to the start page's onCityItemClicked; a city, tagged with
 * its id, opens through goToCity.
 */
public final class CountryListAdapter extends RecyclerView.Adapter<CountryListAdapter.ViewHolder> {

    public final Activity activity;
    public final List<Country> countries;
    public final int sizeClass;

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final View cellView;
        public final LinearLayout leftColumnGroup;
        public final LinearLayout rightColumnGroup;
        /** The cities shown under the country; the auto scroll clicks through them. */
        public final LinearLayout imagesContainer;
        public Country country;

        ViewHolder(View view) {
            super(view);
            cellView = view;
            leftColumnGroup = view.findViewById(R.id.countryLL);
            rightColumnGroup = view.findViewById(R.id.cities_container_LL);
            // This is the same view as rightColumnGroup under a second name, so changes through
            // either affect both.
            imagesContainer = rightColumnGroup;
        }
    }

    public CountryListAdapter(Activity activity, LinkedHashMap<String, Country> countries, int sizeClass) {
        this.activity = activity;
        // The list is a snapshot. Countries added to or removed from the map later are not seen,
        // while changes to a Country object, such as expanded, are.
        this.countries = new ArrayList<>(countries.values());
        this.sizeClass = sizeClass;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_country_list, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Country country = countries.get(position);
        holder.country = country;
        TextView name = holder.leftColumnGroup.findViewById(R.id.countryHeaderTitle);
        name.setText(country.countryName);
        holder.leftColumnGroup.setOnClickListener(v ->
                ((HotelInfoStartPageActivity) activity).onCityItemClicked(v, "country_" + country.countryId));
        // Cities are inflated on every bind, so a recycled row's old ones must go first or they
        // would pile up.
        holder.rightColumnGroup.removeAllViews();
        holder.rightColumnGroup.setVisibility(country.expanded ? View.VISIBLE : View.GONE);
        // Collapsed countries, and expanded ones with a null city list, show no cities. An empty
        // list shows a visible but empty column.
        if (!country.expanded || country.cities == null) return;
        for (City city : country.cities) {
            View item = LayoutInflater.from(activity).inflate(R.layout.city_image_list_item, holder.rightColumnGroup, false);
            ((TextView) item.findViewById(R.id.city_nameTV)).setText(city.getName());
            // goToCity receives only the tapped view, so the city's id travels as the view's tag.
            item.setTag(city.getId());
            item.setOnClickListener(v -> ((HotelInfoStartPageActivity) activity).goToCity(v));
            holder.rightColumnGroup.addView(item);
        }
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }
}
