/*
 * Holds the scheduler, the clock and a map of pending runnables for delayed work.
 * ScheduleWorkRunnable reads the scheduler and TAG from it when it runs.
 */
package app.work;

import timing.Clock;

import java.util.HashMap;

import work.WorkLogger;

public final class DelayedWorkTracker {
    /**
     * The tag is built once through WorkLogger and shared by every log line about delayed work.
     */
    public static final String TAG = WorkLogger.tag("DelayedWorkTracker");
    public final Clock clock;
    public final WorkScheduler scheduler;
    public final HashMap runnables = new HashMap();

    public DelayedWorkTracker(WorkScheduler workScheduler, Clock clockValue) {
        this.scheduler = workScheduler;
        this.clock = clockValue;
    }
}
