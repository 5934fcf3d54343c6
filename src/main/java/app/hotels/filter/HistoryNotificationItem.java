/*
 * A plain record in which dateRead is boxed and can be null, while inserted always holds a number.
 */
package app.hotels.filter;

import com.cyrotia.model.Notification;

/** A stored partner push: the notification, when it was stored and read, and whether its statistic was sent. */
public class HistoryNotificationItem {

    public Notification notification;
    public long inserted;
    public Long dateRead;
    public boolean wasStatisticSent;
}
