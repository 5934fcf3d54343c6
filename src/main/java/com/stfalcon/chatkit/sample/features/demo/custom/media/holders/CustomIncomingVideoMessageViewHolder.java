/*
 * Binds an incoming video message, fills its duration and time labels, and forwards avatar and
 * bubble clicks to the listeners in a Payload object given at construction. The static dispatch
 * methods repeat the same null checks and casts, so outside code can fire the callbacks for a
 * given message and view without going through a bound holder. A click does nothing when the
 * payload or the matching listener is null.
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
 * Video message holder for incoming messages.
 */
public class CustomIncomingVideoMessageViewHolder
        extends MessageHolders.IncomingVideoMessageViewHolder<Message> {

    private final TextView tvDuration;
    private final TextView tvTime;

    public CustomIncomingVideoMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        tvDuration = (TextView) itemView.findViewById(R.id.duration);

        tvTime = (TextView)itemView.findViewById(R.id.time);
    }

    @Override
    public void onBind(final Message message) {
        super.onBind(message);

        tvDuration.setText(FormatUtils.getSizeStringInMb(message.getVideo().getDuration()));

        // Only the time of day is shown, through the TIME template of DateFormatter.
        tvTime.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));

        // Cast on each bind; a payload of another type throws ClassCastException, while null is
        // allowed and turns both clicks into no-ops.
        final Payload payload = (Payload) this.payload;

        // Re-set on each bind so the lambda holds the message of the current row, not one from
        // before recycling.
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

        public Payload() {
        }
    }

    public interface OnAvatarClickListener {

        void onAvatarClick(ImageView view, String userId);

    }

    public interface OnMsgThreeDotsClickListener {

        void onMsgThreeDotsClick(ViewGroup view, Message message, boolean isIncomingMessage);

    }

    /**
     * The view must be an ImageView, otherwise the cast throws before the listener runs.
     */
    public static void dispatchAvatarClick(Payload payload, Message message, View view) {
        if (payload != null && payload.avatarClickListener != null) {
            payload.avatarClickListener.onAvatarClick((ImageView) view, message.getUser().getId());
        }
    }

    public static void dispatchMsgThreeDotsClick(Payload payload, Message message, View view) {
        if (payload != null && payload.msgThreeDotsClickListener != null) {
            payload.msgThreeDotsClickListener.onMsgThreeDotsClick((ViewGroup) view, message, true);
        }
    }
}
