/*
 * Exposes a partner's gallery colours as strings, its gallery grid subtype and whether it is a
 * hotel, for drawing its screens.
 */
package com.cyrotia.mtg.model.hotel;

import com.cyrotia.model.StructureNode;

/** The gallery colours and layout a partner's screens are drawn with. */
public interface HasUITheme {

    String getGalleryBGColor();

    String getGalleryFontColor();

    String getGalleryGradientBGColor();

    StructureNode.LVIEW_SUBTYPE getLviewSubType();

    boolean isHotel();
}
