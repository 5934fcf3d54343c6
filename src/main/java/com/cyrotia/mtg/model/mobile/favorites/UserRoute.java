package com.cyrotia.mtg.model.mobile.favorites;

import java.util.ArrayList;
import java.util.List;

/** A route the user made from points, under a name. */
public class UserRoute {

    private String id;
    private String name;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
