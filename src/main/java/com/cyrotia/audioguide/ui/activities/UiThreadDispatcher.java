package com.cyrotia.audioguide.ui.activities;

import db.l_2;

import eb.i;

import app.listeners.SetImageResourceTask;

import ra.m_2;

public final class UiThreadDispatcher extends i implements l_2 {
    public final KtTest test;

    /**
     * Stores the activity that later receives the image updates.
     */
    public UiThreadDispatcher(KtTest ktTest) {
        this.test = ktTest;
        super(1);
    }

    /**
     * Expects a Number argument; any other type throws ClassCastException.
     */
    @Override
    public final Object c(Object obj) {
        int intValue = ((Number) obj).intValue();
        // Posted to the UI thread, since the view change must happen there.
        this.test.runOnUiThread(new SetImageResourceTask(this.test, intValue));
        return m_2.a;
    }
}
