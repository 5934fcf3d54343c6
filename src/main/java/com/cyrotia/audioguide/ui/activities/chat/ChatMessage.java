/*
 * A plain mutable holder with getters and setters over public fields, where several accessor names
 * differ from the fields they touch.
 */
package com.cyrotia.audioguide.ui.activities.chat;

/**
 * One row of the message table. type is TEXT, GPS, IMAGE, VOICE or VIDEO; duration is the media
 * length (audio in s, video in KB). Flags are the strings "true"/"false": sent for the row,
 * sentMedia for its media file; encrypted (the decrypted column) is "yes" once the content is
 * opened, "no" while it is still sealed and "failed" when it can't be opened.
 */
public class ChatMessage {
    public String id;
    /**
     * Read and written through getDateCreated and setDateCreated.
     */
    public Long createdAt;
    /**
     * Written only by setDateReceived; it has no getter here.
     */
    public Long updatedAt;
    public String content;
    public String type;
    /**
     * A boxed Integer, so getDuration can return null and callers must check before unboxing.
     */
    public Integer duration;
    public String roomId;
    public String senderId;
    /**
     * Written by setHotelId; it has no getter here.
     */
    public String hotelId;
    /**
     * Has no accessor here.
     */
    public String sent;
    public String sentMedia;
    /**
     * markAsRead is the only method here that writes this field.
     */
    public String read;
    /**
     * Holds the decrypted column's value and is written by setEncrypted.
     */
    public String encrypted;
    /**
     * Read through getRemovedFlag and written by setRemoved.
     */
    public String removed;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getDateCreated() {
        return createdAt;
    }

    public void setDateCreated(Long dateCreated) {
        this.createdAt = dateCreated;
    }

    public void setDateReceived(Long dateReceived) {
        this.updatedAt = dateReceived;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setHotelId(String hotelId) {
        this.hotelId = hotelId;
    }

    public void setEncrypted(String encrypted) {
        this.encrypted = encrypted;
    }

    public String getRemovedFlag() {
        return removed;
    }

    public void setRemoved(String removed) {
        this.removed = removed;
    }

    /** Seen by me. */
    public void markAsRead() {
        this.read = "true";
    }

    /** Its media file is on the server. */
    public void markAsDelivered() {
        this.sentMedia = "true";
    }
}
