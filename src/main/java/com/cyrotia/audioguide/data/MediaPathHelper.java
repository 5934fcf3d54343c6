/*
 * Turns an image name into a path under /pub: URLs are cut at /pub, names with a slash get a
 * leading slash, and bare names take a prefix from four media maps.
 */
package com.cyrotia.audioguide.data;

import com.cyrotia.audioguide.json.AppDataContainer;

import java.util.List;
import java.util.Map;

/** Media paths under the media server's /pub, as the images and files of the content are named. */
public final class MediaPathHelper {

    private MediaPathHelper() {
    }

    /**
     * The path of an image under /pub: a path or a media URL as it is, a bare file name at the
     * prefix the partner's or the destination's media maps give it.
     */
    public static String getFullImagePath(String name) {
        if (name == null || name.isEmpty()) return null;
        if (name.startsWith("http")) {
            int pub = name.indexOf("/pub/");
            // A URL ending in /pub/a/b.jpg yields /a/b.jpg, since pub + 4 keeps the slash.
            return pub < 0 ? name : name.substring(pub + 4);
        }
        if (name.indexOf('/') >= 0) return name.startsWith("/") ? name : "/" + name;
        AppDataContainer container = AppData.getInstance().getContainer();
        // The first map in this order that holds the name sets its prefix.
        for (Map<String, String> urls : List.of(container.hotelLangMediaUrls, container.hotelMediaUrls,
                container.cityLangMediaUrls, container.cityMediaUrls)) {
            String prefix = urls.get(name);
            if (prefix != null) return (prefix.startsWith("/") ? prefix : "/" + prefix) + name;
        }
        return "/" + name;
    }
}
