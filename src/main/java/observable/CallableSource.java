/*
 * A one-shot, single-value source. subscribe hands out a subscription, runs the callable on one
 * executor and delivers the outcome on another. Both executors default to running inline, so
 * without subscribeOn the callable runs on the subscribing thread, before subscribe returns.
 */
package observable;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import disposable.DisposableSubscription;
import observer.ResponseObserver;

/**
 * Emits the one value its callable returns (null included), computed on the subscribeOn
 * executor and delivered with completion on the observeOn executor; a thrown exception goes to
 * onError instead.
 */
public class CallableSource<T> {

    private final Callable<T> callable;
    /**
     * ActionSource passes false, so its observers get onComplete without an onNext.
     */
    private final boolean emitsValue;
    private Executor subscribeOn = Runnable::run;
    private Executor observeOn = Runnable::run;

    public CallableSource(Callable<T> callable) {
        this(callable, true);
    }

    CallableSource(Callable<T> callable, boolean emitsValue) {
        this.callable = callable;
        this.emitsValue = emitsValue;
    }

    public CallableSource<T> subscribeOn(Executor executor) {
        subscribeOn = executor;
        return this;
    }

    public CallableSource<T> observeOn(Executor executor) {
        observeOn = executor;
        return this;
    }

    public void subscribe(ResponseObserver<T> observer) {
        // onSubscribe comes first, on the subscribing thread, before any work is scheduled.
        observer.onSubscribe(new DisposableSubscription());
        subscribeOn.execute(() -> {
            try {
                T value = callable.call();
                observeOn.execute(() -> {
                    if (emitsValue) observer.onNext(value);
                    observer.onComplete();
                });
            } catch (Throwable t) {
                // Any Throwable from call, Errors included, goes to onError on the observe
                // executor instead of being thrown to the caller.
                observeOn.execute(() -> observer.onError(t));
            }
        });
    }
}
