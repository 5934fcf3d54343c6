/*
 * Switches the local camera to another device when a view is clicked, reaching the capturer
 * through the activity's current call session.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.view.View;

import app.peer.LocalPeer;

import org.webrtc.CameraVideoCapturer;

public final class CameraSwitchClickListener implements View.OnClickListener {
    public final ChatSessionActivity activity;

    public CameraSwitchClickListener(ChatSessionActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onClick(View view) {
        // The local peer and its capturer may each still be null, and a null at either step makes
        // the click do nothing.
        LocalPeer localPeer = activity.openViduSession.localPeer;
        if (localPeer != null) {
            CameraVideoCapturer cameraVideoCapturer = localPeer.cameraCapturer;
            if (cameraVideoCapturer != null) {
                // Passing null means no handler is told whether the switch succeeded.
                cameraVideoCapturer.switchCamera(null);
            }
        }
    }
}
