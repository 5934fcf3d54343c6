/*
 * Click listener that closes the popup window held by a FilterPopupMenu.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import app.hotels.filter.FilterPopupMenu;

public final class DialogDismissListener implements View.OnClickListener {
    public final FilterPopupMenu dialogHolder;

    public DialogDismissListener(final FilterPopupMenu dialogHolder) {
        this.dialogHolder = dialogHolder;
    }

    @Override
    public void onClick(final View v) {
        // Dismisses the window directly, so popupWindow must be set before any click arrives.
        this.dialogHolder.popupWindow.dismiss();
    }
}
