/*
 * First step of joining a video session. Once the session request answers, it posts an empty JSON
 * body to that session's connection endpoint and passes itself to SessionTokenCallback, which
 * reads the activity and session id from it. Failures are logged and the activity is handed to
 * postToMainThread.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.util.Log;

import http.HttpCallback;
import http.HttpResponse;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.jetbrains.annotations.NotNull;

public final class SessionConnectionCallback implements HttpCallback {
    public final ChatSessionActivity activity;
    public final String sessionId;

    public SessionConnectionCallback(ChatSessionActivity activity, String sessionId) {
        this.activity = activity;
        this.sessionId = sessionId;
    }

    @Override
    public final void onResponse(@NotNull HttpResponse response) throws IOException {
        // The response body is never read, so any reply that reaches onResponse moves on to
        // requesting a connection.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{}");
        this.activity.openViduClient.sendRequest("/openvidu/api/sessions/" + this.sessionId + "/connection", "POST", requestBody, new SessionTokenCallback(this));
    }

    @Override
    public final void onFailure(@NotNull IOException e) {
        Log.e("ChatSessionActivity", "Exception!!!", e);
        ChatSessionActivity.postToMainThread(this.activity);
    }
}
