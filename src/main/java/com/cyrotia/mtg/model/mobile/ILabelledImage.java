/*
 * Lets lists show Node and Poi alike through an id, a picture and a name.
 */
package com.cyrotia.mtg.model.mobile;

/** An item listed with a picture and a name. */
public interface ILabelledImage {

    String getId();

    String getImg();

    String getName();
}
