/*
 * Keeps a server-side point's id and its multilingual title, read per language through the static
 * getTitle.
 */
package com.cyrotia.model;

import com.cyrotia.mtg.model.misc.Language;

/** A point of interest as the server stores it, with a title in several languages. */
public class SPoi {

    private String id;
    private MlString title;

    /** The title in the given language, or null when the poi has none in it. */
    public static String getTitle(SPoi poi, Language language) {
        // A null poi throws NullPointerException here. When a title exists, getValues creates its
        // map if it is missing, so the lookup returns null for a language without a text.
        return poi.title == null ? null : poi.title.getValues().get(language);
    }
}
