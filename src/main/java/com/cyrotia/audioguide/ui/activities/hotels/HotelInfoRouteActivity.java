package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.RouteActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.hotels.filter.FilterEntry;
import app.hotels.filter.FilterItem;
import app.hotels.filter.FullScreenFilterPopup;
import poi.PoiItem;
import search.SearchTask;

/**
 * The partner's route map: a tapped POI shows in the info card (image, title, its filter tags at
 * the top or, on small screens, below).
 */
public class HotelInfoRouteActivity extends RouteActivity {

    public CardView infoCard;
    public ImageView infoImage;
    public TextView infoTitle;
    public LinearLayout topTagsLayout;
    public LinearLayout bottomTagsLayout;
    /** The device's size class (0 for phones), which sizes the info card and the filter panel. */
    public int screenType;
    /** The map's filter tags, each with the POIs it holds. */
    public List<FilterItem> filterItems = new ArrayList<>();
    /** The filter panel's entries, copied from the filter items each time it opens. */
    public ArrayList<FilterEntry> filterEntries;
    public HashSet<String> filterIds;
    /** Only one filter panel at a time. */
    public boolean filterShown;
    public boolean isFilterPopupShowing;
    /** The node whose filter state (intersect or union, search word) is kept in AppData's map. */
    public String nodeId;
    public boolean latchIsIntersect;
    public String searchText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenType = AGActionBarActivity.deviceSizeClass;
        infoCard = (CardView) findViewById(R.id.info_card);
        infoImage = (ImageView) findViewById(R.id.info_image);
        infoTitle = (TextView) findViewById(R.id.info_title);
        topTagsLayout = (LinearLayout) findViewById(R.id.info_top_tags);
        bottomTagsLayout = (LinearLayout) findViewById(R.id.info_bottom_tags);
    }

    public List<FilterItem> getFilterItems() {
        return filterItems;
    }

    /** The full-screen filter list while it is open; its entries keep the select-all box in step. */
    public FullScreenFilterPopup filterPopup;

    /** The filter panel's search field and the button that clears it. */
    public static final class SearchBar {
        public EditText searchInput;
        public View clearButton;
    }

    public SearchBar searchBar;
    public final SearchTask.Throttle searchThrottle = new SearchTask.Throttle();
    /** Keeps the search word once the typing has paused. */
    public final SearchTask.ResultListener searchResultListener = new SearchTask.ResultListener() {
        @Override
        public void onSearchResult(String word) {
            searchText = word;
        }
    };

    /** A user's favourite is edited (moved, renamed, removed, shared) on the map screen, opened on that point. */
    public void editFavorite(PoiItem poi) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("poiId", poi.getId());
        openActivity(".FastMapActivity", params);
    }
}
