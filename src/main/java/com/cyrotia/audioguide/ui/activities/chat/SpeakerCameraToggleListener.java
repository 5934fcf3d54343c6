/*
 * Reacts to the two toggle buttons on the call screen. The speaker button turns the loudspeaker on
 * or off. The camera button hides or shows the local preview, flips its mirror flag and turns the
 * local video track off or on. Any other checked id is ignored.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.media.AudioManager;
import android.view.View;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.cyrotia.audioguide.spb.R;

import app.peer.Peer;

import org.webrtc.MediaStreamTrack;

public final class SpeakerCameraToggleListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final ChatSessionActivity activity;

    public SpeakerCameraToggleListener(ChatSessionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        if(checkedId == R.id.change_speaker) {
            if (isChecked) {
                activity.changeSpeakerButton.setIcon(activity.getDrawable(R.drawable.ic_loud_speaker));
                activity.audioManager.setSpeakerphoneOn(true);
                // Communication mode is set in both branches; only the speakerphone flag and the
                // icon differ.
                activity.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                activity.changeSpeakerButton.setIcon(activity.getDrawable(R.drawable.ic_quiet_speaker));
                activity.audioManager.setSpeakerphoneOn(false);
                activity.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }
        else if(checkedId == R.id.turn_camera) {
            if (isChecked) {
                activity.turnCameraButton.setIcon(activity.getDrawable(R.drawable.ic_camera_off));
                // Checked means camera off, so the preview is hidden while the track is disabled
                // below.
                activity.localSurfaceView.setVisibility(View.INVISIBLE);
            } else {
                activity.turnCameraButton.setIcon(activity.getDrawable(R.drawable.ic_video_call));
                activity.localSurfaceView.setVisibility(View.VISIBLE);
            }
            // The current flag is applied first and then inverted, so each press alternates
            // mirroring, starting from the flag's initial value.
            activity.localSurfaceView.setMirror(activity.mirrorLocal);
            activity.mirrorLocal = activity.mirrorLocal ? false : true;
            if (activity.openViduSession != null && activity.openViduSession.localPeer != null) {
                Peer localPeer = activity.openViduSession.localPeer;
                MediaStreamTrack vt = localPeer.videoTrack;
                if (vt != null) {
                    // The track's state is inverted rather than set from isChecked, and without a
                    // session, local peer or video track only the icon, preview and mirror flag
                    // change.
                    vt.setEnabled(!vt.enabled());
                }
            }
        }
    }

}
