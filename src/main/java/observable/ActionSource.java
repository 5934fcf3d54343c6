/*
 * Adapts a Runnable to CallableSource with value emission off, so observers get only onComplete or
 * onError.
 */
package observable;

/** Runs an action and signals only its completion (or its error). */
public class ActionSource<T> extends CallableSource<T> {

    public ActionSource(Runnable action) {
        super(() -> {
            action.run();
            return null;
        }, false);
    }
}
