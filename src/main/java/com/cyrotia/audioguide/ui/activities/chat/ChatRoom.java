package com.cyrotia.audioguide.ui.activities.chat;

/**
 * One row of the chatroom table. type: 1 general, 2 private, 3 news, 4 direct with the partner.
 * status: 0 active, 1 deactivated. Flags such as general and sent are the strings "true"/"false".
 */
public class ChatRoom {
    public String id;
    public String name;
    public String customName;
    public String general;
    public Long dateCreated;
    public String ownerId;
    public String hotelId;
    public String sent;
    public String publicKey;
    public int status;
    public int type;
}
