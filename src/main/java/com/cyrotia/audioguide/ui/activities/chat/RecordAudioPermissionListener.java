/*
 * Turns the dialog's positive answer into the activity's permission request, so the voice recorder
 * can only open after the system grants RECORD_AUDIO.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.Manifest;
import android.content.DialogInterface;

import com.cyrotia.audioguide.data.permission.PermissionRequestListener;

/** "Yes" on the microphone question: asks for the microphone, then opens the voice recorder. */
public final class RecordAudioPermissionListener implements DialogInterface.OnClickListener {
    public final CustomHolderMessagesActivity activity;

    public RecordAudioPermissionListener(CustomHolderMessagesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog and button index are ignored. Only onPermissionsGranted is overridden, so a
        // refusal leaves the room as it was.
        activity.requestPermissionsWithListener(new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionRequestListener() {
            @Override
            public void onPermissionsGranted() {
                activity.showVoiceRecorder();
            }
        });
    }
}
