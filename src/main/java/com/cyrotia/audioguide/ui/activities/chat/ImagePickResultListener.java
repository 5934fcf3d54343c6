/*
 * Takes the result of a document pick, turns its Uri into a local path and sends that picture to
 * the room. It also passes the three-dot tap on incoming text rows to the message menu.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.cyrotia.audioguide.spb.R;
import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomIncomingTextMessageViewHolder;

/** A picture picked from the device's documents is sent to the room; also the incoming text's three dots. */
public final class ImagePickResultListener implements ActivityResultCallback<ActivityResult>,
        CustomIncomingTextMessageViewHolder.OnMsgThreeDotsClickListener {
    public final CustomHolderMessagesActivity activity;

    public ImagePickResultListener(CustomHolderMessagesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // A cancelled pick, a missing intent and a missing Uri all end in the same toast, and
        // nothing is sent.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            app.prefs.PreferenceWriteHelper.showToast(activity, R.string.bad_result);
            return;
        }
        // resolveFilePath may copy the whole picked file into the cache folder, and this callback
        // runs on the main thread.
        OutgoingImagePickListener.sendPicture(activity, ChatMessagesBaseActivity.resolveFilePath(activity, result.getData().getData()));
    }

    @Override
    public void onMsgThreeDotsClick(ViewGroup view, Message message, boolean isIncomingMessage) {
        activity.showMessageMenu(view, message, isIncomingMessage);
    }
}
