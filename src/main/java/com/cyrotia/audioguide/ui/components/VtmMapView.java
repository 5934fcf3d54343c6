/*
 * The constructor sets up VTM's Android backends, then the map, the GL renderer and the gesture
 * handling, in that order. Rendering happens on GLSurfaceView's own thread, where the MapRenderer
 * is created in onSurfaceCreated once the GL adapter exists. Touches go first to a GestureDetector
 * for taps and double taps, and the rest go to the map's input events. The host must call onPause
 * and onResume so that the map and the GL thread stop and start together.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.oscim.android.AndroidAssets;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.android.gl.AndroidGL;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.android.input.GestureHandler;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.DateTime;
import org.oscim.backend.DateTimeAdapter;
import org.oscim.backend.GLAdapter;
import org.oscim.core.Tile;
import org.oscim.renderer.MapRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The app's map surface, after VTM's Android MapView: a GLSurfaceView holding an OscimMap,
 * drawn by VTM's MapRenderer on the GL thread, with VTM's gestures. A tap also goes to the
 * listener kept in clickListener.
 */
public class VtmMapView extends GLSurfaceView {

    public final OscimMap oscimMap;
    public OnClickListener clickListener;
    private final GestureDetector gestureDetector;
    private final AndroidMotionEvent motionEvent = new AndroidMotionEvent();

    public VtmMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(true);
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        AndroidGraphics.init();
        AndroidAssets.init(context);
        DateTimeAdapter.init(new DateTime());
        // Tile.SIZE is computed only after dpi is set, so the tile size follows the screen
        // density; with scaledDensity 2, dpi is twice DEFAULT_DPI.
        CanvasAdapter.dpi = (int) (getResources().getDisplayMetrics().scaledDensity * CanvasAdapter.DEFAULT_DPI);
        Tile.SIZE = Tile.calculateTileSize();

        oscimMap = new OscimMap(this);
        // This must come before setRenderer; GLSurfaceView throws IllegalStateException if it
        // comes after.
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            private MapRenderer renderer;

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // This runs on the GL thread each time an EGL context is created, so the renderer
                // is rebuilt then; the two callbacks below rely on it having run.
                GLAdapter.init(new AndroidGL());
                renderer = new MapRenderer(oscimMap);
                renderer.onSurfaceCreated();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                renderer.onSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                renderer.onDrawFrame();
            }
        });
        // This is allowed only after setRenderer; frames are then drawn only when requestRender is
        // called, not continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        oscimMap.clearMap();
        oscimMap.updateMap(false);

        GestureHandler gestureHandler = new GestureHandler(oscimMap) {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // The listener hears every single tap, whether or not the map used it, and the
                // map's own answer is still returned.
                boolean handled = super.onSingleTapUp(event);
                if (clickListener != null) clickListener.onClick(VtmMapView.this);
                return handled;
            }
        };
        gestureDetector = new GestureDetector(context, gestureHandler);
        gestureDetector.setOnDoubleTapListener(gestureHandler);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) return false;
        if (gestureDetector.onTouchEvent(event)) return true;
        // Events the detector did not consume go to the map's input listeners; the single
        // AndroidMotionEvent is reused, so it is wrapped and recycled for each event.
        oscimMap.input.fire(null, motionEvent.wrap(event));
        motionEvent.recycle();
        return true;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Zero sizes, as for a hidden view, are skipped and leave the viewport as it was.
        if (width > 0 && height > 0) oscimMap.viewport().setViewSize(width, height);
    }

    @Override
    public void onPause() {
        // The map pauses before the GL thread stops, and in onResume it resumes only after that
        // thread restarts.
        oscimMap.pause(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        oscimMap.pause(false);
    }
}
