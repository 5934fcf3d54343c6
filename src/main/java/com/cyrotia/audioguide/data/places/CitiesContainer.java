/*
 * Is itself the list of cities. language rides along with it and, being transient, is skipped when
 * the list goes through Java serialization.
 */
package com.cyrotia.audioguide.data.places;

import java.util.ArrayList;

/** The destinations the server answered with, in the language they were asked in. */
public class CitiesContainer extends ArrayList<City> {

    private transient String language;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
