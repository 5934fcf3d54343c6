package com.google.firebase.installations;

import java.util.HashMap;

import app.peer.CallSession;

/**
 * One of the app's small tasks that the minifier placed under this name. Kind 1, on a background
 * thread when a call ends: the user leaves the OpenVidu session (leaveRoom).
 */
public final class a_2 implements Runnable {
    public final Object target;
    public final int kind;

    public a_2(Object target, int kind) {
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
