/*
 * Holds the start and end of one working period as boxed Integers.
 */
package com.cyrotia.model;

/** A working period of a day, from and to as read by the chat screen. */
public class WorkingPeriod {

    /**
     * Boxed, so either bound can be null when unset. Unboxing a null into an int throws
     * NullPointerException.
     */
    private Integer from;
    private Integer to;

    public Integer getFrom() {
        return from;
    }

    public Integer getTo() {
        return to;
    }

    public void setFrom(Integer from) {
        this.from = from;
    }

    public void setTo(Integer to) {
        this.to = to;
    }
}
