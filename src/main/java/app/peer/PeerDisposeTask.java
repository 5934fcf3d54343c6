/*
 * Runs one of two unrelated jobs chosen by kind, casting target to the matching type: kind 1 tears
 * down a CallSession's WebRTC objects, and kind 7 shows the generic error toast for a room
 * activity. Other kinds do nothing.
 */
package app.peer;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;

import logging.Logger;

/**
 * One of the app's small tasks. Kind 1, on a background
 * thread when a call ends: the peers and the connection factory are disposed. Kind 7, on the
 * room's UI thread: a failed voice recording is reported.
 */
public final class PeerDisposeTask implements Runnable {
    public final Object target;
    public final int kind;

    public PeerDisposeTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            CallSession session = (CallSession) target;
            try {
                // The local peer goes first, then the remote connection, and the factory last,
                // after the connections it made are gone.
                if (session.localPeer != null) {
                    session.localPeer.dispose();
                }
                if (session.remotePeer != null && session.remotePeer.peerConnection != null) {
                    session.remotePeer.peerConnection.dispose();
                    // Cleared so that later code, such as the ICE candidate check, sees no
                    // connection.
                    session.remotePeer.peerConnection = null;
                }
                session.peerConnectionFactory.dispose();
            } catch (Exception e) {
                Logger.error("ChatSessionActivity", "Exception!!!", e);
            }
        } else if (kind == 7) {
            CustomHolderMessagesActivity activity = (CustomHolderMessagesActivity) target;
            AGActionBarActivity.showToast(activity.getString(R.string.something_went_wrong));
        }
    }
}
