package imageloader;

/**
 * Told of a request's outcome on the loader's thread, where a request has no view of its own
 * (ImageRequest.submit): the image, or that it could not be had; model is what was asked for.
 */
public interface RequestListener {

    boolean onLoadFailed(Exception e, Object model, Object target, boolean isFirstResource);

    boolean onResourceReady(Object resource, Object model, Object target, Object dataSource, boolean isFirstResource);
}
