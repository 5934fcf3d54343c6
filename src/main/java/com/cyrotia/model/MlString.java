/*
 * Keeps one text per Language in a map built on first read, so getValues never returns null and
 * callers edit that map directly.
 */
package com.cyrotia.model;

import com.cyrotia.mtg.model.misc.Language;

import java.util.HashMap;
import java.util.Map;

/** A text in several languages. */
public class MlString {

    private Map<Language, String> values;

    public Map<Language, String> getValues() {
        if (values == null) {
            values = new HashMap<>();
        }
        return values;
    }
}
