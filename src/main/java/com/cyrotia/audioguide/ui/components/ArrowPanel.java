/*
 * Holds only the ArrowDirection enum: hidden means no arrow, and the other values name a turn,
 * from straight on to hard left or hard right.
 */
package com.cyrotia.audioguide.ui.components;

/** The direction arrows of the guide's arrow panels. */
public class ArrowPanel {

    /** Hidden, or the way to turn next. */
    public enum ArrowDirection {
        hidden,
        forward,
        back,
        right,
        slight_right,
        hard_right,
        left,
        slight_left,
        hard_left
    }
}
