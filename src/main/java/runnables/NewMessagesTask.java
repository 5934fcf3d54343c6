/*
 * A Runnable that carries a target, a list of messages and a kind code. run acts only for kind 3,
 * where the target is a MessagesPoller. It first refreshes the chat database's custom user names
 * from MessageHolders' map, then adds each message to the start of that poller's adapter. Any
 * other kind does nothing.
 */
package runnables;

import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.sample.common.data.model.Message;

import java.util.List;

/** Kind 3: the poller's new messages of others join the top of the room's list, oldest first. */
public final class NewMessagesTask implements Runnable {
    public final Object target;
    public final List<Message> messages;
    public final int kind;

    public NewMessagesTask(Object target, List<Message> messages, int kind) {
        this.target = target;
        this.messages = messages;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 3) {
            // Throws ClassCastException if a kind-3 task was given any other target.
            CustomHolderMessagesActivity.MessagesPoller poller = (CustomHolderMessagesActivity.MessagesPoller) target;
            poller.outer.chatDb.fillOutUsersCustomNames(MessageHolders.getUserNamesMap()); // the sync stored new senders
            for (Message message : messages) {
                // Each addToStart puts the message on top, so the list's last message ends up
                // topmost. The true flag asks ChatKit to scroll to the new message. Names were
                // refreshed first so these rows can show them.
                poller.outer.messagesAdapter.addToStart(message, true);
            }
        }
    }
}
