/*
 * Forwards a click on a chat message's three-dots control to the static dispatchMsgThreeDotsClick
 * method of one of two holders, passing the payload, the message and the clicked view. kind 0
 * selects the incoming image message holder, and any other value selects the outgoing video
 * message holder.
 */
package app.chat.click;

import android.view.View;

import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomIncomingImageMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.media.holders.CustomOutcomingVideoMessageViewHolder;

public final class PayloadClickListener implements View.OnClickListener {
    // Selects which view holder handles the click
    public final int kind;

    public final Object payload;
    public final Message message;

    public PayloadClickListener(Object payload, Message message, int kind) {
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
                CustomIncomingImageMessageViewHolder.dispatchMsgThreeDotsClick(
                        (CustomIncomingImageMessageViewHolder.Payload) payload,
                        message,
                        v);
                break;
            default:
                CustomOutcomingVideoMessageViewHolder.dispatchMsgThreeDotsClick(
                        (CustomOutcomingVideoMessageViewHolder.Payload) payload,
                        message,
                        v);
                break;
        }
    }
}
