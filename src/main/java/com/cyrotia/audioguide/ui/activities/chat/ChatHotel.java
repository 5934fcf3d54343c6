package com.cyrotia.audioguide.ui.activities.chat;

/**
 * One row of the chat_hotels table: a partner whose chat the user may join.
 */
public class ChatHotel {
    public String id;
    public String name;
    public String allowed;
    public Long lastMessageTime;
    public String callAllowed;
}
