/*
 * On the down event of a touch, builds and shows the route screen's filter popup. It leaves
 * favorites mode, returns early while a popup is already shown, and resets the filter ids and
 * search text. It reads the per-node intersect latch and copies the filter items into new
 * FilterEntry trees. It then sizes a grid and the popup by screen type and orientation, attaches
 * RoutePopupDismissListener and marks the popup as shown.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.FilterWrapper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import adapters.FilterGridAdapter;
import app.hotels.filter.FilterEntry;
import app.hotels.filter.FilterItem;
import app.hotels.filter.RouteFilterPanel;

public final class HotelInfoRouteFilterTouchListener implements View.OnTouchListener {
    public final HotelInfoRouteActivity activity;


    public HotelInfoRouteFilterTouchListener(HotelInfoRouteActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The press animation and hiding the tooltip happen for every touch action, not only the
        // down event.
        v.startAnimation(AGActionBarActivity.alphaAnimation);
        this.activity.tooltipView.setVisibility(View.GONE);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            boolean isFavorites = AppData.getInstance().isFavoritesMode();
            if (isFavorites) {
                // Favorites mode is left by the button's own click handling, not by changing
                // AppData here.
                this.activity.favoritesButton.performClick();
            }

            // single instance dialog check
            final HotelInfoRouteActivity routeActivity = this.activity;
            // filterShown is set at the end of this branch, so a second down event while the popup
            // is open builds nothing.
            if (routeActivity.filterShown) {
                return false;
            }

            routeActivity.filterPanel = new RouteFilterPanel(routeActivity, routeActivity);
            if (routeActivity.filterIds == null) {
                routeActivity.filterIds = new HashSet<>();
            }
            routeActivity.filterIds.clear();

            routeActivity.searchText = routeActivity.getSearchText();

            // The latch is stored per nodeId in AppData's map. The map and the node's
            // FilterWrapper are created on first use so the get below returns a wrapper.
            if (routeActivity.nodeId != null && !routeActivity.nodeId.isEmpty()) {
                if (AppData.getInstance().getMapOfNodeFilters() == null) {
                    AppData.getInstance().setMapOfNodeFilters(new HashMap<String, FilterWrapper>());
                }
                if (AppData.getInstance().getMapOfNodeFilters().get(routeActivity.nodeId) == null) {
                    AppData.getInstance().getMapOfNodeFilters().put(routeActivity.nodeId, new FilterWrapper());
                }
                routeActivity.latchIsIntersect = AppData.getInstance().getMapOfNodeFilters().get(routeActivity.nodeId).isLatchIsIntersect();
            } else {
                // With no node id there is no stored state, so the latch starts as not intersect.
                routeActivity.latchIsIntersect = false;
            }

            // set flag state
            if (routeActivity.filterEntries == null) {
                routeActivity.filterEntries = new ArrayList<>();
            }
            routeActivity.filterEntries.clear();
            final List<FilterItem> sourceFilters = routeActivity.getFilterItems();
            for (FilterItem item : sourceFilters) {
                // Each entry copies id, title, selected flag, type and icon, so the panel edits
                // its own copies. Children are copied one level deep only.
                final FilterEntry parent = new FilterEntry(item.id, item.title, item.selected, item.type);
                parent.icon = item.icon;
                if (item.getChildren().size() > 0) {
                    List<FilterItem> list = item.getChildren();
                    for (FilterItem s : list) {
                        final FilterEntry newChild =
                                new FilterEntry(s.id, s.title, s.selected, s.type);
                        newChild.icon = s.icon;

                        parent.getChildren().add(newChild);
                    }
                }
                // copy item with children
                routeActivity.filterEntries.add(parent);
            }
            for (FilterEntry entry : routeActivity.filterEntries) {
                // The node's price category entry, whose id is nodeId plus _pricecategory, is kept
                // out of the panel. For node 42 that id is 42_pricecategory.
                if (!entry.id.equals(routeActivity.nodeId + "_pricecategory")) {
                    routeActivity.filterPanel.entries.add(
                            entry);
                }
            }

            // gui code
            if (!routeActivity.latchIsIntersect) {
                // Latch off: the intersect view is half transparent and the latch is unrotated.
                // Latch on: the union view is dimmed and the latch is turned 180 degrees.
                routeActivity.filterPanel.intersectView.setAlpha(0.5f);
                routeActivity.filterPanel.unionView.setAlpha(1.0f);
                routeActivity.filterPanel.latchView.setRotation(0.0f);
            } else {
                routeActivity.filterPanel.intersectView.setAlpha(1.0f);
                routeActivity.filterPanel.unionView.setAlpha(0.5f);
                routeActivity.filterPanel.latchView.setRotation(180.0f);
            }
            routeActivity.filterPanel.searchEdit.setText(routeActivity.searchText);
            // The saved text is restored before the watcher is attached, so restoring it is not
            // seen as an edit, and the throttle's last change time starts at zero.
            routeActivity.searchThrottle.lastChangeTime = 0;
            routeActivity.filterPanel.searchEdit.addTextChangedListener(new SearchTextWatcher(routeActivity));
            final RouteFilterPanel panel = routeActivity.filterPanel;
            final int screenType = routeActivity.screenType;
            final int orientation = routeActivity.getResources().getConfiguration().orientation;

            // grid columns depend on screen type and orientation
            int columns;
            // Example: screenType 0 gets 3 columns, or 2 in landscape when the panel is under 600
            // dp wide. Any screenType above 0 gets 4.
            if (screenType > 0) {
                columns = 4;
            } else {
                columns = 3;
            }
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && screenType == 0
                    && panel.screenWidthDp < 600) {
                columns = 2;
            }

            panel.recyclerView = (RecyclerView) panel.contentView.findViewById(R.id.hotelInfoFilterRecyclerView);
            panel.recyclerView.setNestedScrollingEnabled(false);
            final int padding = AGActionBarActivity.basePadding;
            panel.recyclerView.setPadding(padding / 2, 0, padding / 2, padding * 3);
            panel.layoutManager = new GridLayoutManager(panel.context, columns);
            panel.layoutManager.setSmoothScrollbarEnabled(true);
            panel.recyclerView.setLayoutManager(panel.layoutManager);
            // The adapter gets the same column count as the layout manager, so columns must be
            // final before either is built.
            panel.gridAdapter = new FilterGridAdapter(panel.listener, panel.entries, columns, screenType);
            panel.recyclerView.setAdapter(panel.gridAdapter);
            panel.popupWindow.setOutsideTouchable(false);
            // A focusable popup lets the search field inside it receive keyboard input.
            panel.popupWindow.setFocusable(true);
            panel.popupWindow.setAnimationStyle(android.R.style.Animation_Translucent);

            // popup size and position
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            int width;
            int x;
            // Type 2 screens get a 540 dp popup pinned to the right edge. With density 2 and a
            // 1600 px wide screen, the width is 1080 px and x is 520.
            if (screenType == 2) {
                width = (int) (panel.density * 540.0f);
                x = panel.displayMetrics.widthPixels - width;
            } else {
                x = 0;
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            // In landscape, a type 1 screen uses the screen height in pixels as the width, aligned
            // right. In portrait, a type 2 screen limits the height to 900 dp; other cases fill
            // the height.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (screenType == 1) {
                    DisplayMetrics metrics = panel.displayMetrics;
                    width = metrics.heightPixels;
                    x = metrics.widthPixels - width;
                }
            } else if (screenType == 2) {
                height = (int) (panel.density * 900.0f);
            }
            panel.popupWindow.setWidth(width);
            panel.popupWindow.setHeight(height);
            v.getLocationOnScreen(new int[2]);
            panel.popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, 0);

            // watch for dialog dismiss
            routeActivity.filterPanel.popupWindow.setOnDismissListener(
                    new RoutePopupDismissListener(routeActivity));

            // The clear-search control is shown only when the restored search text is non-empty.
            if (routeActivity.searchText.isEmpty()) {
                routeActivity.filterPanel.clearSearchView.setVisibility(View.GONE);
            } else {
                routeActivity.filterPanel.clearSearchView.setVisibility(View.VISIBLE);
            }

            routeActivity.filterShown = true;
            routeActivity.setOverlayVisible(true);
        }

        // Returns false for every action, so the touch is not consumed and other handlers still
        // receive it.
        return false;
    }
}
