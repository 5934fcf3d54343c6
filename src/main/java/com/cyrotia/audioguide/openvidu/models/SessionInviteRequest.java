/*
 * Immutable request body holding only the called chat user's id, fixed at construction.
 */
package com.cyrotia.audioguide.openvidu.models;

/** The body of the call invitation (POST chat/startCall): the called chat user. */
public final class SessionInviteRequest {
    public final String chatUserId;

    public SessionInviteRequest(String chatUserId) {
        this.chatUserId = chatUserId;
    }
}
