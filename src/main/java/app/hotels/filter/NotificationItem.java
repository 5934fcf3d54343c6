/*
 * Wraps a single Notification object with no further state.
 */
package app.hotels.filter;

import com.cyrotia.model.Notification;

/** A push of the legacy notification list. */
public class NotificationItem {

    public Notification notification;
}
