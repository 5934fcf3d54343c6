/*
 * Forwards an avatar click on an incoming chat message to the static dispatchAvatarClick method of
 * one of two holders, passing the payload, the message and the clicked view. kind 0 selects the
 * incoming image message holder, and any other value selects the incoming voice message holder.
 */
package app.chat.click;

import android.view.View;

import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomIncomingImageMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.media.holders.CustomIncomingVoiceMessageViewHolder;

 public final class IncomingPayloadClickListener  implements View.OnClickListener {
    // Selects which view holder handles the click
    public final int kind;

    public final Object payload;
    public final Message message;

    public IncomingPayloadClickListener(Object payload, Message message, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.message = message;
    }



    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                // The payload is cast to the chosen holder's Payload type, so it must match kind
                // or the click throws ClassCastException.
                CustomIncomingImageMessageViewHolder.dispatchAvatarClick(
                        (CustomIncomingImageMessageViewHolder.Payload) payload,
                        message,
                        v);
                break;
            default:
                CustomIncomingVoiceMessageViewHolder.dispatchAvatarClick(
                        (CustomIncomingVoiceMessageViewHolder.Payload) payload,
                        message,
                        v);
                break;
        }
    }
}
