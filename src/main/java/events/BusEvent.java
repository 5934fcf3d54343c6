package events;

/** An event posted on the app's event bus. */
public class BusEvent {
}
