/*
 * A Kotlin function object with no arguments. It takes the owner's label string as a lock, sleeps
 * five seconds, then passes an int to the callback. The int starts at 1 and becomes the arrow_left
 * drawable id once the sleep completes. The calling thread blocks for the whole sleep, and other
 * tasks locking the same label wait behind it.
 */
package app.listeners;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.KtTest;

public final class DelayedIntTask extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final KtTest owner;
    public final kotlin.jvm.functions.Function1<Integer, kotlin.Unit> callback;

    /**
     * This function is invoked once this task is started.
     */
    public kotlin.Unit invoke() {

        String obj = this.owner.label;
        kotlin.jvm.functions.Function1<Integer, kotlin.Unit> callback = this.callback;
        int urlString = 1;
        synchronized (obj) {
            try {

                Thread.sleep(5000);
                urlString = R.drawable.arrow_left;
            } catch (Exception e) {
            }
            // The callback runs inside the lock, so it also holds off other tasks using the same
            // label. An interrupted sleep still reaches this call, with 1.
            callback.invoke(urlString);
        }
        return kotlin.Unit.INSTANCE;
    }

    public DelayedIntTask(KtTest owner, kotlin.jvm.functions.Function1<? super Integer, kotlin.Unit> callback) {
        // Arity 0 matches the no-argument invoke of Function0.
        super(0);
        this.owner = owner;
        this.callback = (kotlin.jvm.functions.Function1<Integer, kotlin.Unit>) callback;
    }
}
