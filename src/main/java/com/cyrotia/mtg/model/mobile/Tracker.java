package com.cyrotia.mtg.model.mobile;

/** An entry of a travel plan: a route or a free walk, with its title and its end time. */
public class Tracker {

    public enum TYPE {
        route, faw
    }

    private String title;
    private TYPE type;
    private long end;

    public long getEnd() {
        return end;
    }

    public String getTitle() {
        return title;
    }

    public TYPE getType() {
        return type;
    }
}
