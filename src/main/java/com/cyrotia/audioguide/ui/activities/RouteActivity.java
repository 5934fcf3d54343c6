package com.cyrotia.audioguide.ui.activities;

import android.os.Bundle;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.spb.R;

import java.util.List;

import routes.Route;

/** A guide route's screen, opened with its number (key_route_id); its title is the route's name. */
public class RouteActivity extends AGActionBarActivity {

    public Route route;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);
        int routeId = getIntent().getIntExtra("key_route_id", -1);
        List<Route> routes = AppData.getInstance().getRoutes();
        if (routeId >= 0 && routeId < routes.size()) {
            route = routes.get(routeId);
            setTitle(route.getName());
        }
    }
}
