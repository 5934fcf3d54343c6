/*
 * Handles a click by hiding the tapped view, storing the network list given at construction in the
 * shared WifiRepository, refreshing the activity's providers, and only then switching to the
 * providers screen.
 */
package com.cyrotia.audioguide.ui.activities;

import android.view.View;

import java.util.List;

import wifi.WifiRepository;

public final class ProvidersClickListener implements View.OnClickListener {
    public final WifiActivity activity;
    public final List networks;

    public ProvidersClickListener(WifiActivity wifiActivity, List list) {
        this.activity = wifiActivity;
        this.networks = list;
    }

    @Override
    public final void onClick(View view) {
        view.setVisibility(View.INVISIBLE);
        WifiRepository.instance.setNetworks(this.networks);
        WifiActivity.updateProviders(this.activity);
        this.activity.showScreen(WifiActivity.WifiScreen.PROVIDERS);
    }
}
