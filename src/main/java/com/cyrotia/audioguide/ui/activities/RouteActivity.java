package com.cyrotia.audioguide.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.audioguide.spb.R;

import java.util.List;

import routes.GuideRoute;
import routes.Route;

/** A guide route's screen, opened with its number (key_route_id); its title is the route's name. */
public class RouteActivity extends AGActionBarActivity {

    public Route route;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);
        routeButton = (Button) findViewById(R.id.route_button);
        routeHint = findViewById(R.id.route_hint);
        routeEditorBar = findViewById(R.id.route_editor_bar);
        compassIcon = (ImageView) findViewById(R.id.compass_icon);
        int routeId = getIntent().getIntExtra("key_route_id", -1);
        List<Route> routes = AppData.getInstance().getRoutes();
        if (routeId >= 0 && routeId < routes.size()) {
            route = routes.get(routeId);
            setTitle(route.getName());
        }
    }

    /** How the map follows the user; the map fragment sets NONE once the user moves or turns the map. */
    public TrackingMode trackingMode = TrackingMode.NONE;
    /** Read by the map fragment when it sets up its markers. */
    public boolean clusteringEnabled = false;
    /** True while a route between two points is being calculated; the map skips new requests then. */
    public boolean calculatingRoute;
    public Button routeButton;
    public View routeHint;
    public View routeEditorBar;
    public ImageView compassIcon;
    /** The guide route the map shows and navigates along. */
    public GuideRoute navigationRoute;

    public void setTrackingMode(TrackingMode mode) {
        trackingMode = mode;
    }

    public void initNavigation(GuideRoute guideRoute) {
        navigationRoute = guideRoute;
    }

    /** Hides the My Routes list, as the map screen does. */
    public final void closeMyRoutes() {
        Fragment routeList = getSupportFragmentManager().findFragmentByTag("mapListFragmentTag");
        if (routeList != null && routeList.getView() != null) {
            routeList.getView().setVisibility(View.GONE);
            getIntent().putExtra("my_routes_key", false);
        }
    }
}
