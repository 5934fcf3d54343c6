/*
 * Hook that ImageRequest applies to each decoded bitmap, on its background thread.
 */
package imageloader;

import android.graphics.Bitmap;

/** Changes a loaded image before it is shown. */
public interface ImageTransformation {
    Bitmap transform(Bitmap bitmap);

    void key();
}
