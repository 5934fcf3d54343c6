/*
 * Holds a partner's chat working hours: the always flag, an out-of-work text, and a map of one
 * WorkingPeriod per weekday key.
 */
package com.cyrotia.model;

import java.util.Map;

/** When a partner answers chats: always, or by a schedule of periods per day of week (1-7). */
public class WorkingMode {

    private boolean always;
    private String outOfWorkInfoStr;
    /**
     * Keys are Integers, so an int day is boxed on lookup, as in get(3). The map is stored as
     * given and stays null until setDaysSchedule, so check for null before reading a day.
     */
    private Map<Integer, WorkingPeriod> daysSchedule;

    public Map<Integer, WorkingPeriod> getDaysSchedule() {
        return daysSchedule;
    }

    public String getOutOfWorkInfoStr() {
        return outOfWorkInfoStr;
    }

    public boolean isAlways() {
        return always;
    }

    public void setAlways(boolean always) {
        this.always = always;
    }

    public void setDaysSchedule(Map<Integer, WorkingPeriod> daysSchedule) {
        this.daysSchedule = daysSchedule;
    }

    public void setOutOfWorkInfoStr(String outOfWorkInfoStr) {
        this.outOfWorkInfoStr = outOfWorkInfoStr;
    }
}
