/*
 * A process-wide synchronized set of POI ids, shared through getIds; every caller adds to and
 * reads the same set. Iterating it still needs a lock on the set itself, as for any synchronized
 * collection.
 */
package registry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The ids of the POIs whose map marker shows their own photo (AppData.getPhotoFromCache adds
 * them); such a POI is marked by the pin when it is selected.
 */
public final class PoiIdRegistry {

    private static final Set<String> ids = Collections.synchronizedSet(new HashSet<String>());

    private PoiIdRegistry() {
    }

    public static Set<String> getIds() {
        return ids;
    }
}
