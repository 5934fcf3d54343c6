/*
 * Lets code read and set a view's arrow direction through one type.
 */
package com.cyrotia.audioguide.ui.components;

/** A view that shows a direction arrow (or none). */
public interface ArrowStateful {

    ArrowPanel.ArrowDirection getState();

    void setState(ArrowPanel.ArrowDirection state);
}
