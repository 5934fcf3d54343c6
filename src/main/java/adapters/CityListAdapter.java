/*
 * Lists cities in a RecyclerView, using each city's GUI view type to choose between a header
 * layout and a city card layout. Header rows (type 1) are inflated but get no data and no click
 * handler. Other rows show the city name, the country name and a country banner loaded from an
 * image path built from the country id. A tap on a city card calls onItemClick with the city id,
 * but only when the hosting context is HotelInfoStartPageLoadPartnerActivity.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageLoadPartnerActivity;

import logging.Logger;

import java.util.List;

public final class CityListAdapter extends RecyclerView.Adapter {
    /**
     * Items are read by position both here and through each holder's adapter reference, so the
     * list must not change without the adapter being notified.
     */
    public final List<City> cities;
    public final Integer layoutId;

    /**
     * The list is raw; every element must be a City or binding will fail when it is read as one.
     */
    public CityListAdapter(Activity activity, List list) {
        this.cities = list;
        this.layoutId = Integer.valueOf(R.layout.item_city_load_partner);
        int widthPixels = activity.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public final int getItemCount() {
        return cities.size();
    }

    @Override
    public final int getItemViewType(int i) {
        // This value is passed back as the view type argument of onCreateViewHolder, so type 1
        // gets the header layout and every other value gets the city card.
        return cities.get(i).getGuiViewType();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        CityViewHolder cityViewHolder = (CityViewHolder) holder;
        try {
            // Header holders never looked up their views, so they are skipped here; binding them
            // would throw on null fields.
            if (cityViewHolder.adapter.cities.get(i).getGuiViewType() != 1) {
                cityViewHolder.city = cityViewHolder.adapter.cities.get(i);
                cityViewHolder.countryHeaderCard.setVisibility(View.GONE);
                // The city is forced to expanded first, so the check below always holds: the card
                // gets visibility 0 (VISIBLE) rather than 8 (GONE) and the item is marked
                // activated.
                cityViewHolder.city.setExpanded(true);
                cityViewHolder.cellCard.setVisibility(cityViewHolder.city.isExpanded() ? 0 : 8);
                cityViewHolder.itemView.setActivated(cityViewHolder.city.isExpanded());
                if (cityViewHolder.city.isExpanded()) {
                    cityViewHolder.cityTitle.setText(cityViewHolder.city.getName());
                    // For a country id of 7 the path is "images/countries/7.png"; a null result
                    // keeps whatever background the recycled view had before.
                    Drawable backgroundImageByName = AppData.getInstance().getBackgroundImageByName("images/countries/" + cityViewHolder.city.getCountryId() + ".png", cityViewHolder.countryBanner2, null, true, true, false);
                    if (backgroundImageByName != null) {
                        cityViewHolder.countryBanner2.setBackgroundDrawable(backgroundImageByName);
                    }
                    cityViewHolder.countryTitle.setText(cityViewHolder.city.getCountryName());
                }
            }
        } catch (Exception e) {
            // Any failure while binding is logged and leaves the row only partly filled, not a
            // crash.
            Logger.error("LabelledImageExtendedRecyclerAdapter", "Exception!", e);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // View type 1 inflates the header layout; all other types use the city card layout stored
        // in layoutId.
        return new CityViewHolder(i == 1 ? LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_city_load_partner_header, viewGroup, false) : LayoutInflater.from(viewGroup.getContext()).inflate(this.layoutId.intValue(), viewGroup, false), i);
    }

    public final class CityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public City city;
        public CardView cellCard;
        public CardView countryHeaderCard;
        public LinearLayout countryBanner2;
        public TextView countryTitle;
        public TextView cityTitle;
        /**
         * Refers to the enclosing adapter so bind code can read the list through the holder.
         */
        private CityListAdapter adapter;

        @Override // android.view.View.OnClickListener
        public final void onClick(View view) {
            Context context = view.getContext();
            // Clicks from any other context are ignored.
            if (context instanceof HotelInfoStartPageLoadPartnerActivity) {
                ((HotelInfoStartPageLoadPartnerActivity) context).onItemClick(view, city.getId());
            }
        }

        public CityViewHolder(View view, int viewType) {
            super(view);
            this.adapter = CityListAdapter.this;
            // Header rows have no views to bind
            if (viewType == 1) {
                return;
            }
            CardView cardView = view.findViewById(R.id.cell);
            this.cellCard = cardView;
            this.countryHeaderCard = view.findViewById(R.id.countryHeaderCV);
            LinearLayout countryBanner = view.findViewById(R.id.countryBanner);
            TextView firstCountryTitle = view.findViewById(R.id.countryTitle);
            this.countryBanner2 = view.findViewById(R.id.countryBanner2);
            this.countryTitle = view.findViewById(R.id.countryTitle2);
            TextView citiesList = view.findViewById(R.id.citiesList);
            TextView textView = view.findViewById(R.id.cityTitle);
            this.cityTitle = textView;
            // Only the city card is clickable; header rows return before this point and never
            // register a listener.
            this.cellCard.setOnClickListener(this);
        }
    }
}
