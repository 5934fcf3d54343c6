/*
 * Gives a structure node a name and lists the NODE_TYPE names a node's type may take.
 */
package com.cyrotia.mtg.model.hotel;

/** A node of a partner's or a city's service structure. */
public interface IHotelNode {

    enum NODE_TYPE {
        INFO, CUSTOM, LINK, LOCATION, NEWS, FEEDBACK
    }

    String getName();
}
