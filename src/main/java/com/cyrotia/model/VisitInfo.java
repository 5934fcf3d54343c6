/*
 * Records one visit by event name, time and visitor list, all given to the constructor.
 */
package com.cyrotia.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A recorded visit: the event or place, when, and who was there. */
public class VisitInfo {

    private String eventName;
    private Date timestamp;
    private List<Visitor> visitors;

    /**
     * Keeps the Date and the list objects passed in, so later changes to them show through this
     * visit.
     */
    public VisitInfo(String eventName, Date timestamp, List<Visitor> visitors) {
        this.eventName = eventName;
        this.timestamp = timestamp;
        this.visitors = visitors;
    }

    public String getEventName() {
        return eventName;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public List<Visitor> getVisitors() {
        // A null list is replaced once by an empty ArrayList that is kept, so visitors added to
        // the returned list stay with the visit.
        if (visitors == null) {
            visitors = new ArrayList<>();
        }
        return visitors;
    }
}
