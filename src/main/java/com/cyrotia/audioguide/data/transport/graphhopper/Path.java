/*
 * Gson fills it from one entry of the router's paths. getLegs creates and keeps an empty list when
 * the legs key was missing, so callers never see null.
 */
package com.cyrotia.audioguide.data.transport.graphhopper;

import java.util.ArrayList;
import java.util.List;

/** One way through the transit network: its legs, walks and rides in turn. */
public class Path {

    private double distance;
    private long time;
    private List<Leg> legs;

    public List<Leg> getLegs() {
        if (legs == null) legs = new ArrayList<>();
        return legs;
    }
}
