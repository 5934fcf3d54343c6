/*
 * Hosts RouteDetailFragment and passes on all of the screen's intent extras as its arguments.
 */
package com.cyrotia.audioguide.ui.activities;

import android.os.Bundle;

import com.cyrotia.audioguide.spb.R;

import app.listeners.RouteDetailFragment;

/** A route card on its own screen: RouteDetailFragment with this screen's extras (item_id). */
public class RouteDetailActivity extends AGActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_detail);
        // The fragment is added only on first creation. After recreation the framework restores it
        // with its arguments, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            RouteDetailFragment fragment = new RouteDetailFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(R.id.route_detail_container, fragment).commit();
        }
    }
}
