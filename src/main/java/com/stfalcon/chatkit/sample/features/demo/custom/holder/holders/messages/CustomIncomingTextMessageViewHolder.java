/*
 * Binds an incoming text message and wires its click actions. After the library's own binding, it
 * colours an optional online dot from the author's online flag. It then attaches avatar and bubble
 * listeners that forward to whatever the Payload given at construction holds. The payload must be
 * a Payload or null, and either listener in it may be null, in which case the click does nothing.
 */
package com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.stfalcon.chatkit.R;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.sample.common.data.model.Message;

/**
 * Holder for showing incoming text message: the avatar opens the user's menu, the bubble the
 * message's menu.
 */
public class CustomIncomingTextMessageViewHolder
        extends MessageHolders.IncomingTextMessageViewHolder<Message> {

    private final View onlineIndicator;

    public CustomIncomingTextMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        // May be null when the inflated layout has no view with this id; onBind checks for that
        // before colouring it.
        onlineIndicator = itemView.findViewById(R.id.onlineIndicator);
    }

    @Override
    public void onBind(final Message message) {
        super.onBind(message);

        if (onlineIndicator != null) {
            onlineIndicator.setBackgroundResource(
                    message.getUser().isOnline() ? R.drawable.shape_bubble_online : R.drawable.shape_bubble_offline);
        }

        final Payload payload = (Payload) this.payload;

        // Listeners are set again on every bind, so a recycled holder reports the message it shows
        // now, not one it showed earlier.
        userAvatar.setOnClickListener(view -> {
            if (payload != null && payload.avatarClickListener != null) {
                payload.avatarClickListener.onAvatarClick((ImageView) view, message.getUser().getId());
            }
        });

        bubble2.setOnClickListener(view -> {
            if (payload != null && payload.msgThreeDotsClickListener != null) {
                payload.msgThreeDotsClickListener.onMsgThreeDotsClick((ViewGroup) view, message, true);
            }
        });
    }

    public static class Payload {

        public OnAvatarClickListener avatarClickListener;

        public OnMsgThreeDotsClickListener msgThreeDotsClickListener;
    }

    public interface OnAvatarClickListener {

        void onAvatarClick(ImageView view, String userId);

    }

    public interface OnMsgThreeDotsClickListener {

        void onMsgThreeDotsClick(ViewGroup view, Message message, boolean isIncomingMessage);

    }
}
