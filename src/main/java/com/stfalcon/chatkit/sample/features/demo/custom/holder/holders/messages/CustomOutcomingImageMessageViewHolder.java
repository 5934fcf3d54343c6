/*
 * Binds an outgoing image message through the library's holder, then makes a click on the bubble
 * forward the view and message to the Payload's listener, with isIncomingMessage false. The
 * payload given at construction must be a Payload or null; a null payload or listener makes the
 * click do nothing.
 */
package com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages;

import android.view.View;
import android.view.ViewGroup;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.sample.common.data.model.Message;

/**
 * Holder for showing outcoming image message: the bubble opens the message's menu.
 */
public class CustomOutcomingImageMessageViewHolder
        extends MessageHolders.OutcomingImageMessageViewHolder<Message> {

    public CustomOutcomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(final Message message) {
        super.onBind(message);

        final Payload payload = (Payload) this.payload;

        // Replaced on each bind, so the click always names the message currently bound to this
        // recycled holder.
        bubble2.setOnClickListener(view -> {
            if (payload != null && payload.msgThreeDotsClickListener != null) {
                payload.msgThreeDotsClickListener.onMsgThreeDotsClick((ViewGroup) view, message, false);
            }
        });
    }

    public static class Payload {

        public OnMsgThreeDotsClickListener msgThreeDotsClickListener;
    }

    public interface OnMsgThreeDotsClickListener {

        void onMsgThreeDotsClick(ViewGroup view, Message message, boolean isIncomingMessage);

    }
}
