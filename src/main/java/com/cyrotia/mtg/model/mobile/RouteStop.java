package com.cyrotia.mtg.model.mobile;

/** A transit stop serving a route point; callers only hold it. */
public class RouteStop {
}
