package com.cyrotia.mtg.model.mobile;

/** A transit stop serving a route point. */
public class RouteStop {

    private String id;
    private String name;
    private LatLng location;
}
