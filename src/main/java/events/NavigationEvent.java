package events;

/** Asks the player to play the POI with poiId, or to stop when posted without one. */
public class NavigationEvent extends BusEvent {

    public final String poiId;

    public NavigationEvent() {
        this(null);
    }

    public NavigationEvent(String poiId) {
        this.poiId = poiId;
    }
}
