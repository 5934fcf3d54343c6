/*
 * Binds an incoming voice message, showing its formatted duration and send time, and forwards
 * avatar and bubble clicks to listeners carried in a Payload object given at construction. The
 * same null checks and casts appear in onBind's click handlers and in the static dispatch methods,
 * which let other code raise the callbacks for any message and view. isIncomingMessage is true in
 * each call made here.
 */
package com.stfalcon.chatkit.sample.features.demo.custom.media.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.R;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.utils.FormatUtils;
import com.stfalcon.chatkit.utils.DateFormatter;

/**
 * Voice message holder for incoming messages.
 */
public class CustomIncomingVoiceMessageViewHolder
        extends MessageHolders.IncomingVoiceMessageViewHolder<Message> {

    private final TextView tvDuration;
    private final TextView tvTime;

    public CustomIncomingVoiceMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        // These lookups expect the layout to have duration and time views; a missing one leaves
        // the field null and onBind then throws NullPointerException.
        tvDuration = itemView.findViewById(R.id.duration);
        tvTime = itemView.findViewById(R.id.time);
    }

    @Override
    public void onBind(final Message message) {
        super.onBind(message);

        tvDuration.setText(FormatUtils.getDurationString(message.getVoice().getDuration()));
        tvTime.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));

        // Any payload that is not a Payload or null throws ClassCastException on bind.
        final Payload payload = (Payload) this.payload;

        // Listeners are re-attached each bind since the anonymous classes capture the final
        // message of the current row.
        userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null payload or listener makes the tap a no-op.
                if (payload != null && payload.avatarClickListener != null) {
                    payload.avatarClickListener.onAvatarClick((ImageView) view, message.getUser().getId());
                }
            }
        });

        bubble2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (payload != null && payload.msgThreeDotsClickListener != null) {
                    payload.msgThreeDotsClickListener.onMsgThreeDotsClick((ViewGroup) view, message, true);
                }
            }
        });
    }

    public static class Payload {

        public OnAvatarClickListener avatarClickListener;

        public OnMsgThreeDotsClickListener msgThreeDotsClickListener;

        public Payload() {
        }
    }

    public interface OnAvatarClickListener {

        void onAvatarClick(ImageView view, String userId);

    }

    public interface OnMsgThreeDotsClickListener {

        void onMsgThreeDotsClick(ViewGroup view, Message message, boolean isIncomingMessage);

    }

    public static void dispatchAvatarClick(Payload payload, Message message, View view) {
        if (payload != null && payload.avatarClickListener != null) {
            payload.avatarClickListener.onAvatarClick((ImageView) view, message.getUser().getId());
        }
    }

    /**
     * The view must be a ViewGroup for the cast to succeed.
     */
    public static void dispatchMsgThreeDotsClick(Payload payload, Message message, View view) {
        if (payload != null && payload.msgThreeDotsClickListener != null) {
            payload.msgThreeDotsClickListener.onMsgThreeDotsClick((ViewGroup) view, message, true);
        }
    }
}
