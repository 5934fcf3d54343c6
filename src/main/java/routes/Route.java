/*
 * Immutable base data for a route in the tours panel, which GuideRoute extends with a path and
 * timings. The fields are protected so subclasses read them directly, and the photo array is
 * stored as passed in rather than copied.
 */
package routes;

/** A route of the tours panel: its number in the destination's list, name, summary and photo. */
public class Route {

    protected final int id;
    protected final String name;
    protected final String summary;
    protected final String[] photo;

    public Route(int id, String name, String summary, String[] photo) {
        this.id = id;
        this.name = name;
        this.summary = summary;
        this.photo = photo;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public String[] getPhoto() {
        return photo;
    }
}
