package adapters;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.cyrotia.audioguide.ui.adapters.hotels.TouchImageView2;

public final class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {

    public final TouchImageView2 imageView;

    public ZoomGestureListener(TouchImageView2 imageView) {
        super();
        this.imageView = imageView;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Zoomed in, a double tap goes back to minZoom; at minZoom it jumps to maxZoom. For
        // example, 3 with minZoom 1 scales by 1/3 around the view centre.
        float startZoom = imageView.currentZoom;
        imageView.currentZoom = startZoom > imageView.minZoom
                ? imageView.minZoom : imageView.maxZoom;
        float deltaScale = imageView.currentZoom / startZoom;
        imageView.imageMatrix.postScale(deltaScale, deltaScale,
                imageView.viewWidth / 2, imageView.viewHeight / 2);

        imageView.clampTranslation();
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {return true;}
}
