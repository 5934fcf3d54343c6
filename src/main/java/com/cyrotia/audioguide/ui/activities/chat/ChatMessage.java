package com.cyrotia.audioguide.ui.activities.chat;

/**
 * One row of the message table. type is TEXT, GPS, IMAGE, VOICE or VIDEO; duration is the media
 * length (audio in s, video in KB). Flags are the strings "true"/"false"; decrypted is "yes", "no"
 * or "failed".
 */
public class ChatMessage {
    public String id;
    public Long createdAt;
    public Long updatedAt;
    public String content;
    public String type;
    public String duration;
    public String roomId;
    public String senderId;
    public String hotelId;
    public String sent;
    public String sentMedia;
    public String read;
    public String decrypted;
    public String removed;
}
