/*
 * Batches redraw requests with two flags guarded by the redraw runnable's monitor. At most one
 * redraw is queued on the UI thread at a time, and calls that arrive while one is pending only
 * record that another frame is wanted. doneFrame clears the pending flag and queues the next frame
 * when the map is animating or a request arrived in the meantime.
 */
package com.cyrotia.audioguide.ui.components;

import org.oscim.map.Map;

/**
 * The VTM map of a VtmMapView: its size is the view's, and a redraw request prepares the next
 * frame on the UI thread and asks the view's GL thread to render it. While paused, nothing is
 * requested.
 */
public class OscimMap extends Map {

    private final VtmMapView view;
    private boolean renderRequest;
    private boolean renderWait;
    private boolean pausing;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            prepareFrame();
            view.requestRender();
        }
    };

    public OscimMap(VtmMapView view) {
        this.view = view;
    }

    @Override
    public int getWidth() {
        return view.getWidth();
    }

    @Override
    public int getHeight() {
        return view.getHeight();
    }

    @Override
    public int getScreenWidth() {
        return view.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getScreenHeight() {
        return view.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void updateMap() {
        updateMap(true);
    }

    @Override
    public void updateMap(boolean redrawNeeded) {
        synchronized (redraw) {
            // Requests made while paused are lost, and pause(false) queues nothing, so drawing
            // resumes only after a later updateMap.
            if (pausing) return;
            if (!renderRequest) {
                renderRequest = true;
                view.post(redraw);
            } else {
                renderWait = true;
            }
        }
    }

    @Override
    public void render() {
        updateMap(true);
    }

    @Override
    public void beginFrame() {
    }

    @Override
    public void doneFrame(boolean animate) {
        synchronized (redraw) {
            renderRequest = false;
            if (animate || renderWait) {
                renderWait = false;
                // This call runs with the lock held; Java monitors are reentrant, so the nested
                // synchronized block in updateMap does not block.
                updateMap(true);
            }
        }
    }

    @Override
    public boolean post(Runnable runnable) {
        return view.post(runnable);
    }

    @Override
    public boolean postDelayed(Runnable runnable, long delay) {
        return view.postDelayed(runnable, delay);
    }

    public void pause(boolean pause) {
        synchronized (redraw) {
            pausing = pause;
        }
    }
}
