/*
 * Builds the route filter popup once for a context. The constructor inflates the layout, looks up
 * the search, clear and latch views, and wraps the content in a PopupWindow. The grid's
 * RecyclerView, layout manager and adapter are not set here and stay null until the code that
 * fills the entries assigns them.
 */
package app.hotels.filter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.spb.R;

import java.util.ArrayList;

import adapters.FilterGridAdapter;

/**
 * The route screen's filter panel: a popup with the search field, the union/intersect latch and
 * the grid of filter entries. HotelInfoRouteFilterTouchListener fills and shows it.
 */
public final class RouteFilterPanel {
    public final Context context;
    public final FilterGridAdapter.Listener listener;
    public final ArrayList<FilterEntry> entries = new ArrayList<>();
    public final DisplayMetrics displayMetrics;
    public final float density;
    public final int screenWidthDp;
    public final View contentView;
    public final PopupWindow popupWindow;
    public final EditText searchEdit;
    public final View clearSearchView;
    public final View intersectView;
    public final View unionView;
    public final View latchView;
    public RecyclerView recyclerView;
    public GridLayoutManager layoutManager;
    public FilterGridAdapter gridAdapter;

    public RouteFilterPanel(Context context, FilterGridAdapter.Listener listener) {
        this.context = context;
        this.listener = listener;
        displayMetrics = context.getResources().getDisplayMetrics();
        density = displayMetrics.density;
        // Width in dp, truncated: 1080 px at density 2.625 gives 411.
        screenWidthDp = (int) (displayMetrics.widthPixels / density);
        // With a null parent the root's layout parameters from the XML are not applied, so the
        // popup's size has to be set on the PopupWindow, which this constructor does not do.
        contentView = LayoutInflater.from(context).inflate(R.layout.filter_layout_fast, null);
        searchEdit = (EditText) contentView.findViewById(R.id.searchWordText);
        clearSearchView = contentView.findViewById(R.id.clear_icon);
        intersectView = contentView.findViewById(R.id.latchIntersectTV);
        unionView = contentView.findViewById(R.id.latchUnionTV);
        latchView = contentView.findViewById(R.id.intersectOrUnionLatchIV);
        popupWindow = new PopupWindow(contentView);
    }
}
