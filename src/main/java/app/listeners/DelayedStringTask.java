package app.listeners;

import com.cyrotia.audioguide.ui.activities.KtTest;

public final class DelayedStringTask extends eb.i implements db.a_2 {
    public final KtTest owner;
    public final db.l_2<String, ra.m_2> callback;

    /**
     * This function is invoked once this task is started.
     */
    @Override
    public Object invoke() {

        String obj = this.owner.label;
        db.l_2<String, ra.m_2> callback = this.callback;
        // This value is delivered only if the sleep is interrupted.
        String urlString = "888";
        // Holds the lock on the owner's label string for the whole five-second sleep, so tasks
        // sharing that string run one at a time. The callback also runs inside the lock.
        synchronized (obj) {
            try {
                Thread.sleep(5000);
                urlString = "9999";
            } catch (Exception e) {
            }
            callback.c(urlString);
        }
        return ra.m_2.a;
    }

    public DelayedStringTask(KtTest owner, db.l_2<? super String, ra.m_2> callback) {
        super(0);
        this.owner = owner;
        this.callback = (db.l_2<String, ra.m_2>) callback;
    }
}
