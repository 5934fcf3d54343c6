/*
 * Runnable that shows an incoming-call dialog on the session's activity. The message is the
 * caller's name followed by a localized suffix. Join hands the session data to a
 * SessionJoinClickListener, and Cancel uses the shared SpeakerToggleListener with code 0, which
 * dismisses the dialog.
 */
package app.listeners;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.SessionContext;
import http.HttpClient2;
import dialogs.DialogFactory;

public final class CallDialogTask implements Runnable {
    public final SessionContext holder;
    public final String name;
    public final HttpClient2 requester;
    public final String userId;
    public final String chatUserId;
    public final String roomId;

    public CallDialogTask(SessionContext holder, String name, HttpClient2 requester, String userId, String chatUserId, String roomId) {
        this.holder = holder;
        this.name = name;
        this.requester = requester;
        this.userId = userId;
        this.chatUserId = chatUserId;
        this.roomId = roomId;
    }

    @Override
    public void run() {
        // A name value N gives the text N, a space, then the call_you string. Because this builds
        // and shows a dialog, the task should be posted to the UI thread.
        DialogFactory.DialogBuilders.INSTANCE.createDialog(holder.owner.activity, holder.owner.activity.getString(R.string.call_dialog_title), new StringBuilder().append(name).append(" ").append(holder.owner.activity.getString(R.string.call_you)).toString(), holder.owner.activity.getString(R.string.join), holder.owner.activity.getString(R.string.cancel), new SessionJoinClickListener(holder, requester, userId, chatUserId, roomId), SpeakerToggleListener.FIRST, R.layout.alert_dialog).show();
    }
}
