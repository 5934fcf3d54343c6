/*
 * Plain enum with no data; callers switch on the constant.
 */
package com.cyrotia.audioguide.data.map;

/** How the map follows the user's position: not at all, centred, or centred and turned to the heading. */
public enum TrackingMode {
    NONE,
    FOLLOW,
    FOLLOW_BEARING
}
