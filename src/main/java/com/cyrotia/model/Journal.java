/*
 * getTrackersList creates an empty list on its first call when none is set, so it never returns
 * null; getTitle may return null.
 */
package com.cyrotia.model;

import com.cyrotia.mtg.model.mobile.Tracker;

import java.util.ArrayList;
import java.util.List;

/** A day of a travel plan: a title and the routes and visits tracked on it. */
public class Journal {

    private String title;
    private List<Tracker> trackersList;

    public String getTitle() {
        return title;
    }

    public List<Tracker> getTrackersList() {
        if (trackersList == null) {
            trackersList = new ArrayList<>();
        }
        return trackersList;
    }
}
