/*
 * Builds a two-column card grid from the point ids passed in, plus an optional offline row at the
 * top and a footer row at the end. A card tap opens the right screen for the point's view type.
 * The note panel and the item list are public so that subclasses can rebind taps to note editing
 * and redraw the adapter.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.components.hotels.EditPanelLight;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.PoiViewType;

import java.util.ArrayList;
import java.util.List;

import adapters.HotelPoiGridAdapter;
import poi.PoiItem;
import utils.NetworkUtils;

/**
 * The points of a node's search (extras poiList, nodeId, activityTitle) as cards, two a row; a
 * card opens its point's screen by view type.
 */
public class HotelInfoPOIStaticGridActivity extends AGActionBarActivity implements OnChatItemClickListener {
    /** The node searched, whose more-info link the grid's footer opens. */
    public Node hotelData;
    /**
     * Holds the node's points plus any synthetic rows made by rowItem; the span lookup and the
     * adapter both index this same list.
     */
    public List<PoiItem> items;
    public HotelPoiGridAdapter adapter;
    /**
     * Stays hidden until a subclass's tap binds a point to it, and cancel hides it again.
     */
    public EditPanelLight editPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_info_poi_static_grid);
        editPanel = (EditPanelLight) findViewById(R.id.editPanelLight);
        // The note panel reads and writes the user's database, opened here.
        UserDb.getInstance(this);
        Bundle extras = getIntent().getExtras();
        ArrayList<String> poiIds = extras == null ? null : extras.getStringArrayList("poiList");
        // A missing id list or unloaded content closes the screen before anything is built.
        if (poiIds == null || AppData.getInstance().getContainer() == null) {
            finish();
            return;
        }
        updateToolbar(extras.getString("activityTitle"));
        // This can be null when the node id is absent or unknown, and then no footer row is added.
        hotelData = AppData.getInstance().getNodeById(extras.getString("nodeId"));
        items = AppData.getInstance().getPOIs(poiIds);
        // Offline, the first row tells so; the node's more-info link, where it has one, ends the grid.
        if (!NetworkUtils.isNetworkAvailable()) items.add(0, rowItem("noNetwork", "", 8));
        if (hotelData != null && hotelData.getMoreInfoLink() != null) items.add(rowItem("footer", hotelData.getMoreInfoLinkTitle(), 6));
        ColumnConfig columnConfig = new ColumnConfig();
        columnConfig.columnCount = 2;
        // The screen width minus one margin, split into two, minus a margin per card. With 1080 px
        // and a 30 px margin that gives (1080 - 30) / 2 - 30 = 495 px.
        columnConfig.itemWidth = (getResources().getDisplayMetrics().widthPixels - dpSizePixels) / 2f - dpSizePixels;
        adapter = new HotelPoiGridAdapter(this, items, columnConfig, R.layout.grid_item_nd_mgc, null, 0, 0, null);
        RecyclerView grid = (RecyclerView) findViewById(R.id.poiGrid);
        GridLayoutManager layoutManager = new GridLayoutManager(this, columnConfig.columnCount);
        // Info text, footer and no-network rows take the whole row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = items.get(position).getType();
                // Type 6 (footer) and type 8 (offline) come from rowItem above; type 1 is also
                // treated as a full-width row. Everything else takes one of the two columns.
                return type == 1 || type == 6 || type == 8 ? columnConfig.columnCount : 1;
            }
        });
        grid.setLayoutManager(layoutManager);
        grid.setAdapter(adapter);
    }

    /**
     * Builds a non-point row for the grid. A null title becomes "" so the adapter always has text
     * to show.
     */
    public static PoiItem rowItem(String id, String title, int type) {
        PoiItem item = new PoiItem(id, title == null ? "" : title, null);
        item.type = type;
        return item;
    }

    /** A card's tap: the point's web page, business card or POI screen. */
    @Override
    public void onItemClick(View view, String id) {
        PoiItem poi = AppData.getInstance().getPoiById(id);
        // Synthetic rows such as "footer" or "noNetwork" are not points, so the lookup misses and
        // the tap does nothing.
        if (poi == null) return;
        // The plain POI screen is the default; only web and business view types are sent
        // elsewhere.
        Class<?> screen = HotelInfoPOIActivity.class;
        if (poi.getViewType() == PoiViewType.web) screen = HotelInfoPOIHtmlOfflineActivity.class;
        else if (poi.getViewType() == PoiViewType.business) screen = HotelInfoPOIBusinessActivity.class;
        Intent intent = new Intent(this, screen);
        intent.putExtra("poiId", id);
        intent.putExtra("activityTitle", poi.getTitle());
        startActivity(intent);
    }

    /** Closes the note panel; the view is not read. */
    public void cancel(View view) {
        editPanel.setVisibility(View.GONE);
    }
}
