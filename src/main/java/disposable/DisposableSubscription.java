package disposable;

/** The handle an observer gets when it subscribes to a source. */
public class DisposableSubscription {
}
