/*
 * Adds to ChatRoomUser the membership row's room, partner, join time, sent flag and sealed room
 * key, all with getters only.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import com.cyrotia.model.chat.ChatRoomUser;

import java.util.Date;

/**
 * One row of the chatroom_user table. roomPrivateKey is the room's private key sealed to the
 * member's public key.
 */
public class ChatRoomUser2 extends ChatRoomUser {
    public String roomId;
    public String hotelId;
    /**
     * Join time in epoch milliseconds; getDateAdded wraps it in a Date.
     */
    public Long dateAdded;
    public String sent;
    public String roomPrivateKey;

    public String getRoomId() {
        return roomId;
    }

    public String getRoomPrivateKey() {
        return roomPrivateKey;
    }

    public String getHotelId() {
        return hotelId;
    }

    public Date getDateAdded() {
        // A missing time gives null rather than a Date at the epoch.
        return dateAdded == null ? null : new Date(dateAdded);
    }

    /** "false" while the server has not got this membership. */
    public String getSentState() {
        return sent;
    }
}
