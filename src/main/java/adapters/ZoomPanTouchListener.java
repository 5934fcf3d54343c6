/*
 * Pans a zoomable TouchImageView with one finger and turns a barely moving touch into a click.
 * Every event also goes to the view's scale detector for pinch zoom. The listener keeps the start
 * point, the last touch point and a drag mode in fields on the view. It moves the view's image
 * matrix by the finger's movement and clamps it through the view, and the matrix is applied after
 * each event.
 */
package adapters;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.ui.adapters.hotels.TouchImageView;

public final class ZoomPanTouchListener implements View.OnTouchListener {

    public final TouchImageView imageView;

    public ZoomPanTouchListener(TouchImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The scale detector sees every event first, so pinch gestures update the zoom before any
        // panning is applied.
        imageView.scaleDetector.onTouchEvent(event);

        PointF curr = new PointF(event.getX(), event.getY());
        // touch mode: 0 - none, 1 - dragging
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                imageView.lastTouch.set(curr);
                imageView.startTouch.set(imageView.lastTouch);
                imageView.touchMode = 1;
                break;
            case MotionEvent.ACTION_UP:
                imageView.touchMode = 0;
                // Lifting the finger lets the parent intercept touches again after a vertical drag
                // had blocked it.
                imageView.getParent().requestDisallowInterceptTouchEvent(false);
                int xDiff = (int) Math.abs(curr.x - imageView.startTouch.x);
                int yDiff = (int) Math.abs(curr.y - imageView.startTouch.y);
                // a barely moved touch counts as a click
                if (xDiff < 3 && yDiff < 3) {
                    imageView.performClick();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger of a multi-touch gesture ends dragging.
                imageView.touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (imageView.touchMode == 1) {
                    float deltaX = curr.x - imageView.lastTouch.x;
                    float deltaY = curr.y - imageView.lastTouch.y;
                    float fixTransX = deltaX;
                    float fixTransY = deltaY;
                    // no drag along an axis where the scaled content fits into the view
                    if (imageView.contentWidth * imageView.currentZoom <= imageView.viewWidth)
                        fixTransX = 0;
                    if (imageView.contentHeight * imageView.currentZoom <= imageView.viewHeight)
                        fixTransY = 0;
                    // While the image moves vertically, the parent is asked not to intercept the
                    // touch stream until ACTION_UP.
                    if (fixTransY != 0)
                        imageView.getParent().requestDisallowInterceptTouchEvent(true);
                    imageView.imageMatrix.postTranslate(fixTransX, fixTransY);
                    imageView.clampTranslation();
                    imageView.lastTouch.set(curr.x, curr.y);
                }
                break;
        }

        imageView.setImageMatrix(imageView.imageMatrix);
        imageView.invalidate();
        return true; // indicate event was handled
    }
}
