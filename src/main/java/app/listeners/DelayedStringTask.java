/*
 * A Kotlin function object with no arguments. While holding the owner's label string as a lock, it
 * sleeps five seconds and then passes a string to the callback. The string stays "888" if the
 * sleep throws and becomes "9999" once it completes. The calling thread blocks for the full sleep.
 */
package app.listeners;

import com.cyrotia.audioguide.ui.activities.KtTest;

public final class DelayedStringTask extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final KtTest owner;
    public final kotlin.jvm.functions.Function1<String, kotlin.Unit> callback;

    /**
     * This function is invoked once this task is started.
     */
    @Override
    public kotlin.Unit invoke() {

        String obj = this.owner.label;
        kotlin.jvm.functions.Function1<String, kotlin.Unit> callback = this.callback;
        String urlString = "888";
        synchronized (obj) {
            try {
                Thread.sleep(5000);
                urlString = "9999";
            } catch (Exception e) {
            }
            // The callback is invoked while the lock is still held, whether or not the sleep
            // threw.
            callback.invoke(urlString);
        }
        return kotlin.Unit.INSTANCE;
    }

    public DelayedStringTask(KtTest owner, kotlin.jvm.functions.Function1<? super String, kotlin.Unit> callback) {
        // Arity 0 matches Function0's no-argument invoke.
        super(0);
        this.owner = owner;
        this.callback = (kotlin.jvm.functions.Function1<String, kotlin.Unit>) callback;
    }
}
