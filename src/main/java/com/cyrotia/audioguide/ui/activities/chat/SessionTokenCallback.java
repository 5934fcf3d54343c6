/*
 * Second step of joining a video session. It reads the connection token from the reply, creates
 * the CallSession and LocalPeer, and sets up an audio track and, if a camera opens, a 480 by 640
 * video track at 30 frames per second. It then starts CallConnectTask to connect. A missing or
 * unreadable token, or a transport failure, instead hands the activity to postToMainThread; the
 * activity and session id come from the SessionConnectionCallback that made the request.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.util.Log;

import http.HttpCallback;
import http.HttpResponse;
import peer.CallConnectTask;
import app.peer.CallSession;
import app.peer.LocalPeer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;

public final class SessionTokenCallback implements HttpCallback {
    public final SessionConnectionCallback sessionCallback;

    public SessionTokenCallback(SessionConnectionCallback sessionCallback) {
        this.sessionCallback = sessionCallback;
    }

    @Override
    public final void onResponse(@NotNull HttpResponse response) {
        String responseString2 = null;
        try {
            // If reading fails, the string stays null, the JSON parse below also fails, and the
            // token stays null.
            responseString2 = response.body.string();
        } catch (Exception ex2) {
            Log.e("ChatSessionActivity", "Exception!!!", ex2);
        }
        Log.d("ChatSessionActivity", "responseString2 received: " + (responseString2 != null));
        String token = null;
        try {
            JSONObject responseJson = new JSONObject(responseString2);
            // getString throws when "token" is absent, which also leaves token null.
            token = responseJson.getString("token");
        } catch (Exception ex3) {
            Log.e("ChatSessionActivity", "Exception!!!", ex3);
        }
        if (token != null) {
            ChatSessionActivity activity = this.sessionCallback.activity;
            String sessionId = this.sessionCallback.sessionId;
            // The session is stored on the activity before the peer is built, because the camera
            // switch and toggle listeners read it from there.
            CallSession session = activity.openViduSession = new CallSession(sessionId, token, activity);
            LocalPeer localPeer = new LocalPeer(activity.localPeerId, session, activity.getApplicationContext(), activity.localSurfaceView);
            EglBase.Context eglBaseContext = ChatSessionActivity.rootEglBase().getEglBaseContext();
            PeerConnectionFactory factory = localPeer.respectiveSession.peerConnectionFactory;
            localPeer.audioTrack = factory.createAudioTrack("101", factory.createAudioSource(new MediaConstraints()));
            // Frames are captured on a thread named "CaptureThread" that shares the root EGL
            // context.
            localPeer.surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBaseContext);
            CameraEnumerator enumerator = new Camera2Enumerator(localPeer.context);
            String[] deviceNames = enumerator.getDeviceNames();
            // Prefer a front-facing camera, otherwise take the first other camera that opens
            CameraVideoCapturer capturer = null;
            // On a device with front and back cameras, the front one is used; back cameras are
            // tried only if every front camera fails to open.
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    capturer = enumerator.createCapturer(deviceName, null);
                    // Assigned on every attempt, so if every attempt fails it ends up null and the
                    // camera switch button does nothing.
                    localPeer.cameraCapturer = capturer;
                    if (capturer != null) {
                        break;
                    }
                }
            }
            if (capturer == null) {
                for (String deviceName : deviceNames) {
                    if (!enumerator.isFrontFacing(deviceName)) {
                        capturer = enumerator.createCapturer(deviceName, null);
                        localPeer.cameraCapturer = capturer;
                        if (capturer != null) {
                            break;
                        }
                    }
                }
            }
            // Without a camera the call goes on with sound only.
            if (capturer != null) {
                VideoSource source = factory.createVideoSource(capturer.isScreencast());
                // The capturer is initialized with the helper and the source's observer before
                // startCapture, so captured frames have somewhere to go.
                capturer.initialize(localPeer.surfaceTextureHelper, localPeer.context, source.getCapturerObserver());
                capturer.startCapture(480, 640, 30);
                (localPeer.videoTrack = factory.createVideoTrack("100", source)).addSink(localPeer.localRenderer);
            }
            // The task is started with an empty argument array and then stored on the session.
            CallConnectTask connectTask = new CallConnectTask(activity.openViduSession, activity.viewsContainer, activity);
            connectTask.execute(new ChatSessionActivity[0]);
            activity.openViduSession.connectTask = connectTask;
        } else {
            // Without a token no session is created, and the activity goes to postToMainThread as
            // it does on a transport failure.
            ChatSessionActivity.postToMainThread(this.sessionCallback.activity);
        }
    }

    @Override
    public final void onFailure(@NotNull IOException e) {
        Log.e("ChatSessionActivity", "Exception!!!", e);
        ChatSessionActivity.postToMainThread(this.sessionCallback.activity);
    }
}
