/*
 * Constant names are lowercase, so valueOf("en") works but valueOf("EN") throws.
 */
package com.cyrotia.mtg.model.misc;

/** A content language, by its ISO 639-1 code. */
public enum Language {
    en, ru, de, fr, es, it, zh
}
