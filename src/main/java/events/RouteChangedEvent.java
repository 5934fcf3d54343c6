package events;

/** Posted when another guide route is selected on the map. */
public class RouteChangedEvent extends BusEvent {
}
