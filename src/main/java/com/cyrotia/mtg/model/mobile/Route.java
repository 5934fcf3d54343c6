package com.cyrotia.mtg.model.mobile;

/** A guide route: its name, summary and photo in three sizes. */
public class Route {

    private String id;
    private String[] photo;
    private String name;
    private String summary;

    public void setId(String id) {
        this.id = id;
    }

    public void setPhoto(String[] photo) {
        this.photo = photo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
