package com.google.firebase.iid;

/** Stand-in for Firebase's instance id result (see FirebaseInstanceId): the device's id and push token. */
public class InstanceIdResult {

    private final String id;
    private final String token;

    /**
     * Firebase's InstanceIdResult is an interface, not this class.
     */
    InstanceIdResult(String id, String token) {
        this.id = id;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
