/*
 * A process-wide bus that keeps listeners per exact event class and delivers each posted event to
 * them on the posting thread. It also holds the route selected on the map, posts a
 * RouteChangedEvent when that route changes, and hands out snapshots of it.
 */
package bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import events.BusEvent;
import events.EventListener;

/** The app's event bus: listeners registered for an event class get each event of it that is posted. */
public final class EventBus {

    private static final EventBus INSTANCE = new EventBus();
    /**
     * Keyed by the exact event class: post looks up event.getClass(), so a listener registered for
     * a superclass does not get events of its subclasses.
     */
    private final Map<Class<?>, List<EventListener>> listeners = new HashMap<>();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Class<? extends BusEvent> type, EventListener listener) {
        List<EventListener> list = listeners.get(type);
        // Registering the same listener twice for one class keeps a single entry, so that listener
        // is told once per event.
        if (list == null) listeners.put(type, list = new ArrayList<>());
        if (!list.contains(listener)) list.add(listener);
    }

    public synchronized void unregister(Class<? extends BusEvent> type, EventListener listener) {
        List<EventListener> list = listeners.get(type);
        if (list != null) list.remove(listener);
    }

    public void post(BusEvent event) {
        List<EventListener> targets;
        synchronized (this) {
            List<EventListener> list = listeners.get(event.getClass());
            if (list == null) return;
            // The list is copied under the lock and the listeners are called outside it, so a
            // listener may register or unregister during delivery without a
            // ConcurrentModificationException, and a slow listener does not hold the bus.
            targets = new ArrayList<>(list);
        }
        for (EventListener listener : targets) listener.onEvent(event);
    }

    /** The guide route selected on the map. */
    private routes.Route selectedRoute;

    /** Holds the route; when it is another one than before, a RouteChangedEvent is posted. */
    public void setSelectedRoute(routes.Route route) {
        routes.Route previous;
        synchronized (this) {
            previous = selectedRoute;
            selectedRoute = route;
        }
        // Compared by reference, so setting the same route again posts nothing; the post runs
        // after the lock is released.
        if (previous != route) post(new events.RouteChangedEvent());
    }

    /** A snapshot of the selected route (with no route, one without items). */
    public synchronized RouteHolder.Snapshot getSnapshot() {
        return new RouteHolder.Snapshot(selectedRoute);
    }
}
