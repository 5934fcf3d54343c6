package app.tasks;

import com.google.common.util.concurrent.ListenableFuture;
import com.cyrotia.audioguide.ui.activities.chat.ChatMessage;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.chat.MessageCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.webrtc.EglRenderer;
import org.webrtc.VideoFileRenderer;

// Runs one of several small tasks with two captured values, chosen by kind.
public final class PairSwitchRunnable implements Runnable {

    /**
     * Selects the task. The first and second values must match that case's casts. Any kind above 3
     * runs the VideoFileRenderer default.
     */
    public final int kind;
    public final Object first, second;

    public PairSwitchRunnable(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {

        switch (kind) {
            case 0:
                {
                    QueryDelegate queryDelegate = (QueryDelegate) this.first;
                    queryDelegate.callback.a();
                    return;
                }
            case 1:
                {
                    s1.g0_2 workerWrapper = (s1.g0_2) this.first;
                    // The future is cancelled, with interruption, only when w.c is a c2.a_2.b_2.
                    // Otherwise it is left to run.
                    Future<?> future = (ListenableFuture<?>) this.second;
                    if (workerWrapper.w.c instanceof c2.a_2.b_2) {
                        future.cancel(true);
                    }
                    return;
                }
            case 2:
                {
                    MessageCallback messageCallback = (MessageCallback) this.first;
                    ChatMessage message = (ChatMessage) this.second;
                    // Passes the activity and the message to the static updateMessage helper.
                    CustomHolderMessagesActivity.updateMessage(messageCallback.activity, message);
                    return;
                }
            case 3:
                // Both renderer cases pass a CountDownLatch to a static helper of the renderer.
                EglRenderer.d((EglRenderer) this.first, (CountDownLatch) this.second);
                return;
            default:
                VideoFileRenderer.c((VideoFileRenderer) this.first, (CountDownLatch) this.second);
                return;
        }
    }
}
