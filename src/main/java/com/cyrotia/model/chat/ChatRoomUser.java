/*
 * Ties a user id to that user's membership status in one chat room.
 */
package com.cyrotia.model.chat;

/**
 * A user's membership in a chat room. Status: 0 active, 1 left, 2 invited, 3 declined,
 * 4 deactivated.
 */
public class ChatRoomUser {

    private String userId;
    /**
     * A plain int, so values outside the listed codes are not rejected. A fresh object starts at
     * 0, which is active.
     */
    private int status;

    public int getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
