/*
 * One object handles avatar and three-dot taps for text, voice and video message rows and passes
 * each one to the activity's menus. Several of the holder interfaces declare methods with
 * identical signatures, so a single onAvatarClick and a single onMsgThreeDotsClick serve all of
 * them.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomIncomingTextMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomOutcomingTextMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.media.holders.CustomIncomingVideoMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.media.holders.CustomIncomingVoiceMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.media.holders.CustomOutcomingVideoMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.media.holders.CustomOutcomingVoiceMessageViewHolder;

/** A message row's taps: the author's avatar opens the user menu, the three dots the message menu. */
public final class ChatItemClickListener implements CustomIncomingTextMessageViewHolder.OnAvatarClickListener,
        CustomOutcomingTextMessageViewHolder.OnMsgThreeDotsClickListener,
        CustomIncomingVoiceMessageViewHolder.OnMsgThreeDotsClickListener,
        CustomIncomingVideoMessageViewHolder.OnAvatarClickListener,
        CustomIncomingVideoMessageViewHolder.OnMsgThreeDotsClickListener {
    public final CustomHolderMessagesActivity activity;

    public ChatItemClickListener(CustomHolderMessagesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAvatarClick(ImageView view, String userId) {
        // The tapped avatar view and the user id go to the user menu unchanged.
        activity.showUserMenu(view, userId);
    }

    @Override
    public void onMsgThreeDotsClick(ViewGroup view, Message message, boolean isIncomingMessage) {
        // The row's container, the message and the incoming flag all go to the message menu
        // unchanged.
        activity.showMessageMenu(view, message, isIncomingMessage);
    }
}
