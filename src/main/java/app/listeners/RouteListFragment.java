/*
 * A panel fragment with two lists. The upper list holds the destination's routes, headed by a
 * synthetic "free walk" route. The lower list holds the user's favorite routes, followed by a
 * trailing "plusRoute" entry. Tapping a user route or the plus entry closes the panel and opens
 * the route editor of the hosting RouteActivity or FastMapActivity. A delete request asks for
 * confirmation, and ConfirmRemoveRouteListener then calls back into loadUserRoutes. Tapping the
 * close button or the root view also closes the panel through dismissPanel.
 */
package app.listeners;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.ActionAdapter;
import adapters.PoiGridAdapter2;
import app.prefs.AppPreferences;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.RouteActivity;
import com.cyrotia.audioguide.ui.activities.hotels.StringResultCallback;
import com.cyrotia.mtg.model.mobile.Route;
import com.cyrotia.mtg.model.mobile.favorites.UserRoute;

import dialogs.DialogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RouteListFragment extends Fragment {

    /**
     * Holds a copy of the destination's routes with the free-walk route at index 0.
     */
    public ActionAdapter routeAdapter;
    /**
     * The stored favorites plus one "plusRoute" entry at the end. It is rebuilt from scratch by
     * every loadUserRoutes call.
     */
    public ArrayList<UserRoute> userRoutes;
    /**
     * Passed to PoiGridAdapter2 as its activity argument.
     */
    public AGActionBarActivity activity;

    public PoiGridAdapter2 userRoutesAdapter;
    /**
     * onItemClick handles taps on user-route rows and the plus entry. onResult handles delete
     * requests by id.
     */
    public final StringResultCallback userRouteListener = new StringResultCallback() {
        public final void onItemClick(View hiddenV, String id) {
            // The trailing "plusRoute" entry starts a new user route
            if ("plusRoute".equals(id)) {
                // A RouteActivity host builds the new route itself through addUserRoute.
                if (getActivity() instanceof RouteActivity) {
                    ((RouteActivity) getActivity()).closeMyRoutes();
                    ((RouteActivity) getActivity()).addUserRoute();
                } else if (getActivity() instanceof FastMapActivity) {
                    ((FastMapActivity) getActivity()).closeMyRoutes();
                    // A FastMapActivity host clears the editor panel and fills it with a fresh,
                    // unsaved route that opens in edit mode.
                    FastMapActivity fastMapActivity = (FastMapActivity) getActivity();
                    fastMapActivity.routeEditorPanel.reset();
                    fastMapActivity.routeEditorPanel.close();
                    fastMapActivity.routeEditorPanel.setCloseListener(fastMapActivity.activityCallback);
                    // The help text stays on screen for 5000 ms.
                    fastMapActivity.showTimedDialog(5000L, fastMapActivity.getString(R.string.my_routes_help));
                    UserRoute newRoute = new UserRoute();
                    // A random UUID keeps the new route's id distinct from stored routes.
                    newRoute.setId(UUID.randomUUID().toString());
                    // The number counts saved favorites plus one, because the new route is not yet
                    // stored. With two saved routes, the name is the "my_route" text followed by
                    // 3.
                    int routeNumber = FavoritesHelper.getFavoriteRoutes().size() + 1;
                    newRoute.setName(fastMapActivity.getResources().getString(R.string.my_route) + routeNumber);
                    fastMapActivity.routeEditorPanel.setRoute(newRoute);
                    fastMapActivity.routeEditorPanel.setEditMode(true);
                    fastMapActivity.routeEditorPanel.setVisibility(View.VISIBLE);
                    fastMapActivity.routeEditorPanel.reset();
                    // The delete and rename menu items are bound to this FastMapActivity.
                    fastMapActivity.routeEditorPanel.addMenuItem(R.drawable.ic_fav_remove_point_wrapper, R.string.menu_delete, new FastRouteDeleteClickListener(fastMapActivity));
                    fastMapActivity.routeEditorPanel.addMenuItem(R.drawable.ic_fav_edit_point_wrapper, R.string.menu_rename, new MapEditModeToggleListener(fastMapActivity));
                }

            } else if (getActivity() instanceof RouteActivity) {
                ((RouteActivity) getActivity()).closeMyRoutes();
                RouteActivity routeActivity = (RouteActivity) getActivity();
                // The route is looked up by the tapped row's id among stored favorites.
                UserRoute favoriteRoute = FavoritesHelper.getFavoriteRoute(id);
                routeActivity.routeEditorPanel.reset();
                routeActivity.routeEditorPanel.close();
                // The activity's own onItemClick runs with a null view and id "0" before the route
                // is loaded into the panel.
                routeActivity.onItemClick(null, "0");
                routeActivity.routeEditorPanel.setRoute(favoriteRoute);
                routeActivity.routeEditorPanel.setEditMode(false);
                routeActivity.routeEditorPanel.setShowMenu(true);
                routeActivity.routeEditorPanel.reset();
                routeActivity.routeEditorPanel.addMenuItem(R.drawable.ic_fav_remove_point_wrapper, R.string.menu_delete, new RouteDeleteClickListener(routeActivity));
                routeActivity.routeEditorPanel.addMenuItem(R.drawable.ic_fav_edit_point_wrapper, R.string.menu_rename, new RouteEditClickListener(routeActivity));
                // The panel becomes visible only after the route, mode and menu are set.
                routeActivity.routeEditorPanel.setVisibility(View.VISIBLE);
            } else if (getActivity() instanceof FastMapActivity) {
                ((FastMapActivity) getActivity()).closeMyRoutes();
                ((FastMapActivity) getActivity()).showUserRouteEditor(FavoritesHelper.getFavoriteRoute(id));
            }
        }

        // Shows a yes/no dialog whose message is the "is_delete" text plus the route's name. Only
        // "yes" has a listener, ConfirmRemoveRouteListener, which removes the route and reloads
        // the list.
        public void onResult(String id) {
            DialogFactory.DialogBuilders.INSTANCE.createDialog(getContext(), "", getResources().getString(R.string.is_delete) + " " + FavoritesHelper.getFavoriteRoute(id).getName(), getContext().getString(R.string.answer_yes), getContext().getString(R.string.answer_no), new ConfirmRemoveRouteListener(RouteListFragment.this, id), null, R.layout.alert_dialog_planning).show();
        }
    };

    /**
     * recyclerView shows destination routes; userRoutesRecycler shows the user's routes.
     */
    public RecyclerView recyclerView;
    public RecyclerView userRoutesRecycler;

    /**
     * Closes the My Routes panel for either supported host; any other host is left untouched.
     */
    public static void dismissPanel(RouteListFragment self) {
        if (self.getActivity() instanceof RouteActivity) {
            ((RouteActivity) self.getActivity()).closeMyRoutes();
        } else if (self.getActivity() instanceof FastMapActivity) {
            ((FastMapActivity) self.getActivity()).closeMyRoutes();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_route_list, null);

        recyclerView = view.findViewById(R.id.recyclerView);
        userRoutesRecycler = view.findViewById(R.id.userRoutesRecyclerView);

        LinearLayout topPanel = view.findViewById(R.id.userRoutesLayout);
        TextView topTextView = view.findViewById(R.id.userRoutesTextView);

        // The user-routes header and its label start hidden.
        topPanel.setVisibility(View.GONE);
        topTextView.setVisibility(View.GONE);

        ImageView closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View p0) {
                RouteListFragment.dismissPanel(RouteListFragment.this);
            }
        });

        // The synthetic free-walk route, with id "free_walk" and localized name and summary, heads
        // the route list.
        Route route = new Route();
        route.setId("free_walk");
        route.setName(ResourceProvider.getStringForCurrentLocale(R.string.free_walk));
        route.setSummary(ResourceProvider.getStringForCurrentLocale(R.string.free_walk_description));

        String imageUrl = null;

        // With a loaded destination and stored logos, the first logo is used. An empty logo array
        // leaves imageUrl null. Without a destination, the stored destination image is used.
        if (AppData.getInstance().getDestination() != null && app.prefs.PreferenceReadHelper.getDestinationLogos() != null) {
            String[] allImages = app.prefs.PreferenceReadHelper.getDestinationLogos();
            if (allImages != null && allImages.length > 0) {
                imageUrl = allImages[0];
            }
        } else {
            imageUrl = AppPreferences.instance.getDestinationImage();
        }

        if (imageUrl != null && !imageUrl.isEmpty()) {
            // Every "mobile" in the URL becomes "tablet"; for example, ".../mobile/a.jpg" becomes
            // ".../tablet/a.jpg".
            imageUrl = imageUrl.replace("mobile", "tablet");
        }

        // The same URL fills all three photo slots.
        route.setPhoto(new String[]{imageUrl, imageUrl, imageUrl});

        // Without a destination, the list holds only the free-walk route.
        List<Route> routes = AppData.getInstance().getDestination() != null
                ? AppData.getInstance().getDestination().getRoutes()
                : new ArrayList<Route>();
        // Free walk heads the adapter's copy; the destination's own list stays as it is.
        ArrayList<Route> items = new ArrayList<>(routes);

        // Index 0 puts free walk at the top of the list.
        items.add(0, route);
        routeAdapter = new ActionAdapter(items);
        items.size();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(routeAdapter);

        // A tap on the panel's background, outside any child that handles the click, closes the
        // panel.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View p0) {
                RouteListFragment.dismissPanel(RouteListFragment.this);
            }
        });

        // This must run after userRoutesRecycler is assigned above, since loadUserRoutes sets its
        // adapter.
        loadUserRoutes();
        return view;
    }

    /**
     * The flag is inverted: true hides the route list and false shows it. GONE (8) and VISIBLE (0)
     * both fit in a byte.
     */
    public final void setListVisible(boolean flag) {
        byte visibility;
        if (flag) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }

        recyclerView.setVisibility(visibility);
    }

    /**
     * Called from onCreateView and after a confirmed delete. It needs the view created, because it
     * sets userRoutesRecycler's adapter. Each call replaces both the list and the adapter.
     */
    public final void loadUserRoutes() {
        userRoutes = new ArrayList<>(FavoritesHelper.getFavoriteRoutes());
        UserRoute routePlus = new UserRoute();
        routePlus.setId("plusRoute");
        routePlus.setName(ResourceProvider.getStringForCurrentLocale(R.string.nb_add_route));
        // Appended last, so the "add route" entry always appears after the saved routes.
        userRoutes.add(routePlus);
        userRoutesAdapter = new PoiGridAdapter2(activity, userRoutes, R.layout.user_route_grid_item, userRouteListener);

        userRoutesRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        userRoutesRecycler.setAdapter(userRoutesAdapter);
    }
}
