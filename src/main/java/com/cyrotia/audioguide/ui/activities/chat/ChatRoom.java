/*
 * A mutable holder of a room row, filled through setters. status and type are primitive ints,
 * while their setters take Integer.
 */
package com.cyrotia.audioguide.ui.activities.chat;

/**
 * One row of the chatroom table. type: 1 general, 2 private, 3 news, 4 direct with the partner.
 * status: 0 active, 1 deactivated. Flags such as general and sent are the strings "true"/"false".
 */
public class ChatRoom {
    public String id;
    public String name;
    /**
     * Has no accessor here.
     */
    public String customName;
    public String general;
    public Long dateCreated;
    public String ownerId;
    public String hotelId;
    public String sent;
    public String publicKey;
    public int status;
    public int type;

    /**
     * getRoomId and setRoomId read and write the id field.
     */
    public String getRoomId() {
        return id;
    }

    public void setRoomId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGeneral(String general) {
        this.general = general;
    }

    public Long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getHotelId() {
        return hotelId;
    }

    public void setHotelId(String hotelId) {
        this.hotelId = hotelId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The Integer is unboxed, so passing null throws NullPointerException.
     */
    public void setStatus(Integer status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    /**
     * Like setStatus, passing null throws NullPointerException on unboxing.
     */
    public void setType(Integer type) {
        this.type = type;
    }
}
