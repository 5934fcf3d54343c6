/*
 * Plain bean for one itinerary of a Plan; its start and end times and its legs can be read back,
 * while its duration is only set. Times and duration differ in unit: a ten-minute trip has endTime
 * − startTime = 600000 but duration 600.
 */
package com.cyrotia.audioguide.data.transport;

import java.util.List;

/** One way from start to end: its legs, start and end times (epoch ms) and duration (s). */
public class Itinerary {

    private long startTime;
    private long endTime;
    private long duration;
    private List<Leg> legs;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public List<Leg> getLegs() {
        return legs;
    }

    public void setLegs(List<Leg> legs) {
        this.legs = legs;
    }
}
