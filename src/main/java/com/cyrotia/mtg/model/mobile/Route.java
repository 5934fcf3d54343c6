package com.cyrotia.mtg.model.mobile;

/** A guide route, with its photo in three sizes. */
public class Route {

    private String id;
    private String[] photo;

    public void setId(String id) {
        this.id = id;
    }

    public void setPhoto(String[] photo) {
        this.photo = photo;
    }
}
