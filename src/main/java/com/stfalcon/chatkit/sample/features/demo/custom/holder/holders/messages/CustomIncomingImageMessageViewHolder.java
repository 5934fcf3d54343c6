/*
 * Binds an incoming image message, tints an optional online indicator from the sender's status,
 * and routes avatar and bubble clicks to listeners held in a Payload object given at construction.
 * onBind and the public static dispatch methods both go through the same private handlers, so a
 * click from the view or a call from outside code reaches the listener the same way. The handlers
 * do nothing when the payload or the needed listener is null.
 */
package com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.stfalcon.chatkit.R;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.sample.common.data.model.Message;

/**
 * Holder for showing incoming image message.
 */
public class CustomIncomingImageMessageViewHolder
        extends MessageHolders.IncomingImageMessageViewHolder<Message> {


    private final View onlineIndicator;

    public CustomIncomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        // findViewById returns null when the layout has no such view, which is why onBind checks
        // it before use.
        onlineIndicator = itemView.findViewById(R.id.onlineIndicator);
    }

    @Override
    public void onBind(final Message message) {
        super.onBind(message);

        if (onlineIndicator != null) {
            onlineIndicator.setBackgroundResource(
                    message.getUser().isOnline() ? R.drawable.shape_bubble_online : R.drawable.shape_bubble_offline);
        }

        // The constructor's payload must be a Payload or null; any other type throws
        // ClassCastException here on each bind.
        final Payload payload = (Payload) this.payload;

        // Listeners are set on every bind because the captured message changes when the holder is
        // recycled for another row.
        userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAvatarClick(payload, message, view);
            }
        });

        bubble2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleMsgThreeDotsClick(payload, message, view);
            }
        });
    }

    public static class Payload {

        public OnAvatarClickListener avatarClickListener;

        public OnMsgThreeDotsClickListener msgThreeDotsClickListener;

        public Payload() {
            // Nothing to do here.
        }

    }

    public interface OnAvatarClickListener {

        void onAvatarClick(ImageView view, String userId);

    }

    public interface OnMsgThreeDotsClickListener {

        void onMsgThreeDotsClick(ViewGroup view, Message message, boolean isIncomingMessage);

    }

    public static void dispatchMsgThreeDotsClick(Payload payload, Message message, View view) {
        handleMsgThreeDotsClick(payload, message, view);
    }

    public static void dispatchAvatarClick(Payload payload, Message message, View view) {
        handleAvatarClick(payload, message, view);
    }

    private static void handleAvatarClick(Payload payload, Message message, View view) {
        if (payload != null && payload.avatarClickListener != null) {
            // Passes true as isIncomingMessage, since this holder shows incoming messages.
            payload.avatarClickListener.onAvatarClick((ImageView) view, message.getUser().getId());
        }
    }

    private static void handleMsgThreeDotsClick(Payload payload, Message message, View view) {
        if (payload != null && payload.msgThreeDotsClickListener != null) {
            payload.msgThreeDotsClickListener.onMsgThreeDotsClick((ViewGroup) view, message, true);
        }
    }

}
