package events;

/** The map's points changed (icons or texts): the route map redraws its markers. */
public class PoisChangedEvent extends BusEvent {
}
