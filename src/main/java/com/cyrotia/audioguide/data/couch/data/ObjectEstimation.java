package com.cyrotia.audioguide.data.couch.data;

import java.util.Map;

/** The user's ratings of one object (a partner), by question key; "0" or empty is no rating. */
public class ObjectEstimation {

    /**
     * Values are untyped Objects as Gson built them, so JSON numbers arrive as Double; callers
     * must check the kind.
     */
    private Map<String, Object> estimations;

    public Map<String, Object> getEstimations() {
        return estimations;
    }
}
