/*
 * Lets an object with an id report its media size, both in total and per Language, and have both
 * values replaced through setters.
 */
package com.cyrotia.mtg.model.hotel;

import com.cyrotia.model.HasId;
import com.cyrotia.mtg.model.misc.Language;

import java.util.Map;

/** An owner of downloadable media, with its total size and the size per language. */
public interface HasMedia extends HasId {

    Map<Language, Long> getLangMediaSizes();

    void setLangMediaSizes(Map<Language, Long> langMediaSizes);

    long getMediaSize();

    void setMediaSize(long mediaSize);
}
