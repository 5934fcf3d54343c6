/*
 * A bare holder of a comment's id, which is its only state.
 */
package com.cyrotia.audioguide.data.couch.data;

/** A comment the user made on a point; the id "error" marks one whose saving failed. */
public class Comment {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
