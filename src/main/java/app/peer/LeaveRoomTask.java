/*
 * Sends leaveRoom with no parameters through the session's signalling client, only for kind 1 and
 * only when the client exists and connect() has set its socket; any other kind does nothing.
 */
package app.peer;

import java.util.HashMap;

/**
 * One of the app's small tasks. Kind 1, on a background
 * thread when a call ends: the user leaves the OpenVidu session (leaveRoom).
 */
public final class LeaveRoomTask implements Runnable {
    public final Object target;
    public final int kind;

    public LeaveRoomTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            CallSession session = (CallSession) target;
            if (session.connectionHolder != null && session.connectionHolder.connection != null) {
                session.connectionHolder.sendRequest("leaveRoom", new HashMap<>());
            }
        }
    }
}
