package com.stfalcon.chatkit.commons.models;

/** Replacement for the ChatKit library (not served): messages that carry media. */
public interface MessageContentType extends IMessage {

    /** A message with a picture; a null url means it has none. */
    interface Image extends IMessage {
        String getImageUrl();
    }
}
