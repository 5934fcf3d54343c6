/*
 * Has only getters: nothing in the class writes email, token or userId, so each stays null unless
 * filled from outside it.
 */
package com.cyrotia.audioguide.data.hotels;

/** The answer to a delayed (admin) login: the account's email, its token and user id. */
public class TokenHolderDelayed {

    private String email;
    private String token;
    private String userId;

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
