package com.cyrotia.audioguide.data.couch.data;

/**
 * A text the user wrote, kept in the user's database under its id: a note of the journal or a
 * comment on a point ("journal"/"comment" as type, "note" as kind).
 */
public class TextResource {

    /**
     * All fields are final and set only by the constructor.
     */
    private final String id;
    private final String type;
    private final String text0;
    private final String text1;
    private final String kind;

    public TextResource(String id, String type, String text0, String text1, String kind) {
        this.id = id;
        this.type = type;
        this.text0 = text0;
        this.text1 = text1;
        this.kind = kind;
    }

    /**
     * Unlike toString, returns null when no text was stored.
     */
    public String getText1() {
        return text1;
    }

    /** The text itself, empty for none. */
    @Override
    public String toString() {
        return text1 == null ? "" : text1;
    }
}
