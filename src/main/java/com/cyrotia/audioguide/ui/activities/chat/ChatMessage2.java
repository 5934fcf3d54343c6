/*
 * Chat message that may carry a chat room as an attachment; the parent's third constructor
 * argument is always passed as null.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.common.data.model.User;

public final class ChatMessage2 extends Message {
    public ChatRoom attachment;

    public ChatMessage2(String id, User user) {
        super (id, user, null);
    }
}
