/*
 * Binds an outgoing text message and sends clicks on its bubble to an optional listener carried in
 * a Payload object given at construction, flagged as not incoming. A click does nothing when the
 * payload or its listener is null.
 */
package com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages;

import android.view.View;
import android.view.ViewGroup;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.sample.common.data.model.Message;

/**
 * Holder for showing outcoming text message.
 */
public class CustomOutcomingTextMessageViewHolder
        extends MessageHolders.OutcomingTextMessageViewHolder<Message> {

    public CustomOutcomingTextMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(final Message message) {
        super.onBind(message);

        this.time.setText(this.time.getText());

        // A payload of any type other than Payload or null throws ClassCastException here.
        final Payload payload = (Payload) this.payload;

        // Set on each bind so the lambda captures the message now shown by this recycled holder.
        this.bubble2.setOnClickListener(view -> {
            if (payload != null && payload.msgThreeDotsClickListener != null) {
                payload.msgThreeDotsClickListener.onMsgThreeDotsClick((ViewGroup) view, message, false);
            }
        });
    }

    public static class Payload {

        public OnMsgThreeDotsClickListener msgThreeDotsClickListener;

        public Payload() {
        }
    }

    public interface OnMsgThreeDotsClickListener {

        void onMsgThreeDotsClick(ViewGroup view, Message message, boolean isIncomingMessage);

    }

}
