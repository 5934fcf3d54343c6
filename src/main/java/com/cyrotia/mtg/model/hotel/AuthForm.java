/*
 * Carries a login and password fixed at construction. The class has no getters or setters.
 */
package com.cyrotia.mtg.model.hotel;

/** Request body of a login. */
public class AuthForm {

    private final String login;
    private final String password;

    public AuthForm(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
