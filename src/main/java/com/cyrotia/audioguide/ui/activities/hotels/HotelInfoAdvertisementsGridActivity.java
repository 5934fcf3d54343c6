/*
 * Builds the category list once from the items in ItemRepository and shows the matching offers in
 * a two-column grid. That grid is rebuilt whenever applyFilters runs. The popup edits the same
 * FilterItem objects that the category list holds, and initialSelection records their state at
 * opening for the dismiss listener.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import adapters.ContentAdapter;
import app.hotels.filter.FilterItem;
import app.hotels.filter.FilterPopupMenu;
import promotions.ContentItem;
import repository.ItemRepository;

/**
 * The partner's special offers in a grid, filtered by their categories (offerType) through a
 * popup; a tap opens the offer.
 */
public class HotelInfoAdvertisementsGridActivity extends AGActionBarActivity implements OnChatItemClickListener {

    /** The categories: one child per offerType of the offers, all on at first. */
    public FilterItem categories = new FilterItem("offers", null, true);
    public FilterPopupMenu filterPanel;
    /** The children's selection when the popup opened. */
    public List<Boolean> initialSelection;
    public ArrayList<ContentItem> shownItems = new ArrayList<>();
    public RecyclerView offersRecycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_info_advertisements_grid);
        updateToolbar(getString(R.string.special_offers));
        List<String> types = new ArrayList<>();
        // Only items of type SPE with an offerType count. The types list keeps one category per
        // offerType, in the order each type is first seen.
        for (ContentItem item : ItemRepository.items) {
            if ("SPE".equals(item.type) && item.offerType != null && !types.contains(item.offerType)) {
                types.add(item.offerType);
                categories.getChildren().add(new FilterItem(item.offerType, item.offerType, true));
            }
        }
        offersRecycler = findViewById(R.id.hotelInfoBannersRecyclerView);
        offersRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        applyFilters();
    }

    /** Shows the offers whose category is on. */
    public void applyFilters() {
        shownItems = new ArrayList<>();
        // Each item is checked against every category; since category ids are unique, an item is
        // added at most once. Example: with food on and spa off, an SPE item of type food is shown
        // and one of type spa is not. An item with no offerType matches nothing.
        for (ContentItem item : ItemRepository.items) {
            for (FilterItem category : categories.getChildren()) {
                if (category.selected && "SPE".equals(item.type) && category.id.equals(item.offerType)) shownItems.add(item);
            }
        }
        // A new adapter on every call replaces the grid's contents outright.
        offersRecycler.setAdapter(new ContentAdapter(shownItems));
    }

    /** Opens the categories popup under the filter button; its dismissal reapplies a changed selection. */
    public void showFilter(View anchor) {
        filterPanel = new FilterPopupMenu(this, getString(R.string.offers_filter_title), 0);
        // The popup gets the same FilterItem objects, not copies, so its ticks change categories
        // directly.
        filterPanel.items.addAll(categories.getChildren());
        initialSelection = new ArrayList<>();
        // The snapshot is taken before the popup shows, so the dismiss listener can tell whether
        // anything changed.
        for (FilterItem category : categories.getChildren()) initialSelection.add(category.selected);
        filterPanel.okButton.setOnClickListener(v -> filterPanel.popupWindow.dismiss());
        filterPanel.popupWindow.setOnDismissListener(new HotelInfoAdvertisementsPopupDismissListener(this, categories));
        Rect rect = new Rect();
        // The anchor's on-screen rectangle places the popup under the filter button.
        anchor.getGlobalVisibleRect(rect);
        filterPanel.showAtAnchor(anchor, rect);
    }

    @Override
    public void onItemClick(View view, String id) {
        HashMap<String, Object> params = new HashMap<>();
        // The tapped item's id is sent as adId.
        params.put("adId", id);
        openActivity(".hotels.HotelInfoAdvertisementActivity", params);
    }
}
