package com.stfalcon.chatkit.sample.common.data.model;

import com.stfalcon.chatkit.commons.models.IUser;

/** The author of a chat message, with whether the author is online; name and avatar are not shown. */
public class User implements IUser {
    private final String id;
    private final boolean online;

    public User(String id, String name, String avatar, boolean online) {
        this.id = id;
        this.online = online;
    }

    @Override
    public String getId() {
        return id;
    }

    public boolean isOnline() {
        return online;
    }
}
