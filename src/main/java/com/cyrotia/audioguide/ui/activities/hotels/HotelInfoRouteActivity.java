/*
 * A route map screen that adds an info card for a tapped POI, a favourites toggle and tag filters
 * on top of RouteActivity. onCreate builds one filter item per tag found on the area's POIs, adds
 * child tags from the container's tag tree, and looks up display names. refreshFilterView then
 * combines the selected tags (all or any, chosen by the latch) with the search word to decide
 * which markers stay on the map. Filter state is keyed by nodeId in AppData's map.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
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
import app.hotels.filter.FilterItemClickListener;
import app.hotels.filter.FullScreenFilterPopup;
import app.hotels.filter.RouteFilterPanel;
import app.hotels.filter.ChatPopupMenu;
import adapters.FilterGridAdapter;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.FilterWrapper;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.mobile.ILabelledImage;
import poi.PoiItem;
import search.SearchTask;

/**
 * The partner's route map: a tapped POI shows in the info card (image, title, its filter tags at
 * the top or, on small screens, below).
 */
public class HotelInfoRouteActivity extends RouteActivity implements FilterGridAdapter.Listener {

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
    /**
     * Not filled or read in this class.
     */
    public HashSet<String> filterIds;
    /** Only one filter panel at a time. */
    public boolean filterShown;
    /** The node whose filter state (intersect or union, search word) is kept in AppData's map. */
    public String nodeId;
    /**
     * True keeps only POIs carrying every selected tag; false keeps POIs carrying at least one.
     */
    public boolean latchIsIntersect;
    /**
     * Starts as "", which every title contains, so no search word means no filtering by title.
     */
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
        // The filter state is kept under the opener's node, else under the route.
        nodeId = getIntent().hasExtra("nodeId") ? getIntent().getStringExtra("nodeId") : "route_" + getIntent().getIntExtra("key_route_id", -1);
        tooltipView = findViewById(R.id.route_tooltip);
        overlayView = findViewById(R.id.route_overlay);
        findViewById(R.id.route_filter_button).setOnTouchListener(new HotelInfoRouteFilterTouchListener(this));
        findViewById(R.id.route_settings_button).setOnTouchListener(new HotelInfoRoutePopupTouchListener(this));
        // Switches favourites mode, in which a tapped favourite of the user's opens its editor.
        favoritesButton = findViewById(R.id.route_favorites_button);
        // The button's activated state mirrors the global mode, both at start and after each tap.
        favoritesButton.setActivated(AppData.getInstance().isFavoritesMode());
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppData.getInstance().setFavoritesMode(!AppData.getInstance().isFavoritesMode());
                v.setActivated(AppData.getInstance().isFavoritesMode());
            }
        });
        // One filter item a tag of the area's POIs, holding the POIs that carry it.
        HashMap<String, FilterItem> byTag = new HashMap<>();
        // Tags appear in the order first met. POI A tagged x and y, plus POI B tagged y, give x
        // holding {A} and y holding {A, B}. POIs with null tags add nothing.
        for (PoiItem poi : AppData.getInstance().getPOIs(false)) {
            for (String tag : poi.poi.getTags() == null ? new ArrayList<String>() : poi.poi.getTags()) {
                if (!byTag.containsKey(tag)) {
                    byTag.put(tag, new FilterItem(tag, tag, false));
                    filterItems.add(byTag.get(tag));
                }
                byTag.get(tag).poiIds.add(poi.getId());
            }
        }
        // A tag of the area's tag tree brings its child tags, which the full-screen list offers.
        PoiTagIndex index = AppData.getInstance().getContainer() == null ? null : AppData.getInstance().getContainer().poiTagIndex;
        for (PoiTagIndex top : index == null ? new ArrayList<PoiTagIndex>() : index.getChildTags().values()) {
            FilterItem item = byTag.get(top.getDictionaryNodeId());
            // Children are attached only to top tags that some POI carries; a tag tree entry with
            // no matching item is skipped.
            for (PoiTagIndex child : item == null ? new ArrayList<PoiTagIndex>() : top.getChildTags().values()) {
                FilterItem sub = new FilterItem(child.getDictionaryNodeId(), child.getDictionaryNodeId(), false);
                sub.poiIds.addAll(child.getAllPoiIds());
                item.getChildren().add(sub);
                // Child ids join the map so their names are looked up too. A child sharing a top
                // tag's id replaces that entry in the map.
                byTag.put(sub.id, sub);
            }
        }
        for (ILabelledImage tag : GlobalSearchHelper.<ILabelledImage>getFromCurrentDbByIds(new ArrayList<>(byTag.keySet()))) {
            // Ids not found in the database keep the title they were built with, which is the tag
            // id itself.
            byTag.get(tag.getId()).title = tag.getName();
        }
    }

    public List<FilterItem> getFilterItems() {
        return filterItems;
    }

    /** The full-screen filter list while it is open; its entries keep the select-all box in step. */
    public FullScreenFilterPopup filterPopup;

    /**
     * Rate-limits search runs while the user types.
     */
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

    public RouteFilterPanel filterPanel;
    public View tooltipView;
    /** The favourites mode toggle. */
    public View favoritesButton;
    public View overlayView;
    public FilterEntry filterSelection;
    /** The settings popup (speak on approach). */
    public ChatPopupMenu popupMenu;

    /** The search word kept for the node, or the last one typed. */
    public String getSearchText() {
        FilterWrapper wrapper = nodeId == null || AppData.getInstance().getMapOfNodeFilters() == null ? null
                : AppData.getInstance().getMapOfNodeFilters().get(nodeId);
        // A word kept for the node wins over the one typed in this session.
        return wrapper != null && wrapper.getSearchWord() != null ? wrapper.getSearchWord() : searchText;
    }

    public void setOverlayVisible(boolean visible) {
        overlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** A tag with child tags opens the full-screen list of its children, a select-all row and OK. */
    @Override
    public void onFilterEntryClick(FilterEntry entry) {
        // Tags without children have no full-screen list, so the tap is ignored.
        if (entry.getChildren().isEmpty()) {
            return;
        }
        filterPopup = new FullScreenFilterPopup(this, 0);
        filterPopup.items.addAll(entry.getChildren());
        filterPopup.listener = new RouteItemCallback(this, entry);
        filterPopup.adapter = filterPopup.new FullScreenFilterAdapter(this, filterPopup.items);
        filterPopup.listView.setAdapter(filterPopup.adapter);
        filterPopup.listView.setOnItemClickListener(new FilterItemClickListener(filterPopup));
        boolean all = true;
        for (FilterEntry child : entry.getChildren()) {
            // The box starts checked only if every child is selected.
            all &= child.selected;
        }
        int box = all ? R.drawable.ic_background_square_2 : R.drawable.ic_background_square;
        filterPopup.selectAllButton.setBackgroundResource(box);
        // The button's tag records which box image is showing.
        filterPopup.selectAllButton.setTag(box);
        filterPopup.selectAllButton.setOnClickListener(new RouteSelectAllListener(this, entry));
        filterPopup.okCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK only closes the popup; any selection changes were made by the entry
                // listeners.
                filterPopup.popupWindow.dismiss();
            }
        });
        // Sized to the full screen and centred over the activity's window.
        filterPopup.popupWindow.setWidth(filterPopup.screenWidth);
        filterPopup.popupWindow.setHeight(filterPopup.screenHeight);
        filterPopup.popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /** Shows on the map the POIs of the selected tags (all of them, or any, by the latch) whose title holds the search word. */
    public void refreshFilterView() {
        List<PoiItem> shown = new ArrayList<>();
        for (PoiItem poi : AppData.getInstance().getPOIs(false)) {
            // none stays true when no tag is selected, and then every POI passes the tag test.
            boolean all = true, any = false, none = true;
            for (FilterItem item : filterItems) {
                if (item.selected) {
                    none = false;
                    // A tag whose children are chosen holds the POIs of those children.
                    boolean has = false, anyChild = false;
                    for (FilterItem child : item.getChildren()) {
                        anyChild |= child.selected;
                        has |= child.selected && child.poiIds.contains(poi.getId());
                    }
                    // When any child of a tag is selected, only the selected children count. If
                    // tag y has child y1 selected and y1 holds only A, then B, though tagged y,
                    // fails y.
                    has = anyChild ? has : item.poiIds.contains(poi.getId());
                    all &= has;
                    any |= has;
                }
            }
            String title = poi.getTitle() == null ? "" : poi.getTitle().toLowerCase();
            // Uses the searchText field, not getSearchText. The match is case-insensitive and
            // looks for the word anywhere in the title.
            if ((none || (latchIsIntersect ? all : any)) && title.contains(searchText.toLowerCase())) {
                shown.add(poi);
            }
        }
        // Replaces the visible set wholesale before redrawing the markers.
        mapFragment.visiblePois = shown;
        mapFragment.refreshMarkerIcons();
    }
}
