/*
 * Answers the video recorder screen for the chat room and handles the three dots of the user's own
 * voice and video messages. All of these taps open the same message menu on the room. The kind is
 * fixed when the instance is built.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.cyrotia.audioguide.spb.R;
import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.features.demo.custom.media.holders.CustomOutcomingVideoMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.media.holders.CustomOutcomingVoiceMessageViewHolder;

/**
 * Kind 0: the recorded video (ChatUtils.chatDir/<name>.mp4) is sent to the room. Kinds 1 and 2:
 * the three dots of the own voice and video messages.
 */
public final class OutgoingMediaPickListener implements ActivityResultCallback<ActivityResult>,
        CustomOutcomingVoiceMessageViewHolder.OnMsgThreeDotsClickListener,
        CustomOutcomingVideoMessageViewHolder.OnMsgThreeDotsClickListener {
    public final CustomHolderMessagesActivity activity;
    public final int kind;

    public OutgoingMediaPickListener(CustomHolderMessagesActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // VideoWithSurfaceVwActivity answers RESULT_CANCELED unless its recorder stopped cleanly.
        // So a back press, a failed start or an empty recording ends here as a toast, and no
        // message is sent.
        if (result.getResultCode() != Activity.RESULT_OK) {
            app.prefs.PreferenceWriteHelper.showToast(activity, R.string.bad_result);
            return;
        }
        // The room gets the same static name the recorder screen was launched with, so both sides
        // build the same .mp4 path.
        activity.recordVideoSent(CustomHolderMessagesActivity.lastGeneratedRandomString);
    }

    @Override
    public void onMsgThreeDotsClick(ViewGroup view, Message message, boolean isIncomingMessage) {
        activity.showMessageMenu(view, message, isIncomingMessage);
    }
}
