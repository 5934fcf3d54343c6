/*
 * Extends TouchImageView with a double-tap gesture. Every touch event goes first to a
 * GestureDetector that drives ZoomGestureListener, then to ZoomPanTouchListener, whose result
 * decides whether the event is consumed. A new drawable resets the zoom and refits the image at
 * the current view size.
 */
package com.cyrotia.audioguide.ui.adapters.hotels;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;

import adapters.ZoomGestureListener;
import adapters.ZoomPanTouchListener;

/**
 * The zoomable image of the gallery and PDF pages: TouchImageView's pinch zoom and pan, plus a
 * double tap that zooms in to maxZoom and back out to minZoom (ZoomGestureListener).
 */
public class TouchImageView2 extends TouchImageView {

    public boolean noRotation;

    public TouchImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        GestureDetector doubleTapDetector = new GestureDetector(context, new ZoomGestureListener(this));
        ZoomPanTouchListener zoomPan = new ZoomPanTouchListener(this);
        setOnTouchListener((v, event) -> {
            // The detector's result is ignored, so pinch and pan still receive every event, taps
            // included.
            doubleTapDetector.onTouchEvent(event);
            return zoomPan.onTouch(v, event);
        });
    }

    public void setNoRotation(boolean noRotation) {
        this.noRotation = noRotation;
    }

    /** A new image is fitted anew into the view at zoom 1. */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Fitting is skipped while imageMatrix is not yet set, because release would dereference
        // it.
        if (imageMatrix != null) fitImage(viewWidth, viewHeight);
    }

    /** Fits the image into width x height at zoom 1, centred. */
    public void fitImage(int width, int height) {
        // The reset runs before the size check, so even a zero or negative size leaves the image
        // at zoom 1 with an identity matrix.
        release();
        if (width <= 0 || height <= 0) return;
        lastSize = 0;
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /** Back to zoom 1 with no translation. */
    public void release() {
        currentZoom = 1f;
        imageMatrix.reset();
        setImageMatrix(imageMatrix);
    }
}
