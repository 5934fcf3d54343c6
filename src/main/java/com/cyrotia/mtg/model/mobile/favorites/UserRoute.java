package com.cyrotia.mtg.model.mobile.favorites;

import java.util.ArrayList;
import java.util.List;

/** A route the user made from points, under a name. */
public class UserRoute implements com.cyrotia.mtg.model.mobile.ILabelledImage {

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

    public String getId() {
        return id;
    }

    /** A user route has no picture of its own. */
    public String getImg() {
        return null;
    }
}
