/*
 * Hands an incoming picture's three-dots tap to the room's message menu; its activity-result side
 * ignores whatever result it is given.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomIncomingImageMessageViewHolder;

/**
 * The incoming picture's three dots. As the document picker's answer for a PDF it does nothing:
 * the chat has no PDF messages, and no menu item asks for one (request 13).
 */
public final class PdfPickResultListener implements ActivityResultCallback<ActivityResult>,
        CustomIncomingImageMessageViewHolder.OnMsgThreeDotsClickListener {
    public final CustomHolderMessagesActivity activity;

    public PdfPickResultListener(CustomHolderMessagesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
    }

    @Override
    public void onMsgThreeDotsClick(ViewGroup view, Message message, boolean isIncomingMessage) {
        // The same showMessageMenu serves every message holder; the incoming flag comes from the
        // holder and is passed on unchanged.
        activity.showMessageMenu(view, message, isIncomingMessage);
    }
}
