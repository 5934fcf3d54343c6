package app.tasks;

import android.os.HandlerThread;
import android.widget.RelativeLayout;

import com.cyrotia.audioguide.ui.activities.WebActivity2;

// Runs one of several small tasks with three captured values, chosen by kind.
public final class TripleSwitchRunnable implements Runnable {

    /**
     * Kind 0 uses only first and second. Only the default case reads third.
     */
    public final int kind;
    public final Object first, second, third;

    public TripleSwitchRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {

        switch (kind) {
            case 0:
                {
                    QueryDelegate queryDelegate = (QueryDelegate) this.first;
                    i1.e query = (i1.e) this.second;
                    f1.b0_2.e callback = queryDelegate.callback;
                    // query.h() runs before the callback, and both run on the same thread.
                    query.h();
                    callback.a();
                }
                return;
            default:
                WebActivity2.waitForPartnerRecognition((WebActivity2) first, (HandlerThread) second, (RelativeLayout) this.third);
                return;
        }
    }
}
