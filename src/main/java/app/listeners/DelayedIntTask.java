package app.listeners;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.KtTest;

public final class DelayedIntTask extends eb.i implements db.a_2 {
    public final KtTest owner;
    public final db.l_2<Integer, ra.m_2> callback;

    /**
     * This function is invoked once this task is started.
     */
    public Object invoke() {

        String obj = this.owner.label;
        db.l_2<Integer, ra.m_2> callback = this.callback;
        // This value is delivered only if the sleep is interrupted. Otherwise the callback
        // receives the arrow_left drawable id.
        int urlString = 1;
        // Locks on the owner's label string for the five-second sleep and the callback, like the
        // string variant.
        synchronized (obj) {
            try {

                Thread.sleep(5000);
                urlString = R.drawable.arrow_left;
            } catch (Exception e) {
            }
            callback.c(urlString);
        }
        return ra.m_2.a;
    }

    public DelayedIntTask(KtTest owner, db.l_2<? super Integer, ra.m_2> callback) {
        super(0);
        this.owner = owner;
        this.callback = (db.l_2<Integer, ra.m_2>) callback;
    }
}
