/*
 * Handles a click by hiding the tapped view and switching the captured WifiActivity to its Wi-Fi
 * networks screen.
 */
package com.cyrotia.audioguide.ui.activities;

import android.view.View;

public final class WifiNetsClickListener implements View.OnClickListener {
    public final WifiActivity activity;

    public WifiNetsClickListener(WifiActivity wifiActivity) {
        this.activity = wifiActivity;
    }

    @Override
    public final void onClick(View view) {
        view.setVisibility(View.INVISIBLE);
        this.activity.showScreen(WifiActivity.WifiScreen.WIFINETS);
    }
}
