package com.stfalcon.chatkit.commons.models;

import java.util.Date;

/** Replacement for the ChatKit library (not served): one message of a list. */
public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
