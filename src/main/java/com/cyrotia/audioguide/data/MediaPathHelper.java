package com.cyrotia.audioguide.data;

/** Media paths of images as the content names them. */
public final class MediaPathHelper {

    private MediaPathHelper() {
    }

    /**
     * The path under the media root of an image the content names: a full URL loses its host
     * and "/pub" part, a bare file name stays as it is (AppData finds it through the media maps).
     */
    public static String getFullImagePath(String image) {
        if (image == null) return null;
        int pub = image.indexOf("/pub/");
        return image.startsWith("http") && pub >= 0 ? image.substring(pub + 4) : image;
    }
}
