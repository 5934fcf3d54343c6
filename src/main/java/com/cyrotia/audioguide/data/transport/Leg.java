/*
 * Plain bean for one leg of a transport itinerary, with From, To and LegGeometry hanging off it.
 * Times, mode, ends and geometry can be read back, while duration, distance, route and headsign
 * are only set and have no getter here.
 */
package com.cyrotia.audioguide.data.transport;

/**
 * One part of an itinerary, walked or ridden: times (epoch ms), duration (s), distance (m),
 * mode (WALK, BUS, TRAM ...), the line and its headsign, its ends and its geometry.
 */
public class Leg {

    /**
     * Epoch milliseconds like endTime, while duration is in seconds: a leg from 10:00:00 to
     * 10:05:00 has endTime − startTime = 300000 and duration 300.
     */
    private long startTime;
    private long endTime;
    private long duration;
    private double distance;
    private String mode;
    private String route;
    private String headsign;
    private From from;
    private To to;
    private LegGeometry legGeometry;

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

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setHeadsign(String headsign) {
        this.headsign = headsign;
    }

    public From getFrom() {
        return from;
    }

    public void setFrom(From from) {
        this.from = from;
    }

    public To getTo() {
        return to;
    }

    public void setTo(To to) {
        this.to = to;
    }

    public LegGeometry getLegGeometry() {
        return legGeometry;
    }

    public void setLegGeometry(LegGeometry legGeometry) {
        this.legGeometry = legGeometry;
    }
}
