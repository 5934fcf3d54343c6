/*
 * Binds an outgoing video message, fills its duration and time labels, and sends bubble clicks to
 * an optional listener in a Payload object given at construction, flagged as not incoming. There
 * is no avatar callback; the static dispatch method lets other code raise the bubble callback for
 * a given message and view with the same null checks.
 */
package com.stfalcon.chatkit.sample.features.demo.custom.media.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.stfalcon.chatkit.R;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.utils.FormatUtils;
import com.stfalcon.chatkit.utils.DateFormatter;

/**
 * Video message holder for outcoming messages.
 */
public class CustomOutcomingVideoMessageViewHolder
        extends MessageHolders.OutcomingVideoMessageViewHolder<Message> {

    private final TextView tvDuration;
    private final TextView tvTime;

    public CustomOutcomingVideoMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        tvDuration = itemView.findViewById(R.id.duration);

        tvTime = itemView.findViewById(R.id.time);
    }

    @Override
    public void onBind(final Message message) {
        super.onBind(message);

        tvDuration.setText(FormatUtils.getSizeStringInMb(message.getVideo().getDuration()));

        tvTime.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));

        // Payload must be a Payload or null, else ClassCastException is thrown here.
        final Payload payload = (Payload) this.payload;

        // Re-attached on each bind so the listener refers to the message currently shown.
        bubble2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (payload != null && payload.msgThreeDotsClickListener != null) {
                    payload.msgThreeDotsClickListener.onMsgThreeDotsClick((ViewGroup) view, message, false);
                }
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

    /**
     * Does nothing when the payload or its listener is null; the view must be a ViewGroup for the
     * cast.
     */
    public static void dispatchMsgThreeDotsClick(Payload payload, Message message, View view) {
        if (payload != null && payload.msgThreeDotsClickListener != null) {
            payload.msgThreeDotsClickListener.onMsgThreeDotsClick((ViewGroup) view, message, false);
        }
    }
}
