/*
 * An image view that zooms with pinch gestures and keeps the image within its bounds by editing a
 * single Matrix. onMeasure fits and centres the image and records the fitted content size.
 * ScaleListener updates currentZoom within minZoom..maxZoom and scales the matrix around a pivot.
 * clampTranslation then shifts the matrix back so the content stays inside the view. Touch events
 * go to a ZoomPanTouchListener built with this view.
 */
package com.cyrotia.audioguide.ui.adapters.hotels;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import adapters.ZoomPanTouchListener;

public class TouchImageView extends AppCompatImageView {

    private static final int NONE = 0;
    private static final int ZOOM = 2;

    /**
     * Set to ZOOM when a pinch begins; no code in this class sets it back to NONE.
     */
    public int touchMode = NONE;

    public PointF lastTouch = new PointF();
    public PointF startTouch = new PointF();

    public ScaleGestureDetector scaleDetector;
    public Matrix imageMatrix;
    /**
     * Scratch array that clampTranslation fills with the nine matrix entries.
     */
    public float[] matrixValues;

    public float minZoom = 1f;
    public float maxZoom = 3f;
    public float currentZoom = 1f;

    public int viewWidth, viewHeight;
    /**
     * Stores the last measured height. onMeasure compares it with both sides to skip repeat
     * fitting.
     */
    public int lastSize;
    /**
     * Size of the fitted image at zoom 1, in view pixels. It is multiplied by currentZoom to get
     * the bounds.
     */
    public float contentWidth, contentHeight;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        imageMatrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        // MATRIX scale type makes the view draw through imageMatrix, so later edits to it move the
        // image.
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(new ZoomPanTouchListener(this));
    }

    public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float oldZoom = currentZoom;
            currentZoom *= scaleFactor;

            // The factor is corrected so the matrix stops exactly at the limit. Example: at zoom
            // 2.5 a factor of 1.4 gives 3.5, which is capped to 3, so the applied factor becomes 3
            // / 2.5 = 1.2.
            if (currentZoom > maxZoom) {
                currentZoom = maxZoom;
                scaleFactor = maxZoom / oldZoom;
            } else if (currentZoom < minZoom) {
                currentZoom = minZoom;
                scaleFactor = minZoom / oldZoom;
            }

            // While the zoomed content is no larger than the view in either dimension, scaling
            // pivots on the view centre; otherwise it pivots on the fingers' focus point.
            if (contentWidth * currentZoom <= viewWidth || contentHeight * currentZoom <= viewHeight) {
                imageMatrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
            } else {
                imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            }

            clampTranslation();
            return true;
        }

        @Override
        public final boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = ZOOM;
            return true;
        }
    }

    public final void clampTranslation() {
        imageMatrix.getValues(matrixValues);
        float x = matrixValues[Matrix.MTRANS_X];
        float y = matrixValues[Matrix.MTRANS_Y];

        float deltaX = computeClampDelta(x, viewWidth, contentWidth * currentZoom);
        float deltaY = computeClampDelta(y, viewHeight, contentHeight * currentZoom);

        if (deltaX != 0 || deltaY != 0) {
            imageMatrix.postTranslate(deltaX, deltaY);
        }
    }

    public final float computeClampDelta(float current, float viewSize, float contentSize) {
        // Content larger than the view must keep its translation in [view - content, 0], so no gap
        // shows. Content that fits must stay in [0, view - content], so it stays fully visible.
        // Example: view 1000, content 1500 and current -600 is below -500, so the method returns
        // 100.
        float minBound = viewSize - contentSize;
        float maxBound = 0;

        if (contentSize <= viewSize) {
            minBound = 0;
            maxBound = viewSize - contentSize;
        }

        if (current < minBound) {
            return -current + minBound;
        } else if (current > maxBound) {
            return -current + maxBound;
        }
        return 0;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // nothing to do while the size is unchanged or not yet known
        if ((lastSize == viewWidth && lastSize == viewHeight) || viewWidth == 0 || viewHeight == 0) return;
        lastSize = viewHeight;

        // Fitting happens only at the initial zoom. A size change while zoomed keeps the matrix
        // and is only clamped.
        if (currentZoom == 1f) {
            Drawable d = getDrawable();
            if (d == null || d.getIntrinsicWidth() == 0 || d.getIntrinsicHeight() == 0) return;

            int imageWidth = d.getIntrinsicWidth();
            int imageHeight = d.getIntrinsicHeight();
            // Example: a 2000x1000 image in a 1000x1000 view gives scale 0.5, dx 0 and dy 250, so
            // contentWidth is 1000 and contentHeight is 500.
            float scale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);

            imageMatrix.setScale(scale, scale);

            float dy = (viewHeight - imageHeight * scale) / 2f;
            float dx = (viewWidth - imageWidth * scale) / 2f;

            imageMatrix.postTranslate(dx, dy);

            contentWidth = viewWidth - (dx * 2f);
            contentHeight = viewHeight - (dy * 2f);

            setImageMatrix(imageMatrix);
        }
        clampTranslation();
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }
}
