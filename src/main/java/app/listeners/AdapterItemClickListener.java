/*
 * Turns a tap on an AdapterView row into a POI selection by passing the row item's id to the
 * shared PoiSelection instance.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import app.bus.PoiSelection;
import poi.PoiItem;

public final class AdapterItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View hiddenV, int position, long id) {
        // The cast throws ClassCastException if the adapter returns anything other than a PoiItem.
        PoiSelection.instance.select((((PoiItem) parent.getItemAtPosition(position)).getId()));
    }
}
