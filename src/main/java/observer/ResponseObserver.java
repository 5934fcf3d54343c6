/*
 * Callback contract that CallableSource drives: onSubscribe first, then at most one onNext, then
 * onComplete or onError.
 */
package observer;

import disposable.DisposableSubscription;

/** Receives what a source emits: its subscription, each value, then an error or completion. */
public interface ResponseObserver<T> {

    void onSubscribe(DisposableSubscription d);

    void onNext(T item);

    void onError(Throwable t);

    void onComplete();
}
