package visitors;

/** A screen that shows the footprint's visitors; their check and delete listeners act on it. */
public interface VisitorHost {
}
