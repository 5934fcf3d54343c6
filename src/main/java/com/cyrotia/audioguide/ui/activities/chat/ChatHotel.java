/*
 * A plain holder whose setters fill a partner's row; only the id has a getter here.
 */
package com.cyrotia.audioguide.ui.activities.chat;

/**
 * One row of the chat_hotels table: a partner whose chat the user may join. allowed and
 * callAllowed are the strings "true"/"false".
 */
public class ChatHotel {
    public String id;
    public String name;
    public String allowed;
    /**
     * Written by setLastDate; it has no getter here.
     */
    public Long lastMessageTime;
    /**
     * Text flag like allowed, with only a setter here.
     */
    public String callAllowed;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAllowed(String allowed) {
        this.allowed = allowed;
    }

    public void setLastDate(Long lastDate) {
        this.lastMessageTime = lastDate;
    }

    public void setCallAllowed(String callAllowed) {
        this.callAllowed = callAllowed;
    }
}
