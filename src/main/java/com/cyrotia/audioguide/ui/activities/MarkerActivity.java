/*
 * Registers for TaskResult events on the event bus when the screen is created, then lets the
 * subclass pick the first screen. It unregisters the same listener when the screen is destroyed.
 */
package com.cyrotia.audioguide.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.cyrotia.audioguide.ui.activities.hotels.BaseHotelActivity;

import bus.EventBus;
import events.EventListener;
import tasks.TaskResult;

/**
 * The start page's base: routes the start once the screen is created and hands it the results of
 * background tasks posted on the event bus.
 */
public abstract class MarkerActivity<P, Pr, R> extends BaseHotelActivity<P, Pr, R> {

    public boolean startupHandled;
    public boolean resumeHandled;
    public boolean serviceListEnabled = true;
    public boolean cityLoaded = true;
    public Activity activeActivity;
    /**
     * The listener is kept in a field so that onDestroy unregisters the very instance that
     * onCreate registered; every event on this channel is cast to TaskResult.
     */
    private final EventListener taskListener = event -> onAsyncTaskResult((TaskResult) event);

    /** Decides which screen the app starts with. */
    public abstract void routeStartup(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getInstance().register(TaskResult.class, taskListener);
        // The listener is registered before routing, so it already receives results of any task
        // that routeStartup posts.
        routeStartup(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(TaskResult.class, taskListener);
        super.onDestroy();
    }

    /**
     * Ignores results by default; subclasses override it.
     */
    public void onAsyncTaskResult(TaskResult taskResult) {
    }

    /** Opens the user's footprint: the people they visit with and their visits. */
    public void openVisitors() {
        openActivity(".hotels.MyVisitorsActivity", null);
    }
}
