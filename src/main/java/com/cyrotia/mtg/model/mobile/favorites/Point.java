package com.cyrotia.mtg.model.mobile.favorites;

/** A point of a user's route, with the name the user gave it. */
public class Point {

    private Double lat;
    private Double lng;
    private String name;

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }
}
