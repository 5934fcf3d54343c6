/*
 * A bus event with one fixed text, which subscribers compare to tell tasks apart, such as
 * "Executed TaskWaitForNetwork-" followed by a tag.
 */
package tasks;

import events.BusEvent;

/** Posted on the event bus when a background task ends; the message names the task. */
public class TaskResult extends BusEvent {
    public final String message;

    public TaskResult(String message) {
        this.message = message;
    }
}
