/*
 * Top-level bean of a transport answer; its plan stays null until setPlan is called.
 */
package com.cyrotia.audioguide.data.transport;

/** A public-transport answer: the plan of itineraries found between two points. */
public class TransportGraph {

    private Plan plan;

    public Plan getPlan() {
        return plan;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }
}
