/*
 * Holds the widgets and row data of an action list shown as a dialog or popup, so the row icons
 * can be swapped in place.
 */
package com.cyrotia.audioguide.ui.activities;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/** A screen's list of actions, in a dialog or a popup; an item's icon follows the player's state. */
public class FirstDialog {

    public Dialog dialog;
    public PopupWindow popupWindow;
    public SimpleAdapter adapter;
    public ListView listView;
    /** The items, with their "icon" resource and "text". */
    public List<Map<String, Object>> items;

    public void setItemIcon(int position, int icon) {
        // This changes only the row's map, so the new icon appears only when the adapter next
        // redraws the list.
        items.get(position).put("icon", icon);
    }
}
