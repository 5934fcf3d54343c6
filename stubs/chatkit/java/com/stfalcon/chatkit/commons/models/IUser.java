package com.stfalcon.chatkit.commons.models;

/** Replacement for the ChatKit library (not served): the author of a message. */
public interface IUser {
    /**
     * ChatKit's IUser also declares getName and getAvatar; this stub declares only getId.
     */
    String getId();
}
