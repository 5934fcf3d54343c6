/*
 * Lists the display modes of a point. Poi stores one of them in viewType.
 */
package com.cyrotia.mtg.model.misc;

/** How a point of interest is shown. */
public enum PoiViewType {
    standard, audio, picture, web, business, node
}
