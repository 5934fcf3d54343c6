package com.cyrotia.audioguide.ui.activities.chat;

/**
 * One row of the chatroom_user table. status: 0 active, 1 left, 2 invited, 3 declined,
 * 4 deactivated. roomPrivateKey is the room's private key sealed to the member's public key.
 */
public class ChatRoomUser2 {
    public String roomId;
    public String userId;
    public String hotelId;
    public Long dateAdded;
    public String sent;
    public String roomPrivateKey;
    public int status;

    public String getRoomId() {
        return roomId;
    }

    public String getUserId() {
        return userId;
    }

    public String getRoomPrivateKey() {
        return roomPrivateKey;
    }

    public int getStatus() {
        return status;
    }
}
