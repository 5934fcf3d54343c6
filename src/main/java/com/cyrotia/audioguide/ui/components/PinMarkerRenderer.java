/*
 * Passes the layer and the default symbol to MarkerRenderer and adds nothing, so all drawing is
 * MarkerRenderer's own.
 */
package com.cyrotia.audioguide.ui.components;

import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerRenderer;
import org.oscim.layers.marker.MarkerSymbol;

/** Draws the map's markers, each with its own symbol, or the red pin for one without. */
public class PinMarkerRenderer extends MarkerRenderer {

    public PinMarkerRenderer(MarkerLayer markerLayer, MarkerSymbol defaultSymbol) {
        super(markerLayer, defaultSymbol);
    }
}
