/*
 * Drives the hotel route screen reached from a route card: the filter panel's tags, the settings
 * popup, the favourites toggle and child tags. openFromRouteCard loads Vienna's data in English,
 * starts RouteDetailActivity for item "0", clicks its start button and builds
 * HotelInfoRouteActivity from the intent that click started. Results are read straight from the
 * screen's fields: filterItems, the popups and their lists, favoritesButton, and the map
 * fragment's visiblePois.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static com.cyrotia.audioguide.testing.StandInBackend.VIENNA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.RouteDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.hotels.filter.FilterItem;
import app.prefs.AppPreferences;
import poi.PoiItem;

/** The route screen's filter panel lists the POIs' tags; a chosen tag leaves only its POIs on the map. */
@RunWith(RobolectricTestRunner.class)
public class HotelInfoRouteFilterTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    private HotelInfoRouteActivity openFromRouteCard() {
        AppPreferences.instance.setDestinationId(VIENNA);
        AppPreferences.instance.setDestinationLanguage("en");
        // The container is cleared before filling, so data from another test does not reach the
        // route.
        AppData.getInstance().setContainer(null);
        JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), true, true);
        RouteDetailActivity card = Robolectric.buildActivity(RouteDetailActivity.class,
                new Intent().putExtra("item_id", "0")).setup().get();
        card.findViewById(R.id.btn_start).performClick();
        HotelInfoRouteActivity route = Robolectric.buildActivity(HotelInfoRouteActivity.class,
                shadowOf(card).getNextStartedActivity()).setup().get();
        // Runs what the route screen posted to the main looper during setup, so its fields are
        // filled before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return route;
    }

    /**
     * Sends only ACTION_DOWN at (0, 0) with the current uptime; the route buttons are expected to
     * act on this one event, with no ACTION_UP.
     */
    private static void press(android.view.View button) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void chosenTagFiltersTheRouteMap() {
        HotelInfoRouteActivity route = openFromRouteCard();
        press(route.findViewById(R.id.route_filter_button));
        assertTrue(route.filterPanel.popupWindow.isShowing());
        // The panel shows one entry per filter item.
        assertEquals(route.filterItems.size(), route.filterPanel.entries.size());
        FilterItem tag = route.filterItems.get(0);
        route.filterPanel.recyclerView.measure(1000, 1000);
        route.filterPanel.recyclerView.layout(0, 0, 1000, 1000);
        // Laying out at 1000 by 1000 binds the rows, so getChildAt(0) is the first tag's row.
        route.filterPanel.recyclerView.getChildAt(0).performClick();
        route.filterPanel.popupWindow.dismiss();

        // Dismissing the popup clears filterShown, while the chosen tag stays selected.
        assertFalse(route.filterShown);
        assertTrue(tag.selected);
        assertFalse(route.mapFragment.visiblePois.isEmpty());
        // Every visible POI must belong to the tag, and fewer than all POIs may remain, so the
        // filter really removed some.
        for (PoiItem poi : route.mapFragment.visiblePois) {
            assertTrue(tag.poiIds.contains(poi.getId()));
        }
        assertTrue(route.mapFragment.visiblePois.size() < AppData.getInstance().getPOIs(false).size());
    }

    /** On the route screen, the settings popup's "notify" row turns speaking on approach on. */
    @Test
    public void settingsPopupTogglesSpeech() {
        HotelInfoRouteActivity route = openFromRouteCard();
        // Speech is set off first, so the click has to turn it on, and the first row's icon must
        // become the checked box.
        AppPreferences.instance.setSpeechAlways(false);
        press(route.findViewById(R.id.route_settings_button));
        assertTrue(route.popupMenu.popupWindow.isShowing());
        route.popupMenu.recyclerView.measure(1000, 1000);
        route.popupMenu.recyclerView.layout(0, 0, 1000, 1000);
        route.popupMenu.recyclerView.getChildAt(0).performClick();
        assertTrue(AppPreferences.instance.isSpeechAlways());
        assertEquals(R.drawable.box_checked_128_white, route.popupMenu.items.get(0).icon);
    }

    /** In favourites mode, left on by the map screen, the filter first switches favourites off through the screen's toggle. */
    @Test
    public void filterLeavesFavouritesMode() {
        HotelInfoRouteActivity route = openFromRouteCard();
        // The click turns favourites mode on in AppData. Pressing filter must turn it off and
        // deactivate favoritesButton before the panel shows.
        route.findViewById(R.id.route_favorites_button).performClick();
        assertTrue(AppData.getInstance().isFavoritesMode());
        press(route.findViewById(R.id.route_filter_button));
        assertFalse(AppData.getInstance().isFavoritesMode());
        assertFalse(route.favoritesButton.isActivated());
        assertTrue(route.filterPanel.popupWindow.isShowing());
    }

    /** A tag with child tags opens the full-screen list of its children; a chosen child leaves only its POIs. */
    @Test
    public void childTagNarrowsTheRouteMap() {
        HotelInfoRouteActivity route = openFromRouteCard();
        press(route.findViewById(R.id.route_filter_button));
        route.filterPanel.recyclerView.measure(1000, 1000);
        route.filterPanel.recyclerView.layout(0, 0, 1000, 1000);
        // The same first row, whose tag has one child, opens filterPopup listing that child.
        route.filterPanel.recyclerView.getChildAt(0).performClick();
        assertTrue(route.filterPopup.popupWindow.isShowing());
        assertEquals(1, route.filterPopup.items.size());
        route.filterPopup.listView.measure(1000, 1000);
        route.filterPopup.listView.layout(0, 0, 1000, 1000);
        // Picks the child at position 0, and okCard confirms the choice before the panel is
        // dismissed.
        route.filterPopup.listView.performItemClick(route.filterPopup.listView.getChildAt(0), 0, 0);
        route.filterPopup.okCard.performClick();
        route.filterPanel.popupWindow.dismiss();

        assertTrue(route.filterItems.get(0).getChildren().get(0).selected);
        // Only the child's one POI, p-vie-1, remains on the map.
        assertEquals(1, route.mapFragment.visiblePois.size());
        assertEquals("p-vie-1", route.mapFragment.visiblePois.get(0).getId());
    }
}
