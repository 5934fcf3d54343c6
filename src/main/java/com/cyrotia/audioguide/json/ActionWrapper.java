/*
 * Adapts an AdsAction to ILabelledImage for lists. Each getter reads the wrapped action on every
 * call, and getName returns the id, so the code itself is the label shown. getImg always gives
 * null.
 */
package com.cyrotia.audioguide.json;

import com.cyrotia.model.ads.AdsAction;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

/** A coupon (ads action) as a list item: its id is also the code shown. */
public class ActionWrapper implements ILabelledImage {

    private final AdsAction action;

    public ActionWrapper(AdsAction action) {
        this.action = action;
    }

    @Override
    public String getId() {
        return action.getId();
    }

    @Override
    public String getImg() {
        return null;
    }

    @Override
    public String getName() {
        return action.getId();
    }
}
