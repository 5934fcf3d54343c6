package app.tasks;

import com.cyrotia.audioguide.AGApplication;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivityForHtmlCustomNode;
import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatStartActivity;
import com.cyrotia.audioguide.ui.activities.chat.MessageCallback;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;

import app.peer.CallClient;

import java.util.HashMap;
import java.util.Objects;

// Runs one of several small tasks, mostly view updates, chosen by kind.
public final class ViewSwitchRunnable implements Runnable {

    /**
     * Kinds 0 to 6 are handled explicitly. Anything higher runs the default, which needs a
     * HotelInfoStartPageActivity target.
     */
    public final int kind;
    public final Object target;

    public ViewSwitchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    f1.a0_2 statement = (f1.a0_2) target;
                    statement.c.a();
                    return;
                }
            case 1:
                {
                    androidx.work.impl.background.systemalarm.c_2 handler = (androidx.work.impl.background.systemalarm.c_2) target;
                    // The first run with m == 0 sets m to 1 and starts the work. Later runs only
                    // log "Already started".
                    if (handler.m == 0) {
                        handler.m = 1;
                        r1.i.e().a(androidx.work.impl.background.systemalarm.c_2.s,
                                android.support.v4.media.a_2.h("onAllConstraintsMet for ").append(handler.f).toString());
                        // If h(handler.r, null) returns false, handler.d() runs and no timer is
                        // started.
                        if (handler.g.g.h(handler.r, null)) {
                            b2.a0_2 timer = handler.g.f;
                            a2.k_2 workId = handler.f;
                            // The timer runnable and the handler are stored for workId in b and c
                            // under lock d, so they are registered together.
                            synchronized (timer.d) {
                                r1.i.e().a(b2.a0_2.e, "Starting timer for " + workId);
                                // timer.a(workId) is called before the new entries for the same id
                                // are stored.
                                timer.a(workId);
                                b2.a0_2.b_2 timerRunnable = new b2.a0_2.b_2(timer, workId);
                                timer.b.put(workId, timerRunnable);
                                timer.c.put(workId, handler);
                                // Fires after ten minutes unless the timer is stopped first.
                                ((Handler) timer.a.a).postDelayed(timerRunnable, 600000L);
                            }
                        } else {
                            handler.d();
                        }
                    } else {
                        r1.i.e().a(androidx.work.impl.background.systemalarm.c_2.s,
                                android.support.v4.media.a_2.h("Already started work for ").append(handler.f).toString());
                    }
                    return;
                }
            case 2:
                {
                    CallClient callClient = (CallClient) target;
                    int mode = CallClient.mode;
                    Objects.requireNonNull(callClient);
                    HashMap<String, String> hashMap = new HashMap<>();
                    // The interval is sent only while pingRequestId is -1. The returned id is
                    // stored, so after a send that returns anything other than -1, pings go out
                    // with an empty map. Example: the first ping sends {"interval": "5000"} and
                    // the next sends {}.
                    if (callClient.pingRequestId.get() == -1) {
                        hashMap.put("interval", "5000");
                    }
                    callClient.pingRequestId.set(callClient.sendRequest("ping", hashMap));
                    return;
                }
            case 3:
                {
                    AGActionBarActivity aGActionBarActivity = (AGActionBarActivity) target;
                    LazySodiumAndroid lazySodiumAndroid = AGApplication.lazySodium;
                    Objects.requireNonNull(aGActionBarActivity);
                    // Only ChatStartActivity refreshes its list. Other activities do nothing.
                    if (aGActionBarActivity instanceof ChatStartActivity) {
                        ((ChatStartActivity) aGActionBarActivity).refreshChatList();
                    }
                    return;
                }
            case 4:
                {
                    WebActivityForHtmlCustomNode webActivityForHtmlCustomNode = (WebActivityForHtmlCustomNode) target;
                    // The spinner layout may be null, and then nothing is shown.
                    View spinnerLayout = webActivityForHtmlCustomNode.spinnerLayout;
                    if (spinnerLayout != null) {
                        spinnerLayout.setVisibility(View.VISIBLE);
                        webActivityForHtmlCustomNode.spinnerLayout.invalidate();
                    }
                    return;
                }
            case 5:
                ChatSessionActivity.prepareCall((ChatSessionActivity) this.target);
                return;
            case 6:
                MessageCallback.onResult((MessageCallback) target);
                return;
            default:
                {
                    HotelInfoStartPageActivity hotelInfoStartPageActivity = (HotelInfoStartPageActivity) target;
                    boolean isRunning = HotelInfoStartPageActivity.isRunning;
                    RelativeLayout spinner = (RelativeLayout) hotelInfoStartPageActivity.findViewById(R.id.spinnerRL);
                    if (spinner != null) {
                        spinner.setVisibility(View.GONE);
                        spinner.setAlpha(1.0f);
                    }
                    // cityOpeningInProgress is cleared even when the spinner view is missing.
                    hotelInfoStartPageActivity.cityOpeningInProgress = false;
                    return;
                }
        }
    }
}
