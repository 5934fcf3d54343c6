package events;

/** Receives the events of the classes it is registered for on the app's event bus. */
public interface EventListener {
    void onEvent(BusEvent event);
}
