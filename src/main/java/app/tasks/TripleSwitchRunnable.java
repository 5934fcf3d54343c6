package app.tasks;

import android.os.HandlerThread;
import android.widget.RelativeLayout;

import com.cyrotia.audioguide.ui.activities.WebActivity2;

// Runs one of several small tasks with three captured values, chosen by kind.
public final class TripleSwitchRunnable implements Runnable {

    /**
     * Only the default case is the app's; kind 0 (Room's query callback) is left out.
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
            default:
                WebActivity2.waitForPartnerRecognition((WebActivity2) first, (HandlerThread) second, (RelativeLayout) this.third);
                return;
        }
    }
}
