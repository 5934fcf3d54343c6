/*
 * Join-button handler for the call dialog. It sends a GET to the sessions endpoint through the
 * given HTTP client and hands the response to a SessionsResponseCallback. That callback carries
 * the session context, the dialog, and the user, chat-user and room ids.
 */
package app.listeners;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.SessionContext;
import com.cyrotia.audioguide.ui.activities.SessionsResponseCallback;
import http.HttpClient2;

import logging.Logger;

public final class SessionJoinClickListener implements DialogInterface.OnClickListener {
    public final SessionContext activity;
    public final HttpClient2 requester;
    public final String userId;
    public final String chatUserId;
    public final String roomId;

    public SessionJoinClickListener(SessionContext activity, HttpClient2 requester, String userId, String chatUserId, String roomId) {
        this.activity = activity;
        this.requester = requester;
        this.userId = userId;
        this.chatUserId = chatUserId;
        this.roomId = roomId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // The dialog is not dismissed here; it is passed to the callback. Exceptions thrown
            // while sending are logged and not rethrown.
            requester.sendRequest("/openvidu/api/sessions", "GET", null, new SessionsResponseCallback(activity, dialog, userId, chatUserId, roomId));
        } catch (Exception e) {
            Logger.error("AGActionBarActivity", "Exception", e);
        }
    }
}
