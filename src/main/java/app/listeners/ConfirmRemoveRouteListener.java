/*
 * Handles the confirming dialog button for deleting a user route. It drops the route from the
 * fragment's list and from stored favorites, dismisses the dialog, then rebuilds the fragment's
 * user-route list and adapter.
 */
package app.listeners;

import android.content.DialogInterface;

import com.cyrotia.audioguide.data.favorites.FavoritesHelper;

public final class ConfirmRemoveRouteListener implements DialogInterface.OnClickListener {
    public final RouteListFragment fragment;
    public final String routeId;

    public ConfirmRemoveRouteListener(RouteListFragment fragment, String routeId) {
        this.fragment = fragment;
        this.routeId = routeId;
    }

    public final void onClick(DialogInterface dialog, int _int) {

        this.fragment.userRoutes.remove(FavoritesHelper.getFavoriteRoute(this.routeId));
        FavoritesHelper.removeFavoriteRoute(FavoritesHelper.getFavoriteRoute(this.routeId));
        (dialog).dismiss();
        // loadUserRoutes rebuilds userRoutes and a new adapter from stored favorites, so it must
        // run after removeFavoriteRoute or the deleted route would reappear.
        this.fragment.loadUserRoutes();
        this.fragment.userRoutesAdapter.notifyDataSetChanged();

    }
}
