/*
 * Handles a tap on a row of a FullScreenFilterPopup list. It flips the tapped entry's selected
 * flag, then rescans the children of the route item held by the popup's listener. From that scan
 * it decides whether the select-all box should show checked or unchecked, or stay as it is, and
 * finally refreshes the activity's filter popup adapter so the rows redraw.
 */
package app.hotels.filter;

import android.view.View;
import android.widget.AdapterView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.RouteItemCallback;

import java.util.ArrayList;
import java.util.Iterator;

public final class FilterItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    public final FullScreenFilterPopup owner;

    public FilterItemClickListener(FullScreenFilterPopup popup) {
        this.owner = popup;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        FullScreenFilterPopup ownerPopup = this.owner;
        // Nothing happens without a listener; when one is present it must be a RouteItemCallback,
        // because the cast below assumes it.
        if (ownerPopup.listener != null) {
            FilterEntry pick = ownerPopup.items.get(position);
            RouteItemCallback lst = (RouteItemCallback) ownerPopup.listener;

            if (pick.selected) {
                pick.selected = false;
            } else {
                pick.selected = true;
            }
            boolean allfalse = true;
            boolean alltrue = true;

            // The scan runs over lst.item.getChildren(), not over owner.items; with no children
            // both flags stay true and the checked branch wins.
            Iterator it = ((ArrayList) lst.item.getChildren()).iterator();
            while (it.hasNext()) {
                FilterEntry f = (FilterEntry) it.next();
                if (f.selected == true) allfalse = false; else alltrue = false;
            }
            // Sync the select-all checkbox when every entry or no entry is selected
            if (alltrue) {
                lst.activity.filterPopup.selectAllButton.setBackgroundResource(R.drawable.ic_background_square_2);
                lst.activity.filterPopup.selectAllButton.setTag(R.drawable.ic_background_square_2);
            } else if (allfalse) {
                lst.activity.filterPopup.selectAllButton.setBackgroundResource(R.drawable.ic_background_square);
                lst.activity.filterPopup.selectAllButton.setTag(R.drawable.ic_background_square);
            }
            lst.activity.filterPopup.adapter.notifyDataSetChanged();
        }
    }
}
