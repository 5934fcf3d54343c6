/*
 * Toggles the tapped entry of a FilterPopupMenu, redraws the list and only then passes the entry
 * to the menu's listener, when one is set.
 */
package app.hotels.filter;

import android.view.View;
import android.widget.AdapterView;

/** A tap on a popup's entry turns it on or off and tells the popup's listener. */
public final class FilterPopupItemClickListener implements AdapterView.OnItemClickListener {

    public final FilterPopupMenu menu;

    public FilterPopupItemClickListener(FilterPopupMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes menu.items directly, so the adapter must show exactly those items
        // in that order.
        FilterItem item = menu.items.get(position);
        item.selected = !item.selected;
        menu.adapter.notifyDataSetChanged();
        if (menu.listener != null) menu.listener.onFilterSelected(item);
    }
}
