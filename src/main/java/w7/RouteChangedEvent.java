package w7;

import events.BusEvent;

/** Posted when another guide route is selected on the map. */
public class RouteChangedEvent extends BusEvent {
}
