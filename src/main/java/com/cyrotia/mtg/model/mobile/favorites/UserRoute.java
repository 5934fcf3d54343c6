package com.cyrotia.mtg.model.mobile.favorites;

import java.util.ArrayList;
import java.util.List;

/** A route the user made from points. */
public class UserRoute {

    private String id;
    private List<Point> points;

    public List<Point> getPoints() {
        if (points == null) {
            points = new ArrayList<>();
        }
        return points;
    }

    public void setId(String id) {
        this.id = id;
    }
}
