/*
 * Plain bean wrapping a transport answer's list of itineraries, which stays null until
 * setItineraries is called.
 */
package com.cyrotia.audioguide.data.transport;

import java.util.List;

/** The itineraries of a transport answer, best first. */
public class Plan {

    private List<Itinerary> itineraries;

    public List<Itinerary> getItineraries() {
        return itineraries;
    }

    public void setItineraries(List<Itinerary> itineraries) {
        this.itineraries = itineraries;
    }
}
