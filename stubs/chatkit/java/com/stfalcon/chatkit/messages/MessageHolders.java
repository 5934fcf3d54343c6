package com.stfalcon.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the ChatKit library (not served): which holder class and layout shows which
 * kind of message. A message is outgoing when its user is the list's sender; it is a picture when
 * it has an image url, a voice or video message when the ContentChecker says so for VOICE or
 * VIDEO, else text.
 */
public class MessageHolders {
    public static final byte VOICE = 1;
    public static final byte VIDEO = 2;
    /**
     * Only these four kinds exist, each with an incoming and an outgoing slot; ChatKit also has a
     * date header row type, which this stub never produces.
     */
    static final int TEXT = 0, IMAGE = 1, VOICE_TYPE = 2, VIDEO_TYPE = 3;

    private static final Map<String, String> userNames = new HashMap<>();
    private static String noName = "";
    private static boolean owner;
    private static int screenSize;

    /** Tells whether a message has a custom kind of content. */
    public interface ContentChecker<M extends IMessage> {
        boolean hasContentFor(M message, byte type);
    }

    private final Class<?>[] holders = new Class<?>[8];
    private final int[] layouts = new int[8];
    private final Object[] payloads = new Object[8];

    private MessageHolders set(int kind, boolean outgoing, Class<?> holder, int layout, Object payload) {
        int i = kind * 2 + (outgoing ? 1 : 0);
        holders[i] = holder;
        layouts[i] = layout;
        payloads[i] = payload;
        return this;
    }

    public MessageHolders setIncomingTextConfig(Class<?> holder, int layout, Object payload) {
        return set(TEXT, false, holder, layout, payload);
    }

    public MessageHolders setOutcomingTextConfig(Class<?> holder, int layout, Object payload) {
        return set(TEXT, true, holder, layout, payload);
    }

    public MessageHolders setIncomingImageConfig(Class<?> holder, int layout, Object payload) {
        return set(IMAGE, false, holder, layout, payload);
    }

    public MessageHolders setOutcomingImageConfig(Class<?> holder, int layout, Object payload) {
        return set(IMAGE, true, holder, layout, payload);
    }

    public MessageHolders setIncomingVoiceConfig(Class<?> holder, int layout, Object payload) {
        return set(VOICE_TYPE, false, holder, layout, payload);
    }

    public MessageHolders setOutcomingVoiceConfig(Class<?> holder, int layout, Object payload) {
        return set(VOICE_TYPE, true, holder, layout, payload);
    }

    public MessageHolders setIncomingVideoConfig(Class<?> holder, int layout, Object payload) {
        return set(VIDEO_TYPE, false, holder, layout, payload);
    }

    public MessageHolders setOutcomingVideoConfig(Class<?> holder, int layout, Object payload) {
        return set(VIDEO_TYPE, true, holder, layout, payload);
    }

    /** The names shown above incoming messages, by user id; users missing here show noName. */
    public static Map<String, String> getUserNamesMap() {
        return userNames;
    }

    public static void setNoName(String name) {
        noName = name;
    }

    /** The room's owner may open the menu of anyone's message, others only of their own. */
    public static void setOwner(boolean isOwner) {
        owner = isOwner;
    }

    /** 0 phone, 1 small tablet, 2 large tablet: larger screens get larger text. */
    public static void setScreenSize(int sizeClass) {
        screenSize = sizeClass;
    }

    @SuppressWarnings("unchecked")
    int getViewType(IMessage message, String senderId, ContentChecker<IMessage> checker) {
        int kind = TEXT;
        if (message instanceof MessageContentType.Image && ((MessageContentType.Image) message).getImageUrl() != null) {
            kind = IMAGE;
        } else if (checker != null && checker.hasContentFor(message, VOICE)) {
            kind = VOICE_TYPE;
        } else if (checker != null && checker.hasContentFor(message, VIDEO)) {
            kind = VIDEO_TYPE;
        }
        // The result is the slot index into holders, layouts and payloads, 0 to 7: an outgoing
        // picture gives 1 * 2 + 1 = 3 and an incoming text gives 0. ChatKit instead returns fixed
        // type numbers, negated for outgoing messages.
        return kind * 2 + (message.getUser().getId().equals(senderId) ? 1 : 0);
    }

    BaseMessageViewHolder<?> create(ViewGroup parent, int viewType, ImageLoader imageLoader) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layouts[viewType], parent, false);
        try {
            // Only a public (View, Object) constructor is tried, so a holder without one fails
            // here with IllegalStateException; ChatKit also falls back to a (View) constructor and
            // reaches non-public ones.
            BaseMessageViewHolder<?> holder = (BaseMessageViewHolder<?>) holders[viewType]
                    .getConstructor(View.class, Object.class).newInstance(view, payloads[viewType]);
            holder.imageLoader = imageLoader;
            return holder;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Holder " + holders[viewType] + " needs a (View, Object) constructor", e);
        }
    }

    /** Shows one message: its time, and for incoming ones the author's name and avatar. */
    public abstract static class BaseMessageViewHolder<M extends IMessage> extends RecyclerView.ViewHolder {
        public final Object payload;
        public final TextView time;
        /**
         * userAvatar is looked up, but nothing here loads a picture into it or hides it; ChatKit's
         * incoming holders load the author's avatar through the ImageLoader and hide the view when
         * there is none.
         */
        public final ImageView userAvatar;
        public final View bubble2;
        ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
            time = itemView.findViewById(R.id.messageTime);
            userAvatar = itemView.findViewById(R.id.messageUserAvatar);
            bubble2 = itemView.findViewById(R.id.bubble2);
            TextView text = itemView.findViewById(R.id.messageText);
            if (text != null && screenSize > 0) {
                text.setTextSize(14 + 2 * screenSize);
            }
        }

        public void onBind(M message) {
            // the rows "prev" and "next" of a paged list show only their arrow
            View up = itemView.findViewById(R.id.arrowUpLL);
            View down = itemView.findViewById(R.id.arrowDownLL);
            if (up != null) up.setVisibility("prev".equals(message.getId()) ? View.VISIBLE : View.GONE);
            if (down != null) down.setVisibility("next".equals(message.getId()) ? View.VISIBLE : View.GONE);
            if (time != null) {
                time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
            }
            TextView name = itemView.findViewById(R.id.messageUserName);
            if (name != null) {
                String userName = userNames.get(message.getUser().getId());
                name.setText(userName != null ? userName : noName);
            }
        }
    }

    /** A text message; incoming ones show their menu to the room's owner only. */
    public static class IncomingTextMessageViewHolder<M extends IMessage> extends BaseMessageViewHolder<M> {
        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }

        @Override
        public void onBind(M message) {
            super.onBind(message);
            TextView text = itemView.findViewById(R.id.messageText);
            if (text != null) {
                text.setText(message.getText());
            }
            if (bubble2 != null) {
                bubble2.setVisibility(owner ? View.VISIBLE : View.GONE);
            }
        }
    }

    public static class OutcomingTextMessageViewHolder<M extends IMessage> extends BaseMessageViewHolder<M> {
        public OutcomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }

        @Override
        public void onBind(M message) {
            super.onBind(message);
            TextView text = itemView.findViewById(R.id.messageText);
            if (text != null) {
                text.setText(message.getText());
            }
        }
    }

    /** A picture, loaded by the list's ImageLoader. */
    public static class IncomingImageMessageViewHolder<M extends IMessage> extends IncomingTextMessageViewHolder<M> {
        public IncomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }

        @Override
        public void onBind(M message) {
            super.onBind(message);
            ImageView image = itemView.findViewById(R.id.image);
            if (image != null && imageLoader != null) {
                imageLoader.loadImage(image, ((MessageContentType.Image) message).getImageUrl(), payload, "message",
                        message.getId());
            }
        }
    }

    public static class OutcomingImageMessageViewHolder<M extends IMessage> extends OutcomingTextMessageViewHolder<M> {
        public OutcomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }

        @Override
        public void onBind(M message) {
            super.onBind(message);
            ImageView image = itemView.findViewById(R.id.image);
            if (image != null && imageLoader != null) {
                imageLoader.loadImage(image, ((MessageContentType.Image) message).getImageUrl(), payload, "message",
                        message.getId());
            }
        }
    }

    public static class IncomingVoiceMessageViewHolder<M extends IMessage> extends IncomingTextMessageViewHolder<M> {
        public IncomingVoiceMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class OutcomingVoiceMessageViewHolder<M extends IMessage> extends OutcomingTextMessageViewHolder<M> {
        public OutcomingVoiceMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class IncomingVideoMessageViewHolder<M extends IMessage> extends IncomingTextMessageViewHolder<M> {
        public IncomingVideoMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class OutcomingVideoMessageViewHolder<M extends IMessage> extends OutcomingTextMessageViewHolder<M> {
        public OutcomingVideoMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }
}
