/*
 * A Runnable that, when run, logs the work spec's id under the tracker's tag and then hands the
 * spec to the tracker's scheduler.
 */
package app.work;

import model.WorkSpec;

import work.WorkLogger;

public final class ScheduleWorkRunnable implements Runnable {
    public final DelayedWorkTracker tracker;
    public final WorkSpec workSpec;

    public ScheduleWorkRunnable(DelayedWorkTracker delayedWorkTracker, WorkSpec workSpecVar) {
        this.tracker = delayedWorkTracker;
        this.workSpec = workSpecVar;
    }

    public final void run() {
        WorkLogger.get().debug(DelayedWorkTracker.TAG, "Scheduling work " + this.workSpec.id);
        // Scheduling happens only when run() is called, not at construction. Its timing therefore
        // depends on whoever posts this runnable.
        this.tracker.scheduler.schedule(this.workSpec);
    }
}
