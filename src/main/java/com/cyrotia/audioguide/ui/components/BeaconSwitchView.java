/*
 * Adds nothing to FrameLayout; its (Context, AttributeSet) constructor is the one layout inflation
 * calls, so it can be declared in XML.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Plain stand-in for the information assistant's beacon switch: the information page only shows
 * it (setVisibility) on the assistant's node; nothing else of it is called.
 */
public class BeaconSwitchView extends FrameLayout {

    public BeaconSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
