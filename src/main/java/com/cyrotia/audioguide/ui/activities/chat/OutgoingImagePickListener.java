/*
 * Receives two things for the chat room. The camera's answer, on success, sends the photo the
 * camera wrote through sendPicture. Taps on the three dots of the user's own picture messages open
 * the room's message menu. sendPicture is static, so any caller holding the activity can send a
 * picture path the same way.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.app.Activity;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.bumptech.glide.Glide;
import com.cyrotia.audioguide.spb.R;
import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomOutcomingImageMessageViewHolder;

import java.io.File;
import java.util.UUID;

/**
 * The camera's photo (ChatUtils.chatDir/<name>-original.jpg) is sent to the room; also the own
 * picture's three dots.
 */
public final class OutgoingImagePickListener implements ActivityResultCallback<ActivityResult>,
        CustomOutcomingImageMessageViewHolder.OnMsgThreeDotsClickListener {
    public final CustomHolderMessagesActivity activity;

    public OutgoingImagePickListener(CustomHolderMessagesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Any result other than RESULT_OK, such as backing out of the camera, only shows a toast
        // and nothing is sent.
        if (result.getResultCode() != Activity.RESULT_OK) {
            app.prefs.PreferenceWriteHelper.showToast(activity, R.string.bad_result);
            return;
        }
        // The path is rebuilt from the activity's static name, so that name must still be the one
        // the camera was given when it was launched.
        sendPicture(activity, ChatUtils.chatDir + File.separator + CustomHolderMessagesActivity.lastGeneratedRandomString + "-original.jpg");
    }

    /**
     * Shows the spinner and decodes the picture on its own thread; ChatImageLoadListener saves the
     * scaled copies, stores and sends the message and hides the spinner. The listener recycles the
     * bitmap, so Glide keeps it neither in its memory cache nor in the room's requests.
     */
    public static void sendPicture(CustomHolderMessagesActivity activity, String imagePath) {
        // A random UUID plus the current milliseconds names both the worker thread and the
        // listener's output, so separate sends get different names.
        String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
        if (activity.spinnerLayout != null) activity.spinnerLayout.setVisibility(View.VISIBLE);
        HandlerThread thread = new HandlerThread(fileName);
        // The thread is started before the load is submitted, so it is already running when the
        // listener receives it.
        thread.start();
        Glide.with(activity.getApplicationContext()).asBitmap().skipMemoryCache(true).load(new File(imagePath))
                .listener(new ChatImageLoadListener(activity, thread, fileName, imagePath)).submit();
    }

    @Override
    public void onMsgThreeDotsClick(ViewGroup view, Message message, boolean isIncomingMessage) {
        activity.showMessageMenu(view, message, isIncomingMessage);
    }
}
