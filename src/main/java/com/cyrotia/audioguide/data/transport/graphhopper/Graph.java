/*
 * Gson fills the fields from the router's JSON. getPaths creates and keeps an empty list when no
 * paths came, so callers never see null.
 */
package com.cyrotia.audioguide.data.transport.graphhopper;

import java.util.ArrayList;
import java.util.List;

/** The transit router's answer (GraphHopper's pt JSON): its paths, fastest first; code is set on an error reply. */
public class Graph {

    private Integer code;
    private String message;
    private List<Path> paths;

    public Integer getCode() {
        return code;
    }

    public List<Path> getPaths() {
        if (paths == null) paths = new ArrayList<>();
        return paths;
    }
}
