/*
 * Holds one guide route. It has setters for its id, photo, name and summary, while points,
 * duration and distance have only getters.
 */
package com.cyrotia.mtg.model.mobile;

/** A guide route: its name, summary and photo in three sizes. */
public class Route {

    private String id;
    private String[] photo;
    private String name;
    private String summary;
    /** The path as [lat, lng] pairs, its walking time in minutes and its length in metres. */
    private double[][] points;
    /**
     * Both are 0 until filled. A route of 1500 metres taking 20 minutes reads 20 and 1500.0.
     */
    private int duration;
    private double distance;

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

    public String getId() {
        return id;
    }

    public String[] getPhoto() {
        return photo;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Returns the stored array itself, so changing a pair through it changes the route. Each pair
     * holds latitude at index 0 and longitude at index 1.
     */
    public double[][] getPoints() {
        return points;
    }

    public int getDuration() {
        return duration;
    }

    public double getDistance() {
        return distance;
    }
}
