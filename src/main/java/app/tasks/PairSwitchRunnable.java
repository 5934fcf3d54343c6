package app.tasks;

import com.cyrotia.audioguide.ui.activities.chat.ChatMessage;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.chat.MessageCallback;

// Runs one of several small tasks with two captured values, chosen by kind.
public final class PairSwitchRunnable implements Runnable {

    /**
     * Selects the task. The first and second values must match that case's casts. Only kind 2 is the
     * app's; the library cases (Room, WorkManager, WebRTC renderers) are left out.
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
            case 2:
                {
                    MessageCallback messageCallback = (MessageCallback) this.first;
                    ChatMessage message = (ChatMessage) this.second;
                    // Passes the activity and the message to the static updateMessage helper.
                    CustomHolderMessagesActivity.updateMessage(messageCallback.activity, message);
                    return;
                }
        }
    }
}
