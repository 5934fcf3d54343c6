/*
 * Kotlin one-argument function that takes a number, converts it to an int and posts a
 * SetImageResourceTask for the KtTest activity on its UI thread, returning Unit.
 */
package com.cyrotia.audioguide.ui.activities;

import app.listeners.SetImageResourceTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class UiThreadDispatcher extends Lambda<Unit> implements Function1<Object, Unit> {
    public final KtTest test;

    public UiThreadDispatcher(KtTest ktTest) {
        super(1);
        this.test = ktTest;
    }

    @Override
    public final Unit invoke(Object obj) {
        // The argument must be a Number; any other type throws ClassCastException.
        int intValue = ((Number) obj).intValue();
        this.test.runOnUiThread(new SetImageResourceTask(this.test, intValue));
        return Unit.INSTANCE;
    }
}
